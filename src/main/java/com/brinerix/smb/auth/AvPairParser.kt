/*
 * Parses an NTLM TargetInfo block into AV_PAIRs and reads fields out of the result. parse walks
 * 4-byte headers (little-endian id, then length) each followed by its value, and findPair and
 * readTimestamp search the parsed list.
 */
package com.brinerix.smb.auth

import com.brinerix.smb.error.SmbProtocolException
import okio.Buffer

object AvPairParser {
    fun parse(targetInfoBytes: ByteArray): List<AvPair> {
        val result = mutableListOf<AvPair>()
        val b = Buffer()
        b.write(targetInfoBytes)

        while (!b.exhausted()) {
            if (b.size < 4) {
                throw SmbProtocolException("Malformed TargetInfo: insufficient data for AV_PAIR header")
            }
            val avIdRaw = b.readShortLe()
            // Masking makes the length unsigned, so 0x8000 reads as 32768 instead of a negative
            // number.
            val avLen = b.readShortLe().toInt() and 0xFFFF
            val avId = AvId.fromValue(avIdRaw)

            if (avId == null) {
                // Unknown AV_ID: skip
                if (b.size < avLen) {
                    throw SmbProtocolException("Malformed TargetInfo: AV_PAIR value truncated")
                }
                b.skip(avLen.toLong())
                continue
            }

            // MsvAvEOL ends parsing even if bytes remain, and its empty pair is kept as the list's
            // last element.
            if (avId == AvId.MsvAvEOL) {
                result.add(AvPair(AvId.MsvAvEOL, ByteArray(0)))
                break
            }

            if (b.size < avLen) {
                throw SmbProtocolException("Malformed TargetInfo: AV_PAIR value truncated for ${avId.name}")
            }
            val value = b.readByteArray(avLen.toLong())
            result.add(AvPair(avId, value))
        }

        // Empty input or a block ending without MsvAvEOL both throw, so a successful result always
        // ends with MsvAvEOL.
        if (result.isEmpty() || result.last().id != AvId.MsvAvEOL) {
            throw SmbProtocolException("Malformed TargetInfo: missing MsvAvEOL terminator")
        }

        return result
    }

    fun findPair(pairs: List<AvPair>, id: AvId): AvPair? = pairs.find { it.id == id }

    /**
     * Returns null when the pair is absent or not exactly 8 bytes; otherwise decodes it as a
     * little-endian signed Long.
     */
    fun readTimestamp(pairs: List<AvPair>): Long? {
        val pair = findPair(pairs, AvId.MsvAvTimestamp) ?: return null
        if (pair.value.size != 8) return null
        val b = Buffer()
        b.write(pair.value)
        return b.readLongLe()
    }
}
