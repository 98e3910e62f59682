/*
 * Parses a LOGOFF response body from a buffer into a response tagged with the LOGOFF command.
 */
package com.brinerix.smb.message

import okio.Buffer

/**
 * LOGOFF Response.
 *
 * StructureSize(2, always 4), Reserved(2).
 */
data class LogoffResponse(
    val reserved: UShort = 0u,
) : Smb2Response {
    override val command: Smb2Command = Smb2Command.LOGOFF

    companion object {
        fun parse(buf: Buffer): LogoffResponse {
            val structureSize = buf.readShortLe().toUShort()
            // Rejects any body whose size field isn't 4 (for example, 9 throws) before reading any
            // further.
            if (structureSize != 4.toUShort()) {
                throw IllegalArgumentException("Invalid LogoffResponse StructureSize: $structureSize (expected 4)")
            }

            // The reserved field is read little-endian and kept without validation, which consumes
            // the last two bytes of the body.
            val reserved = buf.readShortLe().toUShort()
            return LogoffResponse(reserved = reserved)
        }
    }
}
