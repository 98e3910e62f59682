/*
 * Writes the body of an SMB2 IOCTL request: a 56-byte fixed part, then inputBuffer. equals and
 * hashCode compare inputBuffer by content, because data class equality would compare the array by
 * reference.
 */
package com.brinerix.smb.message

import okio.Buffer

/**
 * SMB2 IOCTL Request
 *
 * The IOCTL request is used to send a control code to a device or file system driver.
 */
data class IoctlRequest(
    val ctlCode: UInt,
    val fileId: FileId,
    val maxOutputResponse: UInt = 65536u,
    val flags: UInt = 1u,
    val inputBuffer: ByteArray = ByteArray(0)
) : Smb2Request {

    override val command: Smb2Command = Smb2Command.IOCTL

    override fun writeTo(buffer: Buffer) {
        // 120 is a 64-byte header plus the 56 fixed bytes written below, so the input begins right
        // after them. An empty input uses offset 0.
        val inputOffset = if (inputBuffer.isEmpty()) 0 else 120 // Offset of the input buffer

        // 57 is the 56-byte fixed part plus one, following the SMB2 structure-size convention for
        // bodies with a variable part.
        buffer.writeShortLe(57) // StructureSize: 57
        buffer.writeShortLe(0) // Reserved
        buffer.writeIntLe(ctlCode.toInt())
        fileId.write(buffer)
        buffer.writeIntLe(inputOffset)
        buffer.writeIntLe(inputBuffer.size)
        buffer.writeIntLe(0) // MaxInputResponse
        buffer.writeIntLe(0) // OutputOffset
        buffer.writeIntLe(0) // OutputCount
        buffer.writeIntLe(maxOutputResponse.toInt())
        buffer.writeIntLe(flags.toInt())
        buffer.writeIntLe(0) // Reserved2
        // An empty array writes nothing, so the body ends after the fixed part.
        buffer.write(inputBuffer)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is IoctlRequest) return false
        return ctlCode == other.ctlCode && fileId == other.fileId &&
            maxOutputResponse == other.maxOutputResponse && flags == other.flags &&
            inputBuffer.contentEquals(other.inputBuffer)
    }

    override fun hashCode(): Int {
        var result = ctlCode.hashCode()
        result = 31 * result + fileId.hashCode()
        result = 31 * result + maxOutputResponse.hashCode()
        result = 31 * result + flags.hashCode()
        result = 31 * result + inputBuffer.contentHashCode()
        return result
    }
}
