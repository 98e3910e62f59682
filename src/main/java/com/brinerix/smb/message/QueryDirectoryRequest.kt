/*
 * Serializes an SMB2 QUERY_DIRECTORY request body into an okio Buffer, writing the fixed fields
 * little-endian in order and then the UTF-16LE search pattern.
 */
package com.brinerix.smb.message

import kotlin.text.Charsets
import okio.Buffer

/**
 * SMB2 QUERY_DIRECTORY request
 */
data class QueryDirectoryRequest(
    val fileInformationClass: UByte = 3u,
    val flags: UByte = 0u,
    val fileIndex: UInt = 0u,
    val fileId: FileId,
    val fileName: String = "*", // Search pattern
    val outputBufferLength: UInt = 65536u,
) : Smb2Request {
    override val command = Smb2Command.QUERY_DIRECTORY

    override fun writeTo(buffer: Buffer) {
        val nameBytes = fileName.toByteArray(Charsets.UTF_16LE)
        // 96 is the 64-byte SMB2 header plus this request's 32 fixed bytes, so the name is located
        // from the start of the header.
        val fileNameOffset = if (nameBytes.isNotEmpty()) 64 + 32 else 0
        // The length is in bytes, not characters: the default "*" gives 2.
        val fileNameLength = nameBytes.size

        // StructureSize: 33
        buffer.writeShortLe(33)

        // FileInformationClass
        buffer.writeByte(fileInformationClass.toInt())

        // Flags
        buffer.writeByte(flags.toInt())

        // FileIndex
        buffer.writeIntLe(fileIndex.toInt())

        // FileId
        fileId.write(buffer)

        // FileNameOffset
        buffer.writeShortLe(fileNameOffset)

        // FileNameLength
        buffer.writeShortLe(fileNameLength)

        // OutputBufferLength
        buffer.writeIntLe(outputBufferLength.toInt())

        // FileName (search pattern)
        if (nameBytes.isNotEmpty()) {
            buffer.write(nameBytes)
        } else {
            // StructureSize 33 counts one variable byte, so an empty pattern still writes one
            // padding byte while offset and length stay 0.
            buffer.writeByte(0)
        }
    }
}
