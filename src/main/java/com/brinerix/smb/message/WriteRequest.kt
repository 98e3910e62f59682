/*
 * Encodes a WRITE request body as a 48-byte fixed part followed directly by the payload. Equality
 * and hashing are based on the payload's contents.
 */
package com.brinerix.smb.message

import okio.Buffer

/**
 * WRITE request
 */
data class WriteRequest(
    val offset: Long,
    val fileId: FileId,
    val remainingBytes: UInt = 0u,
    val flags: UInt = 0u,
    val data: ByteArray
) : Smb2Request {
    override val command = Smb2Command.WRITE

    override fun writeTo(buffer: Buffer) {
        // DataOffset: Header(64) + StructureSize(2) + DataOffset(2) + Length(4) + Offset(8) + FileId(16) + ... = 112
        val dataOffset = 64 + 48  // 112 bytes
        
        buffer.writeShortLe(49)  // StructureSize
        buffer.writeShortLe(dataOffset)  // DataOffset
        buffer.writeIntLe(data.size)  // Length
        buffer.writeLongLe(offset)
        fileId.write(buffer)
        buffer.writeIntLe(0)  // Channel
        buffer.writeIntLe(remainingBytes.toInt())
        buffer.writeShortLe(0)  // WriteChannelInfoOffset
        buffer.writeShortLe(0)  // WriteChannelInfoLength
        buffer.writeIntLe(flags.toInt())
        buffer.write(data)
    }

    /**
     * A data class compares ByteArray properties by reference, so this override uses contentEquals
     * to make requests with equal bytes equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is WriteRequest) return false

        if (offset != other.offset) return false
        if (fileId != other.fileId) return false
        if (remainingBytes != other.remainingBytes) return false
        if (flags != other.flags) return false
        if (!data.contentEquals(other.data)) return false

        return true
    }

    /**
     * Uses contentHashCode so that the hash agrees with equals for arrays holding the same bytes.
     */
    override fun hashCode(): Int {
        var result = offset.hashCode()
        result = 31 * result + fileId.hashCode()
        result = 31 * result + remainingBytes.hashCode()
        result = 31 * result + flags.hashCode()
        result = 31 * result + data.contentHashCode()
        return result
    }
}
