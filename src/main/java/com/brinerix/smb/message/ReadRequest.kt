/*
 * Serializes a READ command body into an okio Buffer in little-endian order; equality comes from
 * the data class, since no field is an array.
 */
package com.brinerix.smb.message

import okio.Buffer

data class ReadRequest(
    val padding: UByte = 0x50u,
    val flags: UByte = 0u,
    val length: UInt,
    val offset: Long,
    val fileId: FileId,
    val minimumCount: UInt = 0u,
    val remainingBytes: UInt = 0u
) : Smb2Request {
    override val command = Smb2Command.READ

    /**
     * Writes the fields in a fixed order with zeroed unused fields in between and three zero
     * trailing fields; flags and padding keep only their low byte.
     */
    override fun writeTo(buffer: Buffer) {
        buffer.writeShortLe(49)
        buffer.writeByte(padding.toInt())
        buffer.writeByte(flags.toInt())
        buffer.writeIntLe(length.toInt())
        buffer.writeLongLe(offset)
        fileId.write(buffer)
        buffer.writeIntLe(minimumCount.toInt())
        buffer.writeIntLe(0)
        buffer.writeIntLe(remainingBytes.toInt())
        buffer.writeShortLe(0)
        buffer.writeShortLe(0)
        buffer.writeByte(0)
    }
}
