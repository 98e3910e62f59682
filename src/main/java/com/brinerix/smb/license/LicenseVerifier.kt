/*
 * Checks an SmbLicense in a fixed order (presence, product name, expiry date, signature encoding,
 * then an Ed25519 signature over a pipe-joined payload) and throws SmbLicenseException at the
 * first failure. It returns normally only when every check passes or when Config.ENABLED is false.
 */
package com.brinerix.smb.license

import com.brinerix.smb.api.SmbLicense
import com.brinerix.smb.error.SmbLicenseException
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import java.time.LocalDate
import java.util.Base64

object LicenseVerifier {

    private const val PRODUCT_NAME = "smb-kotlin"

    // Ed25519 public key (32 bytes)
    private val PUBLIC_KEY = byteArrayOf(
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
    )

    fun verify(license: SmbLicense?) {
        if (!Config.ENABLED) return
        if (license == null) {
            throw SmbLicenseException("License required")
        }

        val product = license.product
        if (product != PRODUCT_NAME) {
            throw SmbLicenseException("License is for product '$product', expected '$PRODUCT_NAME'")
        }

        try {
            // LocalDate.parse expects ISO yyyy-MM-dd; isAfter is strict, so the license is still
            // accepted on its expiry day itself.
            val expiry = LocalDate.parse(license.expires)
            if (LocalDate.now().isAfter(expiry)) {
                throw SmbLicenseException("License expired on ${license.expires}")
            }
        } catch (e: SmbLicenseException) {
            throw e
        } catch (e: Exception) {
            throw SmbLicenseException("Invalid expiration date: ${license.expires}", e)
        }

        val sig: ByteArray
        try {
            sig = Base64.getDecoder().decode(license.signature)
        } catch (e: Exception) {
            throw SmbLicenseException("Invalid license signature encoding", e)
        }

        // The signed text is product, licensee and expires joined by '|' in this order; changing
        // any field or the separator breaks verification.
        val payload = "$product|${license.licensee}|${license.expires}".toByteArray(Charsets.UTF_8)

        // Reads the 32-byte key starting at offset 0.
        val publicKeyParams = Ed25519PublicKeyParameters(PUBLIC_KEY, 0)
        val verifier = Ed25519Signer()
        verifier.init(false, publicKeyParams)
        verifier.update(payload, 0, payload.size)

        if (!verifier.verifySignature(sig)) {
            throw SmbLicenseException("Invalid license")
        }
    }

    /**
     * Returns a copy so callers cannot change the stored key.
     */
    fun getPublicKey(): ByteArray = PUBLIC_KEY.copyOf()
}
