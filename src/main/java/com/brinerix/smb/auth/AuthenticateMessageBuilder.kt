/*
 * Serializes an NTLM AUTHENTICATE_MESSAGE into a byte array. build lays down a fixed 88-byte
 * header of length/offset descriptors, the negotiate flags, the version and a zeroed 16-byte MIC,
 * then appends each payload in the same order its offset was computed. The MIC is left as zeros so
 * the caller can compute it over the finished message and copy it in at MIC_OFFSET.
 */
package com.brinerix.smb.auth

import okio.Buffer

object AuthenticateMessageBuilder {
    private val signature = byteArrayOf(0x4E, 0x54, 0x4C, 0x4D, 0x53, 0x53, 0x50, 0x00) // "NTLMSSP\0"
    private val version = byteArrayOf(0x06, 0x01, 0xB0.toByte(), 0x1D, 0x00, 0x00, 0x00, 0x0F) // Windows 6.1 build 7600
    /**
     * 72 is the sum of signature 8, type 4, six 8-byte field descriptors 48, flags 4 and version
     * 8, so the MIC sits right after Version.
     */
    const val MIC_OFFSET = 72 // Offset of 16-byte MIC within the message
    private const val PAYLOAD_START = 88 // 8+4+48+4+8+16 = fixed header size

    fun build(
        lmResponse: ByteArray,
        ntResponse: ByteArray,
        domain: String,
        username: String,
        encryptedSessionKey: ByteArray, negotiateFlags: Int,
    ): ByteArray {
        val domainBytes = domain.toByteArray(Charsets.UTF_16LE)
        val userBytes = username.toByteArray(Charsets.UTF_16LE)
        val workstationBytes = ByteArray(0) // empty workstation

        // Each offset is the previous one plus the previous payload size, so the payload writes
        // below must stay in this exact order; e.g. a 24-byte LM response gives ntResponseOffset
        // 112, and a two-character domain adds 4 UTF-16LE bytes. The empty workstation gets length
        // 0 and shares its offset with the session key.
        val lmResponseOffset = PAYLOAD_START
        val ntResponseOffset = lmResponseOffset + lmResponse.size
        val domainOffset = ntResponseOffset + ntResponse.size
        val userOffset = domainOffset + domainBytes.size
        val workstationOffset = userOffset + userBytes.size
        val sessionKeyOffset = workstationOffset + workstationBytes.size

        val out = Buffer()

        // Header
        out.write(signature)
        out.writeIntLe(3) // AUTHENTICATE_MESSAGE type
        // LmChallengeResponseFields
        out.writeShortLe(lmResponse.size) // Len
        out.writeShortLe(lmResponse.size) // MaxLen
        out.writeIntLe(lmResponseOffset)
        // NtChallengeResponseFields
        out.writeShortLe(ntResponse.size)
        out.writeShortLe(ntResponse.size)
        out.writeIntLe(ntResponseOffset)
        // DomainNameFields
        out.writeShortLe(domainBytes.size)
        out.writeShortLe(domainBytes.size)
        out.writeIntLe(domainOffset)
        // UserNameFields
        out.writeShortLe(userBytes.size)
        out.writeShortLe(userBytes.size)
        out.writeIntLe(userOffset)
        // WorkstationFields
        out.writeShortLe(workstationBytes.size)
        out.writeShortLe(workstationBytes.size)
        out.writeIntLe(workstationOffset)
        // EncryptedRandomSessionKeyFields
        out.writeShortLe(encryptedSessionKey.size)
        out.writeShortLe(encryptedSessionKey.size)
        out.writeIntLe(sessionKeyOffset)
        // NegotiateFlags
        out.writeIntLe(negotiateFlags)
        // Version
        out.write(version)
        // MIC (zeros, filled later)
        out.write(ByteArray(16))

        // Payload
        out.write(lmResponse)
        out.write(ntResponse)
        out.write(domainBytes)
        out.write(userBytes)
        out.write(workstationBytes)
        out.write(encryptedSessionKey)

        return out.readByteArray()
    }
}
