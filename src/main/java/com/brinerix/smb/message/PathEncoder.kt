/*
 * Serializes a path as a flag byte, fifteen zero bytes, a little-endian byte length, then the
 * UTF-16LE name.
 */
package com.brinerix.smb.message

import okio.Buffer

object PathEncoder {
    fun encode(value: String, replaceIfExists: Boolean = false): ByteArray {
        val nameBytes = value.toByteArray(Charsets.UTF_16LE)
        val buffer = Buffer()
        buffer.writeByte(if (replaceIfExists) 0x01 else 0x00)
        buffer.write(ByteArray(7))
        buffer.writeLongLe(0L)
        // The length counts bytes, not characters, so "ab" gives 4.
        buffer.writeIntLe(nameBytes.size)
        buffer.write(nameBytes)
        return buffer.readByteArray()
    }
}
