/*
 * Named single-bit integer flags, each a distinct power of two, so any set of them can be OR-ed
 * into one mask; FILE_READ_DATA or FILE_WRITE_DATA gives 0x3, and UInt fields need toUInt().
 */
package com.brinerix.smb.message

object AccessMasks {
    const val FILE_READ_DATA = 0x00000001
    const val FILE_WRITE_DATA = 0x00000002
    const val FILE_APPEND_DATA = 0x00000004
    const val FILE_READ_EA = 0x00000008
    const val FILE_DELETE_CHILD = 0x00000040
    const val FILE_NO_EA_KNOWLEDGE = 0x00000200
    const val FILE_RANDOM_ACCESS = 0x00000800
    const val FILE_DELETE_ON_CLOSE = 0x00001000
    const val FILE_OPEN_FOR_BACKUP_INTENT = 0x00004000
    const val FILE_NO_COMPRESSION = 0x00008000
    const val FILE_OPEN_REPARSE_POINT = 0x00200000
    const val FILE_OPEN_NO_RECALL = 0x00400000
}
