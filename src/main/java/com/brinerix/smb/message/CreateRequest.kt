/*
 * Builds and serializes a create request for a named path, writing fixed little-endian fields and
 * then the name as UTF-16LE bytes. Defaults supply impersonation level 2, attributes 0x80 and zero
 * share access and options, so callers usually give only access, disposition and name.
 */
package com.brinerix.smb.message

import okio.Buffer

data class CreateRequest(
    val securityFlags: UByte = 0u,
    val requestedOplockLevel: UByte = 0u,
    val impersonationLevel: UInt = 2u,
    val desiredAccess: UInt,
    val fileAttributes: UInt = 0x00000080u,
    val shareAccess: UInt = 0x00000000u,
    val createDisposition: UInt,
    val createOptions: UInt = 0x00000000u,
    val name: String,
) : Smb2Request {
    override val command = Smb2Command.CREATE

    override fun writeTo(buffer: Buffer) {
        val nameBytes = name.toByteArray(Charsets.UTF_16LE)
        // The fixed fields written below total 56 bytes, so 64 + 56 = 120 is where the name starts
        // if a 64-byte header directly precedes this body.
        val nameOffset = 64 + 56
        buffer.writeShortLe(57)
        buffer.writeByte(securityFlags.toInt())
        buffer.writeByte(requestedOplockLevel.toInt())
        buffer.writeIntLe(impersonationLevel.toInt())
        buffer.writeLongLe(0) // SmbCreateFlags
        buffer.writeLongLe(0) // Reserved
        buffer.writeIntLe(desiredAccess.toInt())
        buffer.writeIntLe(fileAttributes.toInt())
        buffer.writeIntLe(shareAccess.toInt())
        buffer.writeIntLe(createDisposition.toInt())
        buffer.writeIntLe(createOptions.toInt())
        buffer.writeShortLe(nameOffset)
        // Length in bytes, not characters: "dir" encodes to 6 bytes.
        buffer.writeShortLe(nameBytes.size)
        buffer.writeIntLe(0) // CreateContextsOffset
        buffer.writeIntLe(0) // CreateContextsLength
        // An empty name still writes one byte so the variable part is never empty, while the
        // length field stays 0.
        if (nameBytes.isNotEmpty()) {
            buffer.write(nameBytes)
        } else {
            buffer.writeByte(0)
        }
    }
}
