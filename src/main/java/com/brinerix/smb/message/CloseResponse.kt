/*
 * Parses a close response body from an okio buffer into an immutable value, reading fields
 * strictly in wire order.
 */
package com.brinerix.smb.message

import okio.Buffer

data class CloseResponse(
    val flags: UShort,
    val creationTime: Long,
    val lastAccessTime: Long,
    val lastWriteTime: Long,
    val changeTime: Long,
    val allocationSize: Long,
    val endOfFile: Long,
    val fileAttributes: UInt,
) : Smb2Response {
    override val command = Smb2Command.CLOSE

    companion object {
        fun parse(buffer: Buffer): CloseResponse {
            val structureSize = buffer.readShortLe().toUShort()
            // A size other than 60 makes require throw IllegalArgumentException after two bytes
            // are already consumed, so the buffer is not rewound.
            require(structureSize == 60.toUShort()) {
                "Invalid CloseResponse StructureSize: $structureSize (expected 60)"
            }
            val flags = buffer.readShortLe().toUShort()
            // Reserved 32-bit word, read and discarded only so the following longs line up.
            buffer.readIntLe()
            return CloseResponse(
                flags = flags,
                creationTime = buffer.readLongLe(),
                lastAccessTime = buffer.readLongLe(),
                lastWriteTime = buffer.readLongLe(),
                changeTime = buffer.readLongLe(),
                allocationSize = buffer.readLongLe(),
                endOfFile = buffer.readLongLe(),
                fileAttributes = buffer.readIntLe().toUInt(),
            )
        }
    }
}
