/*
 * Byte values for the signing mode; 0x03 has both lower bits set.
 */
package com.brinerix.smb.message

object SigningModes {

    const val SIGNING_ENABLED: Byte = 0x01

    const val SIGNING_REQUIRED: Byte = 0x02

    const val SIGNING_RESERVED: Byte = 0x03

}
