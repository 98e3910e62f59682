/*
 * Serializes a SET_INFO command whose payload is an arbitrary info blob. The body is written
 * straight into an okio Buffer in little-endian order. equals and hashCode compare infoBuffer by
 * content, because a data class would otherwise compare the array by identity.
 */
package com.brinerix.smb.message

import okio.Buffer

data class SetInfoRequest(
    val infoType: UByte,
    val fileInfoClass: UByte,
    val fileId: FileId,
    val additionalInformation: UInt = 0u,
    val infoBuffer: ByteArray
) : Smb2Request {
    override val command = Smb2Command.SET_INFO

    override fun writeTo(buffer: Buffer) {
        // The offset is fixed at 96 even though infoBuffer is written right after fileId, so it
        // points at the blob only if everything before it, header included, totals 96 bytes.
        val infoBufferOffset = 96

        buffer.writeShortLe(33) // StructureSize (33!)
        buffer.writeByte(infoType.toInt())
        buffer.writeByte(fileInfoClass.toInt())
        // The length field is taken from the array itself, so an empty infoBuffer writes a length
        // of zero.
        buffer.writeIntLe(infoBuffer.size)
        buffer.writeShortLe(infoBufferOffset)
        buffer.writeShortLe(0) // Reserved
        buffer.writeIntLe(additionalInformation.toInt())
        fileId.write(buffer)
        buffer.write(infoBuffer)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SetInfoRequest) return false

        if (infoType != other.infoType) return false
        if (fileInfoClass != other.fileInfoClass) return false
        if (fileId != other.fileId) return false
        if (additionalInformation != other.additionalInformation) return false
        if (!infoBuffer.contentEquals(other.infoBuffer)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = infoType.hashCode()
        result = 31 * result + fileInfoClass.hashCode()
        result = 31 * result + fileId.hashCode()
        result = 31 * result + additionalInformation.hashCode()
        result = 31 * result + infoBuffer.contentHashCode()
        return result
    }

}
