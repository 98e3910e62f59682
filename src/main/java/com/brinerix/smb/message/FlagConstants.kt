package com.brinerix.smb.message

object FlagConstants {

    const val FLAG_0000: Int = 0x00000000

    const val FLAG_0010: Int = 0x00000010

    const val FLAG_0020: Int = 0x00000020

    const val FLAG_0030: Int = 0x00000030

    const val FLAG_0001: Int = 0x00000001

    const val FLAG_0002: Int = 0x00000002

    const val FLAG_0100: Int = 0x00000100

    const val FLAG_0200: Int = 0x00000200

    const val FLAG_0400: Int = 0x00000400

    const val FLAG_0800: Int = 0x00000800

    const val FLAG_1000: Int = 0x00001000

    const val FLAG_2000: Int = 0x00002000

    const val FLAG_4000: Int = 0x00004000

    const val FLAG_8000: Int = 0x00008000

}
