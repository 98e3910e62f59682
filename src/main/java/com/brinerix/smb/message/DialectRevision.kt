/*
 * Dialect codes held as Short constants; each fits in 16 bits, e.g. 0x0311 for SMB3_1_1, so
 * toShort() keeps the value.
 */
package com.brinerix.smb.message

object DialectRevision {
    const val SMB2_WILDCARD = 0x02FF.toShort()
    const val SMB2_0_2 = 0x0202.toShort()
    const val SMB2_1_0 = 0x0210.toShort()
    const val SMB3_0_0 = 0x0300.toShort()
    const val SMB3_0_2 = 0x0302.toShort()
    const val SMB3_1_1 = 0x0311.toShort()
}
