/*
 * Identifies an open file by two 64-bit values, stored as 16 bytes: persistent first, then
 * volatile, each little-endian.
 */
package com.brinerix.smb.message

import okio.Buffer

data class FileId(
    val persistent: Long,
    val volatile: Long
) {
    companion object {
        const val SIZE = 16

        /**
         * Reads in the same order that write emits.
         */
        fun read(buffer: Buffer): FileId {
            val persistentId = buffer.readLongLe()
            val volatileId = buffer.readLongLe()
            return FileId(persistentId, volatileId)
        }
    }

    fun write(buffer: Buffer) {
        buffer.writeLongLe(persistent)
        buffer.writeLongLe(volatile)
    }
}
