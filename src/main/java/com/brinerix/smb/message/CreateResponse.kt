/*
 * Parses a create response body, rejecting it unless the leading size is 89, then reads oplock
 * level, flags, action, four timestamps, sizes and attributes, skips a reserved word and reads the
 * FileId. The contexts offset and length follow; any context bytes are skipped from the current
 * position by length and discarded. The returned value carries the FileId used to address the
 * opened file.
 */
package com.brinerix.smb.message

import okio.Buffer

data class CreateResponse(
    val oplockLevel: UByte,
    val flags: UByte,
    val createAction: UInt,
    val creationTime: Long,
    val lastAccessTime: Long,
    val lastWriteTime: Long,
    val changeTime: Long,
    val allocationSize: Long,
    val endOfFile: Long,
    val fileAttributes: UInt,
    val fileId: FileId,
) : Smb2Response {
    override val command = Smb2Command.CREATE

    companion object {
        fun parse(buffer: Buffer): CreateResponse {
            val structureSize = buffer.readShortLe().toUShort()
            require(structureSize == 89.toUShort()) {
                "Invalid CreateResponse StructureSize: $structureSize (expected 89)"
            }
            val oplockLevel = buffer.readByte().toUByte()
            val flags = buffer.readByte().toUByte()
            val createAction = buffer.readIntLe().toUInt()
            val creationTime = buffer.readLongLe()
            val lastAccessTime = buffer.readLongLe()
            val lastWriteTime = buffer.readLongLe()
            val changeTime = buffer.readLongLe()
            val allocationSize = buffer.readLongLe()
            val endOfFile = buffer.readLongLe()
            val fileAttributes = buffer.readIntLe().toUInt()
            buffer.readIntLe() // Reserved2

            // FileId
            val fileId = FileId.read(buffer)

            // CreateContextsOffset and CreateContextsLength
            val contextsOffset = buffer.readIntLe()
            val contextsLength = buffer.readIntLe()

            // Skip create contexts data
            if (Integer.compareUnsigned(contextsLength, 0) > 0) {
                // Widening through UInt avoids sign extension: an Int of -1 becomes 4294967295L
                // rather than -1L.
                buffer.skip(contextsLength.toUInt().toLong())
            }

            return CreateResponse(
                oplockLevel = oplockLevel,
                flags = flags,
                createAction = createAction,
                creationTime = creationTime,
                lastAccessTime = lastAccessTime,
                lastWriteTime = lastWriteTime,
                changeTime = changeTime,
                allocationSize = allocationSize,
                endOfFile = endOfFile,
                fileAttributes = fileAttributes,
                fileId = fileId,
            )
        }
    }
}
