package com.brinerix.smb.api

import java.io.BufferedReader
import java.io.File
import java.io.InputStream
import java.io.InputStreamReader

/**
 * A license for the SMB library.
 *
 * ## Format
 *
 * A license is a text block with four fields between BEGIN/END marker lines:
 *
 * ```
 * -----BEGIN CTS LICENSE-----
 * Product: ...
 * Licensee: ...
 * Expires: ...
 * Signature: ...
 * -----END CTS LICENSE-----
 * ```
 *
 * @property product The product identifier.
 * @property licensee The name of the licensee.
 * @property expires The expiry date as written in the license.
 * @property signature The license signature.
 */
data class SmbLicense(
    val product: String,
    val licensee: String,
    val expires: String,
    val signature: String,
) {
    companion object {
        private const val BEGIN_MARKER = "-----BEGIN CTS LICENSE-----"
        private const val END_MARKER = "-----END CTS LICENSE-----"

        /**
         * Parses a license from a file.
         *
         * Extracts the `Product`, `Licensee`, `Expires`, and `Signature` fields
         * from between the BEGIN/END markers.
         *
         * @param file The license file to read.
         * @return A parsed [SmbLicense] instance.
         * @throws IllegalArgumentException if required fields are missing or the
         *   file does not contain the expected markers.
         */
        fun fromFile(file: File): SmbLicense = fromString(file.readText())

        /**
         * Parses a license from a raw stream.
         *
         * @param stream An [InputStream] containing the serialized license.
         * @return A parsed [SmbLicense] instance.
         * @throws IllegalArgumentException if required fields are missing or the
         *   stream does not contain the expected markers.
         */
        fun fromStream(stream: InputStream): SmbLicense {
            val text = stream.bufferedReader(Charsets.UTF_8).readText()
            return fromString(text)
        }

        /**
         * Parses a license from its serialized string form.
         *
         * @param text The license content as a string.
         * @return A parsed [SmbLicense] instance.
         * @throws IllegalArgumentException if required fields are missing or the
         *   text does not contain the expected markers.
         */
        fun fromString(text: String): SmbLicense {
            val lines = text.lines().map { it.trim() }
            val beginIndex = lines.indexOf(BEGIN_MARKER)
            val endIndex = lines.indexOf(END_MARKER)
            require(beginIndex >= 0 && endIndex >= 0 && endIndex > beginIndex) {
                "Invalid license format: missing BEGIN/END markers"
            }

            val metadataLines = lines.subList(beginIndex + 1, endIndex)
            var product: String? = null
            var licensee: String? = null
            var expires: String? = null
            var signature: String? = null

            for (line in metadataLines) {
                when {
                    line.startsWith("Product:") -> product = line.removePrefix("Product:").trim()
                    line.startsWith("Licensee:") -> licensee = line.removePrefix("Licensee:").trim()
                    line.startsWith("Expires:") -> expires = line.removePrefix("Expires:").trim()
                    line.startsWith("Signature:") -> signature = line.removePrefix("Signature:").trim()
                }
            }

            requireNotNull(product) { "License missing Product field" }
            requireNotNull(licensee) { "License missing Licensee field" }
            requireNotNull(expires) { "License missing Expires field" }
            requireNotNull(signature) { "License missing Signature field" }

            return SmbLicense(
                product = product,
                licensee = licensee,
                expires = expires,
                signature = signature,
            )
        }
    }
}
