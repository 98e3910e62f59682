package com.brinerix.smb.message

import com.brinerix.smb.connection.Capabilities
import java.security.SecureRandom
import java.util.UUID
import okio.Buffer

/**
 * SMB2 NEGOTIATE request
 */
data class NegotiateRequest(
    val securityMode: UShort = SecurityMode.SIGNING_ENABLED.toUShort(),
    val capabilities: UInt = Capabilities.LARGE_MTU or Capabilities.ENCRYPTION,
    val clientGuid: UUID = UUID.randomUUID(),
    val dialects: List<UShort> = listOf(DialectRevision.SMB3_1_1.toUShort()),
    /** 32 bytes of random data for SMB 3.1.1 preauth integrity hash salt */
    val preauthSalt: ByteArray = ByteArray(32).also { SecureRandom().nextBytes(it) },
) : Smb2Request {
    override val command = Smb2Command.NEGOTIATE

    // Writes only the body. The offsets below assume a 64-byte SMB2 header comes before it in the
    // same message.
    override fun writeTo(buffer: Buffer) {
        // StructureSize: 36
        buffer.writeShortLe(36)

        // DialectCount
        buffer.writeShortLe(dialects.size)

        // SecurityMode
        buffer.writeShortLe(securityMode.toInt())

        // Reserved
        buffer.writeShortLe(0)

        // Capabilities
        buffer.writeIntLe(capabilities.toInt())

        // ClientGuid
        writeGuid(buffer, clientGuid)

        // NegotiateContextOffset / ClientStartTime (for SMB 3.1.1)
        // For SMB 3.1.1, this is NegotiateContextOffset
        // Calculate the offset: 64 (header) + 36 (structure) + dialects (n*2) + padding
        val dialectsSize = dialects.size * 2
        // This is the first context's offset, counted from the start of the header. With one
        // dialect: 64 + 36 + 2 = 102, which pads to 104.
        val headerAndStructure = 64 + 36 + dialectsSize
        // Align to 8-byte boundary
        val paddedOffset = ((headerAndStructure + 7) / 8) * 8
        buffer.writeIntLe(paddedOffset) // NegotiateContextOffset in bytes from start of SMB2 header
        // This must stay equal to the number of contexts written below.
        buffer.writeShortLe(2) // NegotiateContextCount (2: preauth + encryption)
        buffer.writeShortLe(0) // Reserved2

        // Dialects
        for (dialect in dialects) {
            buffer.writeShortLe(dialect.toInt())
        }

        // Padding to 8-byte boundary for negotiate contexts
        val currentPos = headerAndStructure
        // This equals paddedOffset - headerAndStructure, so the first context starts exactly at
        // the advertised offset. For 102, that is 2 bytes.
        val padding = (8 - (currentPos % 8)) % 8
        if (padding > 0) {
            buffer.write(ByteArray(padding))
        }

        // Negotiate Context 1: Preauth Integrity Capabilities
        // ContextType: SMB2_PREAUTH_INTEGRITY_CAPABILITIES (0x0001)
        buffer.writeShortLe(1)

        // Calculate the data length first
        // HashAlgorithmCount (2) + SaltLength (2) + HashAlgorithms (2*1) + Salt (32) = 38 bytes
        val preauthDataLength = 6 + preauthSalt.size // 2 + 2 + 2 + preauthSalt.size
        // With the default 32-byte salt: 6 + 32 = 38.
        buffer.writeShortLe(preauthDataLength)

        // Reserved
        buffer.writeIntLe(0)

        // HashAlgorithmCount
        buffer.writeShortLe(1)

        // SaltLength
        buffer.writeShortLe(preauthSalt.size)

        // HashAlgorithms: SHA-512 (0x0001)
        buffer.writeShortLe(0x0001)

        // Salt
        buffer.write(preauthSalt)

        // Padding after first context (align to 8-byte boundary for next context)
        val ctx1EndPos = paddedOffset + 8 + preauthDataLength // 8 = context header size
        // With one dialect: 104 + 8 + 38 = 150, so 2 bytes bring the next context to 152. Changing
        // the salt size shifts this.
        val ctx1Padding = (8 - (ctx1EndPos % 8)) % 8
        if (ctx1Padding > 0) {
            buffer.write(ByteArray(ctx1Padding))
        }

        // Negotiate Context 2: Encryption Capabilities
        // ContextType: SMB2_ENCRYPTION_CAPABILITIES (0x0002)
        buffer.writeShortLe(2)

        // The last context is written without trailing padding.
        val encryptionDataLength = 4 // CipherCount (2) + Ciphers (1 x 2 bytes)
        buffer.writeShortLe(encryptionDataLength) // DataLength

        // Reserved
        buffer.writeIntLe(0)

        // CipherCount
        buffer.writeShortLe(1)

        // Ciphers: AES-128-CCM (0x0001)
        buffer.writeShortLe(0x0001)
    }

    // Overridden because a data class compares ByteArray by reference. The salt is compared by
    // content, and hashCode follows the same rule.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is NegotiateRequest) return false
        return securityMode == other.securityMode &&
            capabilities == other.capabilities &&
            clientGuid == other.clientGuid &&
            dialects == other.dialects &&
            preauthSalt.contentEquals(other.preauthSalt)
    }

    override fun hashCode(): Int {
        var result = securityMode.hashCode()
        result = 31 * result + capabilities.hashCode()
        result = 31 * result + clientGuid.hashCode()
        result = 31 * result + dialects.hashCode()
        result = 31 * result + preauthSalt.contentHashCode()
        return result
    }
}
