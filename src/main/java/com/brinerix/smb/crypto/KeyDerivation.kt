/*
 * Derives a key with one HMAC-SHA256 pass over a counter-mode input (counter fixed at 1, ASCII
 * label, separator, context, output length in bits), then truncates the 32-byte MAC.
 */
package com.brinerix.smb.crypto

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object KeyDerivation {

    fun deriveKey(key: ByteArray, label: String, context: ByteArray, bits: Int = 128): ByteArray {
        val labelBytes = label.toByteArray(Charsets.US_ASCII)

        // Build the HMAC input directly:
        // [i=1 (4 bytes BE)] [label] [0x00 0x00] [context] [L (4 bytes BE)]
        val bitsBytes = ByteArray(4)
        // Writes bits big-endian as the L field; the default 128 becomes 00 00 00 80.
        bitsBytes[0] = (bits ushr 24).toByte()
        bitsBytes[1] = (bits ushr 16).toByte()
        bitsBytes[2] = (bits ushr 8).toByte()
        bitsBytes[3] = bits.toByte()

        val i = byteArrayOf(0, 0, 0, 1)

        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key, "HmacSHA256"))
        mac.update(i)
        mac.update(labelBytes)
        mac.update(0x00.toByte())
        mac.update(0x00.toByte())
        mac.update(context)
        mac.update(bitsBytes)

        // copyOf keeps the first bits / 8 bytes of the digest, so 128 yields 16 bytes.
        return mac.doFinal().copyOf(bits / 8)
    }
}
