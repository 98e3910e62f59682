/*
 * Encodes a Boolean as one byte: 1 for true, 0 for false.
 */
package com.brinerix.smb.message

import okio.Buffer

object BooleanCodec{
    fun encode(value: Boolean = true): ByteArray{
        val buffer = Buffer()
        buffer.writeByte(if (value) 1 else 0)
        return buffer.readByteArray()
    }
}
