/*
 * Distinct single-bit share access flags, meant to be combined with bitwise OR.
 */
package com.brinerix.smb.message

object ShareAccess {

    const val SHARE_READ: Int = 0x00000001

    const val SHARE_WRITE: Int = 0x00000002

    const val SHARE_DELETE: Int = 0x00000004

}
