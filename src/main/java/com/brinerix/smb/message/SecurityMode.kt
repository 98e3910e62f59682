/*
 * Holds two distinct signing bit flags as Short constants that can be combined with bitwise or.
 */
package com.brinerix.smb.message

/** Security mode flags. */
object SecurityMode {
    const val SIGNING_ENABLED: Short = 0x0001
    const val SIGNING_REQUIRED: Short = 0x0002
}
