/*
 * Decodes a SESSION_SETUP response body from a Buffer positioned just after the message header. It
 * checks the structure size, reads the flags and security-buffer location, skips ahead to the blob
 * and copies it out. Equality and hashing are overridden because a data class would compare the
 * ByteArray by identity.
 */
package com.brinerix.smb.message

import okio.Buffer

data class SessionSetupResponse(
    val sessionFlags: UShort,
    val securityBuffer: ByteArray
) : Smb2Response {
    override val command = Smb2Command.SESSION_SETUP

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SessionSetupResponse) return false

        if (sessionFlags != other.sessionFlags) return false
        if (!securityBuffer.contentEquals(other.securityBuffer)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = sessionFlags.hashCode()
        result = 31 * result + securityBuffer.contentHashCode()
        return result
    }

    companion object {
        /** SMB2_SESSION_FLAG_ENCRYPT_DATA: the server requires encryption for this session. */
        const val SESSION_FLAG_ENCRYPT_DATA: UShort = 0x0004u

        /**
         * securityBufferOffset counts from the start of the header, so headerOffset must say where
         * the header began relative to that point.
         */
        fun parse(buffer: Buffer, headerOffset: Int = 64): SessionSetupResponse {
            val structureSize = buffer.readShortLe().toUShort()
            // Any size other than 9 aborts parsing with IllegalArgumentException before more bytes
            // are consumed.
            if (structureSize != 9u.toUShort()) {
                throw IllegalArgumentException(
                    "Invalid SessionSetupResponse structure size: $structureSize (expected 9)"
                )
            }

            val sessionFlags = buffer.readShortLe().toUShort()
            val securityBufferOffset = buffer.readShortLe().toUShort().toUInt()
            val securityBufferLength = buffer.readShortLe().toUShort().toUInt()

            val bytesRead = 8
            val currentPos = headerOffset + bytesRead
            val targetPos = securityBufferOffset.toInt()
            // Example: offset 80 with headerOffset 64 gives current position 72 and skips 8 bytes;
            // an offset at or below 72 skips nothing and reads from the current position.
            val bytesToSkip = targetPos - currentPos
            if (bytesToSkip > 0) buffer.skip(bytesToSkip.toLong())

            // A zero length yields an empty array without touching the buffer.
            val securityBuffer = if (securityBufferLength > 0u) {
                buffer.readByteArray(securityBufferLength.toLong())
            } else {
                ByteArray(0)
            }

            return SessionSetupResponse(sessionFlags, securityBuffer)
        }
    }
}
