/*
 * Checks that malformed sign-in tokens and a one-byte change in a signed or encrypted message each
 * raise SmbProtocolException rather than being accepted.
 */
package com.brinerix.smb

import com.brinerix.smb.auth.ChallengeMessageParser
import com.brinerix.smb.auth.SpnegoCodec
import com.brinerix.smb.connection.MessageSigner
import com.brinerix.smb.crypto.MessageEncryptor
import com.brinerix.smb.error.SmbProtocolException
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertFailsWith
import okio.Buffer

/** The checks that stand between a damaged or hostile reply and the session. */
class TamperTest {

    @Test
    fun `sign-in tokens that are not a challenge are refused`() {
        // A NegTokenInit where a NegTokenResp belongs
        assertFailsWith<SmbProtocolException> { SpnegoCodec.extractMechToken(SpnegoCodec.wrapNegotiate(ByteArray(8))) }
        // A NegTokenResp that only rejects: negState [0] = reject, no responseToken
        val rejected = byteArrayOf(0xA1.toByte(), 0x07, 0x30, 0x05, 0xA0.toByte(), 0x03, 0x0A, 0x01, 0x02)
        assertFailsWith<SmbProtocolException> { SpnegoCodec.extractMechToken(rejected) }
        assertFailsWith<SmbProtocolException> { ChallengeMessageParser.parseChallenge(ByteArray(48)) }
    }

    @Test
    fun `a changed byte breaks the signature and the decryption`() {
        val key = Random.nextBytes(16)
        val pdu = Random.nextBytes(120)
        val signer = MessageSigner(key)
        signer.sign(pdu)
        // The untouched PDU must verify without throwing, so the failure below comes from the
        // changed byte alone.
        signer.verify(pdu)
        // Adding one to a single byte, with wraparound through toByte, is the smallest change that
        // still alters the signed content.
        pdu[100] = (pdu[100] + 1).toByte()
        assertFailsWith<SmbProtocolException> { signer.verify(pdu) }

        // One key is passed for both arguments so this single instance can decrypt what it
        // encrypted.
        val encryptor = MessageEncryptor().apply { initialize(key, key, 42L) }
        val sealed = encryptor.encrypt(Buffer().write(pdu)).readByteArray()
        assertContentEquals(pdu, encryptor.decrypt(Buffer().write(sealed)).readByteArray())
        // The byte lies three past HEADER_SIZE, inside the sealed body, so decrypt must reject the
        // buffer instead of returning changed data.
        sealed[MessageEncryptor.HEADER_SIZE + 3] = (sealed[MessageEncryptor.HEADER_SIZE + 3] + 1).toByte()
        assertFailsWith<SmbProtocolException> { encryptor.decrypt(Buffer().write(sealed)) }
    }
}
