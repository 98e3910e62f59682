package com.brinerix.smb.auth

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import okio.Buffer
import org.bouncycastle.crypto.digests.MD4Digest
import org.bouncycastle.crypto.engines.RC4Engine
import org.bouncycastle.crypto.params.KeyParameter

/** NTLMv2 computations (MS-NLMP 3.3.2 and 3.4.5). */
object NtlmCrypto {

    /** NTOWFv2 = HMAC-MD5(MD4(UTF-16LE(password)), UTF-16LE(uppercase(user) + domain)). */
    fun ntowfV2(password: String, username: String, domain: String): ByteArray {
        val passwordBytes = password.toByteArray(Charsets.UTF_16LE)
        val md4 = MD4Digest()
        md4.update(passwordBytes, 0, passwordBytes.size)
        val ntHash = ByteArray(md4.digestSize).also { md4.doFinal(it, 0) }
        // Only the user name is uppercased; the domain is used as given.
        return hmacMd5(ntHash, (username.uppercase() + domain).toByteArray(Charsets.UTF_16LE))
    }

    /** The NTLMv2 client blob: version, timestamp, client challenge and the server's target info. */
    fun buildBlob(clientChallenge: ByteArray, timestamp: Long, targetInfo: ByteArray): ByteArray {
        // The layout is 8 bytes of type and reserved, 8 timestamp, the client challenge, 4
        // reserved, the target info and 4 reserved. With an 8-byte client challenge and 100 bytes
        // of target info the blob is 132 bytes.
        val out = Buffer()
        out.writeByte(0x01) // RespType
        out.writeByte(0x01) // HiRespType
        out.write(ByteArray(6)) // Reserved1, Reserved2
        out.writeLongLe(timestamp)
        out.write(clientChallenge)
        out.write(ByteArray(4)) // Reserved3
        out.write(targetInfo)
        out.write(ByteArray(4)) // Reserved4
        return out.readByteArray()
    }

    /** NTProofStr = HMAC-MD5(NTOWFv2, server challenge + blob). */
    fun computeNtProofStr(responseKeyNt: ByteArray, serverChallenge: ByteArray, blob: ByteArray): ByteArray =
        hmacMd5(responseKeyNt, serverChallenge + blob)

    /** Session base key = HMAC-MD5(NTOWFv2, NTProofStr). */
    fun computeSessionBaseKey(responseKeyNt: ByteArray, ntProofStr: ByteArray): ByteArray =
        hmacMd5(responseKeyNt, ntProofStr)

    /** The exported session key, RC4-encrypted with the session base key (KEY_EXCH). */
    fun encryptSessionKey(sessionBaseKey: ByteArray, exportedSessionKey: ByteArray): ByteArray {
        // RC4 is a stream cipher, so the 16-byte exported key encrypts to 16 bytes.
        val rc4 = RC4Engine()
        rc4.init(true, KeyParameter(sessionBaseKey))
        val out = ByteArray(exportedSessionKey.size)
        rc4.processBytes(exportedSessionKey, 0, exportedSessionKey.size, out, 0)
        return out
    }

    /** The LM response is zeros when the target info carries a timestamp. */
    fun lmChallengeResponse(): ByteArray = ByteArray(24)

    /** MIC = HMAC-MD5(exported session key, NEGOTIATE + CHALLENGE + AUTHENTICATE). */
    fun computeMic(
        exportedSessionKey: ByteArray,
        negotiateMessage: ByteArray,
        challengeMessage: ByteArray,
        authenticateMessage: ByteArray,
    ): ByteArray = hmacMd5(exportedSessionKey, negotiateMessage + challengeMessage + authenticateMessage)

    /**
     * A new Mac is made per call, so no instance is shared between callers.
     */
    private fun hmacMd5(key: ByteArray, data: ByteArray): ByteArray {
        val mac = Mac.getInstance("HmacMD5")
        mac.init(SecretKeySpec(key, "HmacMD5"))
        return mac.doFinal(data)
    }
}
