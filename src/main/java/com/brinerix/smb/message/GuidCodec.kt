/*
 * Converts a UUID to and from the 16-byte GUID layout, where the first three fields are
 * little-endian and the last eight bytes are big-endian.
 */
package com.brinerix.smb.message

import java.util.UUID
import okio.Buffer

fun writeGuid(buffer: Buffer, guid: UUID) {
    val msb = guid.mostSignificantBits
    val lsb = guid.leastSignificantBits

    buffer.writeIntLe(((msb ushr 32) and 0xFFFFFFFFL).toInt())
    buffer.writeShortLe(((msb ushr 16) and 0xFFFFL).toInt())
    buffer.writeShortLe((msb and 0xFFFFL).toInt())
    buffer.writeLong(lsb)
}

fun readGuid(buffer: Buffer): UUID {
    // The masks stop sign extension from the Int and Short reads spilling into higher bits of msb.
    val timeLow = buffer.readIntLe().toLong() and 0xFFFFFFFFL
    val timeMid = buffer.readShortLe().toLong() and 0xFFFFL
    val timeHigh = buffer.readShortLe().toLong() and 0xFFFFL
    val rest = buffer.readLong()

    val msb = (timeLow shl 32) or (timeMid shl 16) or timeHigh
    return UUID(msb, rest)
}
