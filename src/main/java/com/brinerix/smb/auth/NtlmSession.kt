/*
 * Runs the client side of an NTLMv2 exchange and keeps the state it needs between steps.
 * createNegotiateMessage must be called first, since it stores the raw negotiate message that the
 * MIC later covers; createAuthenticateMessage then parses the server challenge, derives the
 * responses and the encrypted random session key, builds the authenticate message and patches the
 * MIC into it. getExportedSessionKey is only usable after createAuthenticateMessage has set the
 * key.
 */
package com.brinerix.smb.auth

import java.security.SecureRandom
import java.util.Random

class NtlmSession(
    private val username: String,
    private val password: String,
    private val domain: String,
    private val random: Random = SecureRandom(),
    private val timestampProvider: (() -> Long)? = null,
) : NtlmAuthenticator {
    constructor(username: String, password: String, domain: String) :
        this(username, password, domain, SecureRandom(), null)

    companion object {
        // Converts the wall clock to 100-nanosecond ticks shifted by epochDiffSeconds: millis 1500
        // gives (1 + 11644473600) × 10,000,000 + 500 × 10,000.
        fun currentNtTime(): Long {
            val epochDiffSeconds = 11644473600L
            val millis = System.currentTimeMillis()
            return (millis / 1000 + epochDiffSeconds) * 10_000_000L + (millis % 1000) * 10_000L
        }
    }

    private lateinit var negotiateMessage: ByteArray
    private lateinit var challengeMessage: ByteArray
    private lateinit var exportedSessionKey: ByteArray

    override fun createNegotiateMessage(): ByteArray {
        val raw = NegotiateMessageBuilder.build(NtlmFlags.negotiateFlags())
        negotiateMessage = raw.copyOf()
        return SpnegoCodec.wrapNegotiate(raw)
    }

    override fun createAuthenticateMessage(serverMechTokenBytes: ByteArray): ByteArray {
        val mechToken = SpnegoCodec.extractMechToken(serverMechTokenBytes)
        challengeMessage = mechToken.copyOf()

        val cm = ChallengeMessageParser.parseChallenge(mechToken)

        // Extract timestamp from MsvAvTimestamp, fall back to provider or current time
        val avPairs = AvPairParser.parse(cm.targetInfoBytes)
        // A timestamp sent by the server takes precedence, then the injected provider, then the
        // clock; parse throws before this if the TargetInfo is empty or lacks MsvAvEOL.
        val timestamp = AvPairParser.readTimestamp(avPairs)
            ?: timestampProvider?.invoke()
            ?: currentNtTime()

        val clientChallenge = ByteArray(8).also { random.nextBytes(it) }

        val responseKeyNt = NtlmCrypto.ntowfV2(password, username, domain)

        val ntBlob = NtlmCrypto.buildBlob(clientChallenge, timestamp, cm.targetInfoBytes)
        val ntChallengeResponse = NtlmCrypto.computeNtProofStr(responseKeyNt, cm.serverChallenge, ntBlob)
        val ntResponse = ntChallengeResponse + ntBlob

        val sessionBaseKey = NtlmCrypto.computeSessionBaseKey(responseKeyNt, ntChallengeResponse)

        exportedSessionKey = ByteArray(16).also { random.nextBytes(it) }
        val encryptedSessionKey = NtlmCrypto.encryptSessionKey(sessionBaseKey, exportedSessionKey)

        val lmResponse = NtlmCrypto.lmChallengeResponse()

        val authMsg = AuthenticateMessageBuilder.build(
            lmResponse = lmResponse,
            ntResponse = ntResponse,
            domain = domain,
            username = username,
            encryptedSessionKey = encryptedSessionKey,
            negotiateFlags = cm.negotiateFlags.toInt(),
        )

        // MIC over NEGOTIATE || CHALLENGE || AUTHENTICATE (MIC still zeroed), keyed with the random session key
        val mic = NtlmCrypto.computeMic(exportedSessionKey, negotiateMessage, challengeMessage, authMsg)
        // The MIC is computed while its slot in authMsg is still zero and then written in place at
        // offset 72, so these two steps cannot be swapped.
        mic.copyInto(authMsg, AuthenticateMessageBuilder.MIC_OFFSET)

        return SpnegoCodec.wrapAuthenticate(authMsg)
    }

    override fun getExportedSessionKey(): ByteArray = exportedSessionKey.copyOf()
}
