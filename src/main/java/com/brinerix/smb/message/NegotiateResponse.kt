/*
 * Models the server's SMB2 NEGOTIATE reply and decodes it from a buffer positioned at the first
 * byte after the SMB2 header. Parse reads the fixed fields in wire order, skips forward to the
 * security buffer, and, only for an SMB 3.1.1 reply that lists contexts, skips on to the negotiate
 * contexts to pick out the chosen hash algorithm and cipher. Offsets carried in the reply count
 * from the start of the header, so each is reduced by `offset` to get a position within the body.
 * Equality and hashing treat securityBuffer by content.
 */
package com.brinerix.smb.message

import java.util.UUID
import okio.Buffer

/**
 * SMB2 NEGOTIATE response
 */
data class NegotiateResponse(
    val securityMode: UShort,
    val dialectRevision: UShort,
    val serverGuid: UUID,
    val capabilities: UInt,
    val maxTransactSize: UInt,
    val maxReadSize: UInt,
    val maxWriteSize: UInt,
    val systemTime: Long,
    val serverStartTime: Long,
    val securityBuffer: ByteArray,
    /** The negotiate context count for SMB 3.1.1 */
    val negotiateContextCount: UShort,
    /** Selected preauth hash algorithm (from negotiate contexts) */
    val preauthHashAlgorithm: UShort?,
    /** Selected cipher (from negotiate contexts) */
    val selectedCipherId: UShort?,
) : Smb2Response {
    override val command = Smb2Command.NEGOTIATE

    /**
     * Written by hand because a data class compares ByteArray fields by reference; here two
     * replies with the same security bytes compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is NegotiateResponse) return false
        return securityMode == other.securityMode &&
            dialectRevision == other.dialectRevision &&
            serverGuid == other.serverGuid &&
            capabilities == other.capabilities &&
            maxTransactSize == other.maxTransactSize &&
            maxReadSize == other.maxReadSize &&
            maxWriteSize == other.maxWriteSize &&
            systemTime == other.systemTime &&
            serverStartTime == other.serverStartTime &&
            securityBuffer.contentEquals(other.securityBuffer) &&
            negotiateContextCount == other.negotiateContextCount &&
            preauthHashAlgorithm == other.preauthHashAlgorithm &&
            selectedCipherId == other.selectedCipherId
    }

    /**
     * Follows equals field for field, using a content hash for the array and 0 for a null field,
     * so equal objects always share a hash.
     */
    override fun hashCode(): Int {
        var result = securityMode.hashCode()
        result = 31 * result + dialectRevision.hashCode()
        result = 31 * result + serverGuid.hashCode()
        result = 31 * result + capabilities.hashCode()
        result = 31 * result + maxTransactSize.hashCode()
        result = 31 * result + maxReadSize.hashCode()
        result = 31 * result + maxWriteSize.hashCode()
        result = 31 * result + systemTime.hashCode()
        result = 31 * result + serverStartTime.hashCode()
        result = 31 * result + securityBuffer.contentHashCode()
        result = 31 * result + negotiateContextCount.hashCode()
        result = 31 * result + (preauthHashAlgorithm?.hashCode() ?: 0)
        result = 31 * result + (selectedCipherId?.hashCode() ?: 0)
        return result
    }

    companion object Parser {
        /**
         * The buffer is consumed as it is read, and `offset` is the number of message bytes before
         * the body, the base that the reply's offsets are measured from. Parsing stops after the
         * last context read, so any bytes after it stay in the buffer.
         */
        fun parse(buffer: Buffer, offset: Int = 64): NegotiateResponse {
            val structureSize = buffer.readShortLe().toUShort()
            // A mismatch throws IllegalArgumentException before any other field is read.
            require(structureSize == 65.toUShort()) {
                "Invalid NegotiateResponse structure size: $structureSize (expected 65)"
            }

            val securityMode = buffer.readShortLe().toUShort()
            val dialectRevision = buffer.readShortLe().toUShort()
            val negotiateContextCount = buffer.readShortLe().toUShort()
            val serverGuid = readGuid(buffer)
            val capabilities = buffer.readIntLe().toUInt()
            val maxTransactSize = buffer.readIntLe().toUInt()
            val maxReadSize = buffer.readIntLe().toUInt()
            val maxWriteSize = buffer.readIntLe().toUInt()
            val systemTime = buffer.readLongLe()
            val serverStartTime = buffer.readLongLe()
            // Masked to 0..65535 because readShortLe returns a signed Short; an offset or length
            // of 0x8000 or more would otherwise turn negative.
            val securityBufferOffset = buffer.readShortLe().toInt() and 0xFFFF
            val securityBufferLength = buffer.readShortLe().toInt() and 0xFFFF
            val negotiateContextOffset = buffer.readIntLe()

            // Skip to security buffer
            val securityOffset = securityBufferOffset - offset
            // The fixed fields above take 64 body bytes, so that much is subtracted; e.g.
            // securityBufferOffset 136 with offset 64 gives securityOffset 72 and skips 8 bytes,
            // while zero or less skips nothing.
            val skipBeforeSecurity = securityOffset - 64
            if (skipBeforeSecurity > 0) {
                buffer.skip(skipBeforeSecurity.toLong())
            }

            // A zero length reads nothing and yields an empty array.
            val securityBuffer = if (securityBufferLength > 0) {
                buffer.readByteArray(securityBufferLength.toLong())
            } else {
                ByteArray(0)
            }

            // These stay null unless the reply carries the matching context.
            var preauthHashAlgorithm: UShort? = null
            var selectedCipherId: UShort? = null

            // Parse negotiate contexts if present (for SMB 3.1.1)
            if (dialectRevision == DialectRevision.SMB3_1_1.toUShort() && negotiateContextCount > 0u) {
                // The read position is taken to be securityOffset plus the security length; e.g.
                // security at 128 with 74 bytes and contexts at 208 gives 144 minus 138, so 6
                // padding bytes are skipped.
                val contextStart = negotiateContextOffset - offset
                val skipToContext = contextStart - (securityOffset + securityBufferLength)
                if (skipToContext > 0) {
                    buffer.skip(skipToContext.toLong())
                }

                for (i in 0 until negotiateContextCount.toInt()) {
                    // Each context opens with an 8-byte header: type, data length and 4 reserved
                    // bytes.
                    val contextType = buffer.readShortLe().toInt()
                    val dataLength = buffer.readShortLe().toInt() and 0xFFFF
                    buffer.readIntLe() // Reserved
                    // The whole context data is consumed; fields are read from a copy
                    val contextData = Buffer().write(buffer.readByteArray(dataLength.toLong()))

                    // Any other type is ignored; its data has already been consumed, so the loop
                    // stays in step.
                    when (contextType) {
                        // Only the first listed hash algorithm is kept; the count and salt length
                        // are read past.
                        1 -> { // SMB2_PREAUTH_INTEGRITY_CAPABILITIES
                            contextData.readShortLe() // HashAlgorithmCount
                            contextData.readShortLe() // SaltLength
                            preauthHashAlgorithm = contextData.readShortLe().toUShort()
                        }
                        2 -> { // SMB2_ENCRYPTION_CAPABILITIES
                            // Only the first listed cipher is kept.
                            contextData.readShortLe() // CipherCount
                            selectedCipherId = contextData.readShortLe().toUShort()
                        }
                    }

                    // Align to 8 bytes
                    val contextLength = 8 + dataLength
                    // Padding is skipped only between contexts, never after the last; e.g. a
                    // 38-byte context body gives length 46 and 2 bytes of padding.
                    if (i < negotiateContextCount.toInt() - 1) {
                        val padding = (8 - (contextLength % 8)) % 8
                        if (padding > 0) {
                            buffer.skip(padding.toLong())
                        }
                    }
                }
            }

            return NegotiateResponse(
                securityMode = securityMode,
                dialectRevision = dialectRevision,
                serverGuid = serverGuid,
                capabilities = capabilities,
                maxTransactSize = maxTransactSize,
                maxReadSize = maxReadSize,
                maxWriteSize = maxWriteSize,
                systemTime = systemTime,
                serverStartTime = serverStartTime,
                securityBuffer = securityBuffer,
                negotiateContextCount = negotiateContextCount,
                preauthHashAlgorithm = preauthHashAlgorithm,
                selectedCipherId = selectedCipherId,
            )
        }
    }
}
