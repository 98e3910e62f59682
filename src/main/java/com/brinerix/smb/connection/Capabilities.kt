package com.brinerix.smb.connection

/**
 * Global capability bits sent in the NEGOTIATE request.
 */
object Capabilities {
    /** SMB2_GLOBAL_CAP_LARGE_MTU: multi-credit requests. */
    const val LARGE_MTU: UInt = 0x00000004u

    /** SMB2_GLOBAL_CAP_ENCRYPTION: the client supports encryption. */
    const val ENCRYPTION: UInt = 0x00000040u
}
