/*
 * Decodes the fixed body of a TREE_CONNECT response from an okio Buffer into an immutable value.
 * It checks the declared structure size first, then reads the fields in wire order as
 * little-endian values.
 */
package com.brinerix.smb.message

import okio.Buffer

/**
 * TREE_CONNECT response
 */
data class TreeConnectResponse(
    val shareType: UByte,
    val shareFlags: UInt,
    val capabilities: UInt,
    val maximalAccess: UInt
) : Smb2Response {
    override val command = Smb2Command.TREE_CONNECT

    companion object {
        fun parse(buffer: Buffer): TreeConnectResponse {
            val structureSize = buffer.readShortLe().toUShort()
            require(structureSize == 16.toUShort()) {
                "Invalid TreeConnectResponse StructureSize: $structureSize (expected 16)"
            }
            
            // With the 2-byte size field, the fields below consume 1+1+4+4+4 bytes, so 16 bytes
            // are read in all, matching the checked StructureSize.
            val shareType = buffer.readByte().toUByte()
            buffer.readByte()  // Reserved
            val shareFlags = buffer.readIntLe().toUInt()
            val capabilities = buffer.readIntLe().toUInt()
            val maximalAccess = buffer.readIntLe().toUInt()
            
            return TreeConnectResponse(shareType, shareFlags, capabilities, maximalAccess)
        }
    }
}
