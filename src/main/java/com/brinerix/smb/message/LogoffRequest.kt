package com.brinerix.smb.message

import okio.Buffer

/**
 * LOGOFF Request.
 *
 * StructureSize(2, always 4), Reserved(2).
 * Logs off an existing session.
 */
data class LogoffRequest(
    val reserved: UShort = 0u,
) : Smb2Request {
    override val command: Smb2Command = Smb2Command.LOGOFF

    override fun writeTo(buffer: Buffer) {
        // StructureSize is fixed at 4, whatever Reserved holds.
        buffer.writeShortLe(4)
        buffer.writeShortLe(reserved.toInt())
    }
}
