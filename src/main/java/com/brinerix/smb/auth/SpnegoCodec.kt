/*
 * Wraps NTLM messages in DER-encoded SPNEGO tokens for the client's two sends and unwraps the
 * server's reply. tlv builds each tag-length-value from the inside out. extractMechToken walks the
 * reply with readHeader and readLength, which check every tag and length against the bytes left.
 */
package com.brinerix.smb.auth

import com.brinerix.smb.error.SmbProtocolException
import okio.Buffer

/** Carries NTLM messages inside SPNEGO tokens (RFC 4178), DER-encoded. */
object SpnegoCodec {
    private val spnegoOid = byteArrayOf(0x2B, 0x06, 0x01, 0x05, 0x05, 0x02) // 1.3.6.1.5.5.2
    private val ntlmsspOid =
        byteArrayOf(0x2B, 0x06, 0x01, 0x04, 0x01, 0x82.toByte(), 0x37, 0x02, 0x02, 0x0A) // 1.3.6.1.4.1.311.2.2.10

    /** The client's first token: a NegTokenInit offering NTLMSSP, with the NEGOTIATE_MESSAGE as mechToken. */
    fun wrapNegotiate(negotiateMessage: ByteArray): ByteArray {
        val mechTypes = tlv(0xA0, tlv(0x30, tlv(0x06, ntlmsspOid)))
        val mechToken = tlv(0xA2, tlv(0x04, negotiateMessage))
        return tlv(0x60, tlv(0x06, spnegoOid) + tlv(0xA0, tlv(0x30, mechTypes + mechToken)))
    }

    /** The client's second token: a NegTokenResp with the AUTHENTICATE_MESSAGE as responseToken. */
    fun wrapAuthenticate(authenticateMessage: ByteArray): ByteArray =
        tlv(0xA1, tlv(0x30, tlv(0xA2, tlv(0x04, authenticateMessage))))

    /** Returns the responseToken [2] of the server's NegTokenResp: the CHALLENGE_MESSAGE. */
    fun extractMechToken(negTokenResp: ByteArray): ByteArray {
        val b = Buffer().write(negTokenResp)
        readHeader(b, 0xA1)
        readHeader(b, 0x30)
        // The NegTokenResp fields are walked in order, and any field other than [2], such as
        // negState [0] or supportedMech [1], is skipped by its length.
        while (!b.exhausted()) {
            val tag = b.readByte().toInt() and 0xFF
            val length = readLength(b)
            if (tag == 0xA2) {
                return b.readByteArray(readHeader(b, 0x04))
            }
            b.skip(length)
        }
        throw SmbProtocolException("SPNEGO NegTokenResp carries no responseToken")
    }

    private fun readHeader(b: Buffer, expectedTag: Int): Long {
        val tag = if (b.exhausted()) -1 else b.readByte().toInt() and 0xFF
        if (tag != expectedTag) {
            throw SmbProtocolException("Unexpected SPNEGO tag 0x${tag.toString(16)}, expected 0x${expectedTag.toString(16)}")
        }
        return readLength(b)
    }

    private fun readLength(b: Buffer): Long {
        // DER short form: a byte below 0x80 is the length itself; otherwise its low bits count the
        // big-endian length bytes that follow, so 0x82 0x01 0x2C gives 0x012C = 300.
        var length = if (b.exhausted()) 0L else b.readByte().toLong() and 0xFF
        if (length >= 0x80) {
            val count = length - 0x80
            length = 0L
            repeat(count.toInt()) { length = (length shl 8) or (b.readByte().toLong() and 0xFF) }
        }
        // A length is checked against the bytes left in the buffer, so a bad length fails here
        // rather than in a later read or skip.
        if (length > b.size) throw SmbProtocolException("SPNEGO token truncated")
        return length
    }

    private fun tlv(tag: Int, content: ByteArray): ByteArray {
        val out = Buffer().writeByte(tag)
        when {
            // This mirrors readLength: 100 bytes encode as 0x64, 200 as 0x81 0xC8, and 300 as 0x82
            // 0x01 0x2C, because Okio's writeShort writes big-endian.
            content.size < 0x80 -> out.writeByte(content.size)
            content.size < 0x100 -> out.writeByte(0x81).writeByte(content.size)
            else -> out.writeByte(0x82).writeShort(content.size)
        }
        return out.write(content).readByteArray()
    }
}
