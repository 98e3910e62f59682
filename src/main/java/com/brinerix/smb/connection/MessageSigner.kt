package com.brinerix.smb.connection

import com.brinerix.smb.error.SmbProtocolException
import java.security.NoSuchAlgorithmException
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.slf4j.LoggerFactory

class MessageSigner(
    private val signingKey: ByteArray,
) {
    private val log = LoggerFactory.getLogger(MessageSigner::class.java)

    private val mac: Mac = try {
        Mac.getInstance(ALGORITHM).apply { init(SecretKeySpec(signingKey, "AES")) }
    } catch (_: NoSuchAlgorithmException) {
        Mac.getInstance(ALGORITHM, BouncyCastleProvider()).apply { init(SecretKeySpec(signingKey, "AES")) }
    }

    /**
     * Signs an SMB2 PDU in-place by writing the signature field.
     *
     * @param packet The raw SMB2 PDU bytes (header + body)
     */
    fun sign(packet: ByteArray) {
        // Zero the existing signature field
        for (i in SIGNATURE_OFFSET until SIGNATURE_OFFSET + SIGNATURE_LENGTH) {
            packet[i] = 0
        }

        // Compute AES-CMAC — synchronized because Mac is not thread-safe.
        val computed = synchronized(mac) {
            mac.reset()
            mac.update(packet)
            mac.doFinal()
        }

        // Take first 16 bytes (AES-128-CMAC produces 16 bytes)
        System.arraycopy(computed, 0, packet, SIGNATURE_OFFSET, SIGNATURE_LENGTH)
    }

    /**
     * Verifies the signature of an SMB2 PDU.
     *
     * @param packet The raw SMB2 PDU bytes
     * @throws SmbProtocolException if the signature doesn't match
     */
    fun verify(packet: ByteArray) {
        // Save the received signature
        val savedSignature = packet.copyOfRange(SIGNATURE_OFFSET, SIGNATURE_OFFSET + SIGNATURE_LENGTH)
        log.trace("SMB: verify pdu.size={} savedSig={}", packet.size, savedSignature.joinToString("") { "%02x".format(it) })

        // Zero the signature field for computation
        val copy = packet.copyOf()
        for (i in SIGNATURE_OFFSET until SIGNATURE_OFFSET + SIGNATURE_LENGTH) {
            copy[i] = 0
        }

        // Compute expected signature — synchronized for the same reason as sign().
        val expected = synchronized(mac) {
            mac.reset()
            mac.update(copy)
            mac.doFinal()
        }

        log.trace("SMB: verify computedSig={}", expected.copyOfRange(0, SIGNATURE_LENGTH).joinToString("") { "%02x".format(it) })

        if (!expected.copyOfRange(0, SIGNATURE_LENGTH).contentEquals(savedSignature)) {
            throw SmbProtocolException("Message signature verification failed", 0u)
        }
    }

    companion object {
        private const val SIGNATURE_OFFSET = 48
        private const val SIGNATURE_LENGTH = 16
        private const val ALGORITHM = "AESCMAC"

        /**
         * Returns true if the message should be signed.
         * Do not sign if encryption is active or signing is not enabled.
         */
        fun shouldSign(
            signingEnabled: Boolean,
            encrypted: Boolean,
        ): Boolean {
            if (!signingEnabled) return false
            // Do not sign encrypted messages
            if (encrypted) return false
            return true
        }
    }
}
