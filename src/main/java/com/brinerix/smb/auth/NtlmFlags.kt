/*
 * Holds the NTLM negotiate flag bits as private Int constants and joins them with bitwise or into
 * the one flags word that negotiateFlags returns, the Int that NegotiateMessageBuilder.build
 * takes.
 */
package com.brinerix.smb.auth

/** NTLM negotiate flags (MS-NLMP 2.2.2.5). */
object NtlmFlags {
    private const val NEGOTIATE_UNICODE = 0x00000001
    private const val REQUEST_TARGET = 0x00000004
    private const val NEGOTIATE_SIGN = 0x00000010
    private const val NEGOTIATE_NTLM = 0x00000200
    private const val NEGOTIATE_ALWAYS_SIGN = 0x00008000
    private const val NEGOTIATE_EXTENDED_SESSIONSECURITY = 0x00080000
    private const val NEGOTIATE_VERSION = 0x02000000
    private const val NEGOTIATE_128 = 0x20000000
    private const val NEGOTIATE_KEY_EXCH = 0x40000000
    /**
     * This is written as a negative literal because bit 31 does not fit a positive Int literal;
     * -0x80000000 is Int.MIN_VALUE, whose only set bit is that one.
     */
    private const val NEGOTIATE_56 = -0x80000000

    /** The flags the client sends in its NEGOTIATE_MESSAGE. */
    fun negotiateFlags(): Int =
        NEGOTIATE_UNICODE or REQUEST_TARGET or NEGOTIATE_SIGN or NEGOTIATE_NTLM or
            NEGOTIATE_ALWAYS_SIGN or NEGOTIATE_EXTENDED_SESSIONSECURITY or NEGOTIATE_VERSION or
            NEGOTIATE_128 or NEGOTIATE_KEY_EXCH or NEGOTIATE_56
}
