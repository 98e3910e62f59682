/*
 * Parses the body of an SMB2 IOCTL response and keeps the control code, file id and output bytes.
 * read expects the buffer to be positioned at the body start. It checks StructureSize, consumes
 * the 48-byte fixed part, then skips forward to the output data. As with the request, equals and
 * hashCode compare outputBuffer by content.
 */
package com.brinerix.smb.message

import okio.Buffer

/**
 * SMB2 IOCTL Response
 */
data class IoctlResponse(
    val ctlCode: UInt,
    val fileId: FileId,
    val outputBuffer: ByteArray
) : Smb2Response {

    override val command: Smb2Command = Smb2Command.IOCTL

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is IoctlResponse) return false
        return ctlCode == other.ctlCode && fileId == other.fileId &&
            outputBuffer.contentEquals(other.outputBuffer)
    }

    override fun hashCode(): Int {
        var result = ctlCode.hashCode()
        result = 31 * result + fileId.hashCode()
        result = 31 * result + outputBuffer.contentHashCode()
        return result
    }

    companion object {
        fun read(buffer: Buffer, headerSize: Int = 64): IoctlResponse {
            val structureSize = buffer.readShortLe().toUShort()
            // A mismatch throws IllegalArgumentException before any other field is read.
            require(structureSize == 49u.toUShort()) {
                "Invalid IoctlResponse StructureSize: $structureSize (expected 49)"
            }

            buffer.readShortLe() // Reserved
            val ctlCode = buffer.readIntLe().toUInt()
            val fileId = FileId.read(buffer)
            buffer.readIntLe() // InputOffset
            buffer.readIntLe() // InputCount
            val outputOffset = buffer.readIntLe().toUInt()
            val outputCount = buffer.readIntLe().toUInt()
            buffer.readIntLe() // Flags
            buffer.readIntLe() // Reserved2

            val outputBuffer = if (outputCount > 0u) {
                // outputOffset counts from the start of the header; the buffer is positioned
                // after the 48-byte fixed part of the body
                val currentFixedSize = 48
                // Example: outputOffset 120 with the default 64-byte header gives 56, so 8 bytes
                // are skipped.
                val relativeOffset = (outputOffset - headerSize.toUInt()).toInt()
                val skipBytes = relativeOffset - currentFixedSize

                // When the output follows the fixed part directly, the difference is 0 and nothing
                // is skipped.
                if (skipBytes > 0) {
                    buffer.skip(skipBytes.toLong())
                }
                // Exactly outputCount bytes are consumed, and any bytes after them stay in the
                // buffer.
                buffer.readByteArray(outputCount.toLong())
            } else {
                ByteArray(0)
            }

            return IoctlResponse(ctlCode, fileId, outputBuffer)
        }
    }
}
