/*
 * Decodes a TREE_DISCONNECT response body by checking the StructureSize of 4 and then reading the
 * 2-byte reserved field.
 */
package com.brinerix.smb.message

import okio.Buffer

/**
 * TREE_DISCONNECT response
 */
data class TreeDisconnectResponse(
    val reserved: UShort = 0u
) : Smb2Response {
    override val command = Smb2Command.TREE_DISCONNECT

    companion object {
        fun parse(buffer: Buffer): TreeDisconnectResponse {
            val structureSize = buffer.readShortLe().toUShort()
            // A mismatch throws IllegalArgumentException after the two size bytes have already
            // been consumed from the buffer.
            require(structureSize == 4.toUShort()) {
                "Invalid TreeDisconnectResponse StructureSize: $structureSize (expected 4)"
            }
            
            val reserved = buffer.readShortLe().toUShort()
            return TreeDisconnectResponse(reserved)
        }
    }
}
