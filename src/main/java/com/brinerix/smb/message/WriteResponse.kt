/*
 * Decodes a WRITE response body and keeps only the written byte count. The other fields are read
 * and discarded, so the buffer ends past the fixed part.
 */
package com.brinerix.smb.message

import okio.Buffer

/**
 * WRITE response
 */
data class WriteResponse(
    val count: UInt
) : Smb2Response {
    override val command = Smb2Command.WRITE

    companion object {
        fun parse(buffer: Buffer): WriteResponse {
            val structureSize = buffer.readShortLe().toUShort()
            require(structureSize == 17.toUShort()) {
                "Invalid WriteResponse StructureSize: $structureSize (expected 17)"
            }
            
            buffer.readShortLe()  // Reserved
            // The value is read as a signed 32-bit int and reinterpreted as unsigned, so large
            // counts survive; for example, a read of -1 becomes 4294967295.
            val count = buffer.readIntLe().toUInt()
            buffer.readIntLe()  // Remaining
            buffer.readShortLe()  // WriteChannelInfoOffset
            buffer.readShortLe()  // WriteChannelInfoLength
            
            return WriteResponse(count)
        }
    }
}
