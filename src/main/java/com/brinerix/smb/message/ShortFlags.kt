/*
 * Two Short bit constants, each with a single distinct bit set.
 */
package com.brinerix.smb.message

object ShortFlags {
    const val FLAG_ONE: Short = 0x0001
    const val FLAG_TWO: Short = 0x0002
}
