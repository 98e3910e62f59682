/*
 * Walks a chain of directory records packed in one byte array and returns them in order. Each
 * record has a 94-byte fixed part followed by a UTF-16LE file name. Its first field gives the
 * distance to the next record, and zero ends the chain. Every bounds check uses require, so bad
 * input throws IllegalArgumentException.
 */
package com.brinerix.smb.message

import okio.Buffer

fun parseDirectoryInformation(bytes: ByteArray): List<FileBothDirectoryInformation> {
    val entries = mutableListOf<FileBothDirectoryInformation>()
    var offset = 0

    while (true) {
        // This runs before each record, so fewer than 94 remaining bytes fails here, and so does
        // an empty array.
        require(offset >= 0 && bytes.size - offset >= 94) {
            "Directory entry at offset $offset exceeds buffer size ${bytes.size}"
        }
        // The fresh Buffer copies everything from offset onward, so reads start at this record's
        // first field.
        val buffer = Buffer()
        buffer.write(bytes, offset, bytes.size - offset)

        val nextEntryOffset = buffer.readIntLe().toUInt()
        val fileIndex = buffer.readIntLe().toUInt()
        val creationTime = buffer.readLongLe()
        val lastAccessTime = buffer.readLongLe()
        val lastWriteTime = buffer.readLongLe()
        val changeTime = buffer.readLongLe()
        val endOfFile = buffer.readLongLe()
        val allocationSize = buffer.readLongLe()
        val fileAttributes = buffer.readIntLe().toUInt()
        val fileNameLength = buffer.readIntLe().toUInt()
        val eaSize = buffer.readIntLe().toUInt()
        val shortNameLength = buffer.readByte().toUByte()
        buffer.readByte() // reserved1
        require(shortNameLength.toInt() <= 24) {
            "Invalid short name length: $shortNameLength"
        }
        // fileNameLength counts bytes, not characters, so a five-character name takes 10.
        require(fileNameLength.toLong() <= (bytes.size - offset - 94).toLong()) {
            "File name length $fileNameLength exceeds buffer size ${bytes.size}"
        }
        // The 24-byte short name field is read whole and then cut to shortNameLength.
        val shortNameBytes = buffer.readByteArray(24).copyOfRange(0, shortNameLength.toInt())

        val shortName = if (shortNameLength > 0u) String(shortNameBytes, Charsets.UTF_16LE) else ""
        // The file name follows the 94-byte fixed part of the entry
        val fileNameBytes = bytes.copyOfRange(offset + 94, offset + 94 + fileNameLength.toInt())
        val fileName = String(fileNameBytes, Charsets.UTF_16LE)

        entries.add(
            FileBothDirectoryInformation(
                fileIndex, creationTime, lastAccessTime, lastWriteTime,
                changeTime, endOfFile, allocationSize, fileAttributes,
                eaSize, shortName, fileName
            )
        )

        // nextEntryOffset is relative to this record, so a record at 200 with value 104 puts the
        // next one at 304.
        if (nextEntryOffset == 0u) break
        require(nextEntryOffset.toLong() < (bytes.size - offset).toLong()) {
            "Next entry offset $nextEntryOffset exceeds buffer size ${bytes.size}"
        }
        offset += nextEntryOffset.toInt()
    }

    return entries
}
