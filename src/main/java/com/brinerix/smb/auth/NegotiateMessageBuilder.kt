package com.brinerix.smb.auth

import okio.Buffer

/** Builds the NTLM NEGOTIATE_MESSAGE (MS-NLMP 2.2.1.1). */
object NegotiateMessageBuilder {
    private val signature = byteArrayOf(0x4E, 0x54, 0x4C, 0x4D, 0x53, 0x53, 0x50, 0x00) // "NTLMSSP\0"
    private val version = byteArrayOf(0x06, 0x01, 0xB0.toByte(), 0x1D, 0x00, 0x00, 0x00, 0x0F) // Windows 6.1 build 7600
    private const val HEADER_SIZE = 40 // 8+4+4+8+8+8, no payload

    /**
     * Produces 40 bytes, the header alone, since both payload fields are empty.
     */
    fun build(negotiateFlags: Int): ByteArray {
        val out = Buffer()
        out.write(signature)
        out.writeIntLe(1) // NEGOTIATE_MESSAGE type
        out.writeIntLe(negotiateFlags)
        // DomainNameFields and WorkstationFields: empty, pointing at the end of the message
        repeat(2) {
            out.writeShortLe(0)
            out.writeShortLe(0)
            out.writeIntLe(HEADER_SIZE)
        }
        // The version closes the field headers, so the message is exactly HEADER_SIZE long.
        out.write(version)
        return out.readByteArray()
    }
}
