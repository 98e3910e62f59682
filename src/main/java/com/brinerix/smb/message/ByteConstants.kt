/*
 * Holds named single-byte constants for use by message code.
 */
package com.brinerix.smb.message

object ByteConstants {
    const val THREE: Byte = 0x03
    const val LINE_FEED: Byte = 0x0a
    const val CARRIAGE_RETURN: Byte = 0x0d
}
