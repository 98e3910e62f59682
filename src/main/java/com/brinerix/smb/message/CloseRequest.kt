/*
 * Serializes a close request for an open handle as little-endian size, flags and reserved fields
 * followed by the FileId.
 */
package com.brinerix.smb.message

import okio.Buffer

data class CloseRequest(
    val flags: UShort = 0u,
    val fileId: FileId,
) : Smb2Request {
    override val command = Smb2Command.CLOSE

    override fun writeTo(buffer: Buffer) {
        buffer.writeShortLe(24)
        buffer.writeShortLe(flags.toInt())
        buffer.writeIntLe(0)
        fileId.write(buffer)
    }
}
