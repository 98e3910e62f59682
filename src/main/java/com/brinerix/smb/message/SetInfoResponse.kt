package com.brinerix.smb.message

import okio.Buffer

/**
 * [MS-SMB2] Section 2.2.40 - SET_INFO Response
 *
 * This structure is the response to a SET_INFO request.
 *
 * Structure:
 * 0.      StructureSize = 2 (UInt16)
 * 2-3.    Reserved (UInt16)
 *
 * Source: [MS-SMB2] Section 2.2.40
 */
data class SetInfoResponse(

    // StructureSize (2 bytes)
    val structureSize: UShort = 2u

) : Smb2Response {

    override val command: Smb2Command = Smb2Command.SET_INFO

    companion object SetInfoDecoder {

        fun decode(buffer: Buffer): SetInfoResponse {

            val structureSize = buffer.readShortLe().toUShort()
            
            // Validate StructureSize [MS-SMB2] Section 2.2.40
            require(structureSize == 2u.toUShort()) {
                "Invalid SetInfoResponse StructureSize: $structureSize (expected 2)"
            }

            return SetInfoResponse(
                structureSize = structureSize
            )
        }
    }
}
