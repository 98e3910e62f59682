/*
 * Decodes the body of an SMB2 QUERY_DIRECTORY reply from a buffer positioned just after the
 * header. It checks the fixed structure size, skips ahead to the advertised offset and copies out
 * the raw directory listing bytes. Equality and hashing compare that byte content rather than
 * array identity.
 */
package com.brinerix.smb.message

import okio.Buffer

data class QueryDirectoryResponse(val outputBuffer: ByteArray) : Smb2Response {
    override val command = Smb2Command.QUERY_DIRECTORY

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is QueryDirectoryResponse) return false
        return outputBuffer.contentEquals(other.outputBuffer)
    }

    override fun hashCode(): Int = outputBuffer.contentHashCode()

    companion object {
        fun parse(buffer: Buffer, headerOffset: Int = 64): QueryDirectoryResponse {
            val structureSize = buffer.readShortLe().toUShort()
            if (structureSize != 9u.toUShort()) {
                throw IllegalArgumentException(
                    "Invalid QueryDirectoryResponse StructureSize: $structureSize (expected 9)"
                )
            }

            val outputBufferOffset = buffer.readShortLe().toUShort()
            val outputBufferLength = buffer.readIntLe().toUInt()

            // StructureSize, OutputBufferOffset and OutputBufferLength take 8 bytes in total. With
            // the default 64-byte header, currentPos is 72, so an offset of 72 skips nothing and
            // an offset of 80 skips 8 padding bytes.
            val bytesRead = 8
            val currentPos = headerOffset + bytesRead
            val bytesToSkip = outputBufferOffset.toInt() - currentPos
            if (bytesToSkip > 0) buffer.skip(bytesToSkip.toLong())

            val outputBuffer = if (outputBufferLength > 0u) {
                buffer.readByteArray(outputBufferLength.toLong())
            } else {
                ByteArray(0)
            }

            return QueryDirectoryResponse(outputBuffer)
        }
    }
}
