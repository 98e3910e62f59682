/*
 * Holds one named Short constant, VALUE, equal to 1.
 */
package com.brinerix.smb.message

object ShortConstants {
    const val VALUE: Short = 0x0001
}
