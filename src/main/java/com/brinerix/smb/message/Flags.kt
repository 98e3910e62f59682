/*
 * Three Short bit constants, each with a single distinct bit set.
 */
package com.brinerix.smb.message

object Flags {
    const val FLAG_ONE: Short = 0x0001
    const val FLAG_TWO: Short = 0x0002
    const val FLAG_FOUR: Short = 0x0004
}
