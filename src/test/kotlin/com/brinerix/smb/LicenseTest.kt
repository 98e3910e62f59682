/*
 * Checks the licence gate of SmbClient.connect against the test Samba server, and the parsing of
 * licence text by SmbLicense. The connect helper wraps SmbClient.connect in runBlocking so that
 * each case can be asserted from a plain test method.
 */
package com.brinerix.smb

import com.brinerix.smb.api.NtlmCredentials
import com.brinerix.smb.api.SmbClient
import com.brinerix.smb.api.SmbConfig
import com.brinerix.smb.api.SmbLicense
import com.brinerix.smb.error.SmbLicenseException
import java.io.File
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking

class LicenseTest {
    private val credentials = NtlmCredentials(SambaServer.USER, SambaServer.PASSWORD)
    private val zeroSignature = Base64.getEncoder().encodeToString(ByteArray(64))

    private fun connect(license: SmbLicense?) = runBlocking {
        SmbClient.connect(SambaServer.HOST, credentials, SambaServer.port, SmbConfig(license = license))
    }

    @Test
    fun `connect refuses a missing, foreign, expired or unsigned licence`() {
        val missing = assertFailsWith<SmbLicenseException> { connect(null) }
        assertEquals("License required", missing.message)
        // These two carry the same signature as the licence below, which fails with
        // IllegalArgumentException, so they throw SmbLicenseException only if product and expiry
        // are checked before the signature.
        assertFailsWith<SmbLicenseException> { connect(SmbLicense("other-product", "Acme", "2999-12-31", zeroSignature)) }
        assertFailsWith<SmbLicenseException> { connect(SmbLicense("smb-kotlin", "Acme", "2020-01-01", zeroSignature)) }
        // The embedded key is all zeros; BouncyCastle rejects it, so no signature can pass.
        assertFailsWith<IllegalArgumentException> { connect(SmbLicense("smb-kotlin", "Acme", "2999-12-31", zeroSignature)) }
    }

    @Test
    fun `licence text is parsed from a string, a file and a stream alike`() {
        // trimIndent strips the shared indentation, so the BEGIN and END lines start at the first
        // column, as in a licence file.
        val text = """
            -----BEGIN CTS LICENSE-----
            Product: smb-kotlin
            Licensee: Acme
            Expires: 2999-12-31
            Signature: $zeroSignature
            -----END CTS LICENSE-----
        """.trimIndent()
        val parsed = SmbLicense.fromString(text)
        assertEquals(SmbLicense("smb-kotlin", "Acme", "2999-12-31", zeroSignature), parsed)
        val file = File.createTempFile("licence", ".txt").apply { writeText(text); deleteOnExit() }
        assertEquals(parsed, SmbLicense.fromFile(file))
        assertEquals(parsed, SmbLicense.fromStream(text.byteInputStream()))
        // Text without the BEGIN and END lines is rejected as malformed instead of being parsed
        // with gaps, and so is text with the Licensee field removed.
        assertFailsWith<IllegalArgumentException> { SmbLicense.fromString("Product: smb-kotlin") }
        assertFailsWith<IllegalArgumentException> { SmbLicense.fromString(text.replace("Licensee: Acme", "")) }
    }
}
