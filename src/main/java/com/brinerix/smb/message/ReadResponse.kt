/*
 * Decodes the body of an SMB2 READ reply and checks that StructureSize is 17. It reads the
 * one-byte data offset, the data length and the remaining count, then skips padding so that the
 * payload read starts at that offset. Equality and hashing include the payload content.
 */
package com.brinerix.smb.message

import okio.Buffer

data class ReadResponse(
    val dataOffset: UByte,
    val dataRemaining: UInt,
    val data: ByteArray
) : Smb2Response {
    override val command = Smb2Command.READ

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ReadResponse) return false
        return dataOffset == other.dataOffset && dataRemaining == other.dataRemaining && data.contentEquals(other.data)
    }

    override fun hashCode(): Int {
        var result = dataOffset.hashCode()
        result = 31 * result + dataRemaining.hashCode()
        result = 31 * result + data.contentHashCode()
        return result
    }

    companion object {
        fun parse(buffer: Buffer, headerOffset: Int = 64): ReadResponse {
            val structureSize = buffer.readShortLe().toUShort()
            if (structureSize != 17u.toUShort()) {
                throw IllegalArgumentException(
                    "Invalid ReadResponse StructureSize: $structureSize (expected 17)"
                )
            }

            // This field is one byte wide, so the offset counts from the start of the SMB header
            // and cannot exceed 255.
            val dataOffset = buffer.readByte().toUByte()
            buffer.readByte() // Reserved
            val dataLength = buffer.readIntLe().toUInt()
            val dataRemaining = buffer.readIntLe().toUInt()
            buffer.readIntLe() // Reserved2

            // The fields read so far take 2+1+1+4+4+4 = 16 bytes. With a 64-byte header, a
            // DataOffset of 80 gives bytesToSkip 0, while 96 skips 16. A smaller offset skips
            // nothing.
            val bytesRead = 16
            val currentPos = headerOffset + bytesRead
            val targetPos = dataOffset.toInt() // Already absolute to SMB header start
            val bytesToSkip = targetPos - currentPos

            if (bytesToSkip > 0) buffer.skip(bytesToSkip.toLong())

            val data = if (dataLength > 0u) {
                buffer.readByteArray(dataLength.toLong())
            } else {
                ByteArray(0)
            }

            return ReadResponse(dataOffset, dataRemaining, data)
        }
    }
}
