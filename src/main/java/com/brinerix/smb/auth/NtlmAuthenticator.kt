package com.brinerix.smb.auth

/** Per-session NTLM authentication state. */
interface NtlmAuthenticator {
    /** Build the Type 1 NEGOTIATE_MESSAGE (as MechToken bytes). */
    fun createNegotiateMessage(): ByteArray

    /** Parse the server's MechToken-wrapped CHALLENGE_MESSAGE and build the Type 3 AUTHENTICATE_MESSAGE. */
    fun createAuthenticateMessage(serverMechTokenBytes: ByteArray): ByteArray

    /** Returns a copy of the random 16-byte session key chosen while building the authenticate message. */
    fun getExportedSessionKey(): ByteArray
}
