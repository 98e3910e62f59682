/*
 * Serializes the body of an SMB2 SESSION_SETUP request as a fixed 24-byte block followed directly
 * by the security blob supplied by the caller. Channel is always written as zero, and equality
 * compares the blob by content.
 */
package com.brinerix.smb.message

import okio.Buffer

data class SessionSetupRequest(
    val flags: UByte = 0u,
    val securityMode: UByte = SigningModes.SIGNING_ENABLED.toUByte(),
    val capabilities: UInt = 0u,
    val previousSessionId: Long = 0L,
    val securityBuffer: ByteArray
) : Smb2Request {
    override val command = Smb2Command.SESSION_SETUP

    override fun writeTo(buffer: Buffer) {
        buffer.writeShortLe(25) // StructureSize
        buffer.writeByte(flags.toInt())
        buffer.writeByte(securityMode.toInt())
        buffer.writeIntLe(capabilities.toInt())
        buffer.writeIntLe(0) // Channel
        // 88 is 64 header bytes plus the 24 fixed bytes written here, so the blob written last
        // starts right after PreviousSessionId.
        buffer.writeShortLe(88) // SecurityBufferOffset
        // writeShortLe keeps only the low 16 bits, so a blob larger than 65535 bytes would record
        // a wrapped length.
        buffer.writeShortLe(securityBuffer.size) // SecurityBufferLength
        buffer.writeLongLe(previousSessionId)
        buffer.write(securityBuffer)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SessionSetupRequest) return false

        if (flags != other.flags) return false
        if (securityMode != other.securityMode) return false
        if (capabilities != other.capabilities) return false
        if (previousSessionId != other.previousSessionId) return false
        if (!securityBuffer.contentEquals(other.securityBuffer)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = flags.hashCode()
        result = 31 * result + securityMode.hashCode()
        result = 31 * result + capabilities.hashCode()
        result = 31 * result + previousSessionId.hashCode()
        result = 31 * result + securityBuffer.contentHashCode()
        return result
    }
}
