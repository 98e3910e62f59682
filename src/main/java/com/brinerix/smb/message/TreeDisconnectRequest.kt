/*
 * Encodes a TREE_DISCONNECT request body as two little-endian 16-bit values, 4 bytes in all.
 */
package com.brinerix.smb.message

import okio.Buffer

/**
 * TREE_DISCONNECT request
 */
data class TreeDisconnectRequest(
    val reserved: UShort = 0u
) : Smb2Request {
    override val command = Smb2Command.TREE_DISCONNECT

    override fun writeTo(buffer: Buffer) {
        buffer.writeShortLe(4)  // StructureSize
        buffer.writeShortLe(reserved.toInt())
    }
}
