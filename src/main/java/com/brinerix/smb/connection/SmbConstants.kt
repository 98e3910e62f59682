package com.brinerix.smb.connection

/**
 * Protocol constants used by [SmbSession] and [com.brinerix.smb.message.Smb2Header].
 */
object SmbConstants {
    /** SMB 3.1.1 dialect revision. */
    const val DIALECT_3_1_1: UShort = 0x0311u

    /** SMB2_FLAGS_SIGNED: the message is signed. */
    const val HEADER_FLAG_SIGNED: UInt = 0x00000008u

    /** SMB2_FLAGS_ASYNC_COMMAND: the header carries an AsyncId. */
    const val HEADER_FLAG_ASYNC: UInt = 0x00000002u
}
