package com.brinerix.smb.message

import okio.Buffer

/**
 * TREE_CONNECT request
 */
data class TreeConnectRequest(
    val flags: UShort = 0u,
    val path: String
) : Smb2Request {
    override val command = Smb2Command.TREE_CONNECT

    override fun writeTo(buffer: Buffer) {
        // Path as UTF-16LE
        val pathBytes = path.toByteArray(Charsets.UTF_16LE)
        
        // Calculate offset: Header(64) + StructureSize(2) + Flags(2) + PathOffset(2) + PathLength(2)
        val pathOffset = 64 + 8  // 72 bytes
        
        buffer.writeShortLe(9)  // StructureSize
        buffer.writeShortLe(flags.toInt())
        buffer.writeShortLe(pathOffset)                    // PathOffset
        buffer.writeShortLe(pathBytes.size)                // PathLength
        buffer.write(pathBytes)
    }
}
