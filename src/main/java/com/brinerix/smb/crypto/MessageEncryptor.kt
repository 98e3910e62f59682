/*
 * Wraps and unwraps SMB2 messages in a 52-byte transform header, using AES-CCM with a random
 * 11-byte nonce per message. initialize must run first: it stores copies of the two keys and the
 * session id and registers the BouncyCastle provider, and encrypt and decrypt read those lateinit
 * fields, which throw if still unset. encrypt builds the header, authenticates header bytes 20..51
 * as AAD, and moves the tag into the header's signature slot. decrypt reverses that layout,
 * re-appends the tag for the cipher, and checks the result against OriginalMessageSize. Integer
 * fields are written and read little-endian by the private helpers.
 */
package com.brinerix.smb.crypto

import com.brinerix.smb.error.SmbProtocolException
import okio.Buffer
import org.bouncycastle.jce.provider.BouncyCastleProvider
import java.security.SecureRandom
import java.security.Security
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class MessageEncryptor {

    /**
     * Becomes true only in initialize; nothing resets it afterwards.
     */
    var isInitialized: Boolean = false
        private set

    private lateinit var encryptionKey: ByteArray
    private lateinit var decryptionKey: ByteArray
    private var sessionId: Long = 0
    /**
     * Supplies a fresh random nonce for every encrypt call.
     */
    private val random = SecureRandom()
    private lateinit var cipherTransformation: String

    companion object {
        private val PROTOCOL_ID = byteArrayOf(
            0xFD.toByte(), 0x53, 0x4D.toByte(), 0x42  // \xFDSMB
        )
        const val HEADER_SIZE = 52
        private const val NONCE_SIZE = 11
        private const val TAG_SIZE = 16
        private const val TAG_BITS = 128
        private const val FLAGS_ENCRYPTED: Short = 0x0001
        private const val NONCE_OFFSET = 20
        private const val AAD_SIZE = HEADER_SIZE - NONCE_OFFSET // 32
    }

    fun initialize(encryptionKey: ByteArray, decryptionKey: ByteArray, sessionId: Long) {
        // Copies so later changes to the caller's arrays don't alter the stored keys.
        this.encryptionKey = encryptionKey.copyOf()
        this.decryptionKey = decryptionKey.copyOf()
        this.sessionId = sessionId
        this.cipherTransformation = "AES/CCM/NoPadding"
        // Register BouncyCastle if it is not installed yet; it provides AES/CCM.
        if (Security.getProvider("BC") == null) {
            // addProvider is process-wide, so the check keeps repeated initialize calls from
            // adding the provider again.
            Security.addProvider(BouncyCastleProvider())
        }
        this.isInitialized = true
    }

    fun encrypt(plaintext: Buffer): Buffer {
        // readByteArray drains the whole buffer, leaving the caller's Buffer empty.
        val plainBytes = plaintext.readByteArray()
        val nonce = ByteArray(NONCE_SIZE)
        random.nextBytes(nonce)

        // Build the 52 byte SMB2 TRANSFORM header (plaintext).
        // The 16 byte slot at header[4..19] holds the Signature (auth tag) on the wire.
        // The 11 byte nonce sits at header[20..30] and header[31] stays zero.
        val header = ByteArray(HEADER_SIZE)
        System.arraycopy(PROTOCOL_ID, 0, header, 0, 4)
        // signature filled after encryption (bytes 4..19)
        System.arraycopy(nonce, 0, header, NONCE_OFFSET, NONCE_SIZE)     // bytes 20-30 (header[31] reserved zero)
        // Little-endian, so a 100-byte plaintext is stored as 64 00 00 00.
        writeInt(header, 36, plainBytes.size)                             // OriginalMessageSize
        // Reserved = 0
        writeShort(header, 42, FLAGS_ENCRYPTED)                          // EncryptionAlgorithm
        writeLong(header, 44, sessionId)                                  // SessionId

        // AAD = wire header bytes 20..51
        val aad = ByteArray(AAD_SIZE)
        // The AAD covers nonce, size, flags and session id, so altering any of them on the wire
        // makes the tag check in decrypt fail.
        System.arraycopy(header, NONCE_OFFSET, aad, 0, AAD_SIZE)

        // Encrypt with AES-CCM
        val cipher = Cipher.getInstance(cipherTransformation)
        // Hands the 128-bit tag length and the 11-byte nonce to the cipher.
        val gcmSpec = GCMParameterSpec(TAG_BITS, nonce)
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(encryptionKey, "AES"), gcmSpec)
        cipher.updateAAD(aad)
        val encrypted = cipher.doFinal(plainBytes)

        // cipher.doFinal returns ciphertext || authTag
        val ciphertextLen = encrypted.size - TAG_SIZE
        val ciphertext = ByteArray(ciphertextLen)
        System.arraycopy(encrypted, 0, ciphertext, 0, ciphertextLen)
        val authTag = ByteArray(TAG_SIZE)
        System.arraycopy(encrypted, ciphertextLen, authTag, 0, TAG_SIZE)

        // Fill signature: auth tag fills the full 16 byte signature field at header[4..19]
        System.arraycopy(authTag, 0, header, 4, TAG_SIZE)

        // Result: header || ciphertext
        val result = Buffer()
        result.write(header)
        result.write(ciphertext)
        return result
    }

    fun decrypt(message: Buffer): Buffer {
        val data = message.readByteArray()

        // A message of exactly 52 bytes passes and is decrypted as an empty ciphertext with only
        // the tag.
        if (data.size < HEADER_SIZE) {
            throw SmbProtocolException("Encrypted message too short: ${data.size} bytes, minimum $HEADER_SIZE", 0u)
        }

        // Validate ProtocolId
        if (data[0] != PROTOCOL_ID[0] || data[1] != PROTOCOL_ID[1] ||
            data[2] != PROTOCOL_ID[2] || data[3] != PROTOCOL_ID[3]
        ) {
            throw SmbProtocolException("Invalid transform header ProtocolId", 0u)
        }

        // Extract fields from the wire header.
        // Signature = auth tag at wire bytes 4..19.
        val authTag = ByteArray(TAG_SIZE)
        // The tag sits in the header, so it is copied out before the body is read.
        System.arraycopy(data, 4, authTag, 0, TAG_SIZE)

        // 11 byte nonce at wire bytes 20..30.
        val nonce = ByteArray(NONCE_SIZE)
        System.arraycopy(data, NONCE_OFFSET, nonce, 0, NONCE_SIZE)

        // Kept for the size check after decryption.
        val originalSize = readInt(data, 36)

        // AAD = wire header bytes 20..51 (excluding the signature field)
        val aad = ByteArray(AAD_SIZE)
        System.arraycopy(data, NONCE_OFFSET, aad, 0, AAD_SIZE)

        // Ciphertext starts after the 52 byte header.
        val ciphertext = ByteArray(data.size - HEADER_SIZE)
        System.arraycopy(data, HEADER_SIZE, ciphertext, 0, ciphertext.size)

        // Append auth tag to ciphertext for Cipher.doFinal (expects ciphertext || tag)
        val tagAndCipher = ByteArray(ciphertext.size + TAG_SIZE)
        System.arraycopy(ciphertext, 0, tagAndCipher, 0, ciphertext.size)
        System.arraycopy(authTag, 0, tagAndCipher, ciphertext.size, TAG_SIZE)

        // Decrypt with AES-CCM
        val plaintext: ByteArray
        try {
            val cipher = Cipher.getInstance(cipherTransformation)
            val gcmSpec = GCMParameterSpec(TAG_BITS, nonce)
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(decryptionKey, "AES"), gcmSpec)
            cipher.updateAAD(aad)
            plaintext = cipher.doFinal(tagAndCipher)
        } catch (e: Exception) {
            // Any cipher failure, including a tag mismatch from altered data or a wrong key,
            // surfaces as an SmbProtocolException with the cause attached.
            throw SmbProtocolException("Decryption failed: ${e.message}", 0u, e)
        }

        // Rejects output whose length differs from the authenticated OriginalMessageSize field.
        if (plaintext.size != originalSize) {
            throw SmbProtocolException("Decrypted message size ${plaintext.size} does not match OriginalMessageSize $originalSize", 0u)
        }

        val result = Buffer()
        result.write(plaintext)
        return result
    }

    private fun writeInt(data: ByteArray, offset: Int, value: Int) {
        data[offset] = value.toByte()
        data[offset + 1] = (value ushr 8).toByte()
        data[offset + 2] = (value ushr 16).toByte()
        data[offset + 3] = (value ushr 24).toByte()
    }

    private fun writeShort(data: ByteArray, offset: Int, value: Short) {
        data[offset] = value.toByte()
        data[offset + 1] = (value.toInt() ushr 8).toByte()
    }

    /**
     * Writes least significant byte first, the same order as writeInt and writeShort.
     */
    private fun writeLong(data: ByteArray, offset: Int, value: Long) {
        data[offset] = value.toByte()
        data[offset + 1] = (value ushr 8).toByte()
        data[offset + 2] = (value ushr 16).toByte()
        data[offset + 3] = (value ushr 24).toByte()
        data[offset + 4] = (value ushr 32).toByte()
        data[offset + 5] = (value ushr 40).toByte()
        data[offset + 6] = (value ushr 48).toByte()
        data[offset + 7] = (value ushr 56).toByte()
    }

    private fun readInt(data: ByteArray, offset: Int): Int {
        // Masks each byte with 0xFF to undo sign extension; bytes 10 00 00 00 read as 16.
        return (data[offset].toInt() and 0xFF) or
            ((data[offset + 1].toInt() and 0xFF) shl 8) or
            ((data[offset + 2].toInt() and 0xFF) shl 16) or
            ((data[offset + 3].toInt() and 0xFF) shl 24)
    }
}
