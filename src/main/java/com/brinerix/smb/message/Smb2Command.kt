/*
 * Maps SMB2 command codes to enum entries and back, rejecting codes that have no entry.
 */
package com.brinerix.smb.message

/**
 * SMB2 command codes.
 *
 * Section 2.2.1 - SMB2 Packet Header - SYNC
 */
enum class Smb2Command(
    val code: UShort
) {

    //[MS-SMB2] Section 2.2.3
    NEGOTIATE(0x00u),

    //[MS-SMB2] Section 2.2.5
    SESSION_SETUP(0x01u),

    LOGOFF(0x02u),

    TREE_CONNECT(0x03u),

    TREE_DISCONNECT(0x04u),

    CREATE(0x05u),

    CLOSE(0x06u),

    READ(0x08u),

    WRITE(0x09u),

    IOCTL(0x0Bu),

    QUERY_DIRECTORY(0x0Eu),

    SET_INFO(0x11u);

    companion object CommandLookup {

        /**
         * Built once from entries; every code listed is distinct, so no entry shadows another.
         */
        private val codeMap = entries.associateBy { it.code }

        /**
         * Unknown codes throw IllegalArgumentException; for example, 0x07u, which lies between
         * CLOSE and READ, reports "0x0007" after hex padding.
         */
        fun fromCode(code: UShort): Smb2Command =
            codeMap[code] ?: throw IllegalArgumentException(
                "Unknown SMB2 command code: 0x${code.toString(16).padStart(4, '0')}"

            )
    }
}
