/*
 * Validates an NTLM CHALLENGE_MESSAGE and extracts its flags, 8-byte server challenge and, when
 * flagged, the TargetInfo bytes. Fields are read sequentially from a buffer, while TargetInfo is
 * sliced from the original array by its absolute offset.
 */
package com.brinerix.smb.auth

import com.brinerix.smb.error.SmbProtocolException
import okio.Buffer

object ChallengeMessageParser {
    private val signature = byteArrayOf(0x4E, 0x54, 0x4C, 0x4D, 0x53, 0x53, 0x50, 0x00)

    fun parseChallenge(challengeMessageBytes: ByteArray): ChallengeMessageData {
        // 40 bytes covers every fixed read up to Reserved: 8 signature, 4 type, 8
        // TargetNameFields, 4 flags, 8 challenge, 8 reserved.
        if (challengeMessageBytes.size < 40) {
            throw SmbProtocolException("CHALLENGE_MESSAGE too short: ${challengeMessageBytes.size} bytes")
        }

        val b = Buffer()
        b.write(challengeMessageBytes)

        val sig = b.readByteArray(8)
        if (!sig.contentEquals(signature)) {
            throw SmbProtocolException("Invalid NTLMSSP signature in CHALLENGE_MESSAGE")
        }

        val messageType = b.readIntLe()
        if (messageType != 2) {
            throw SmbProtocolException("Expected CHALLENGE_MESSAGE type 2, got $messageType")
        }

        // Skip TargetNameFields (8 bytes)
        b.skip(8)

        val negotiateFlags = b.readIntLe().toUInt()

        // ServerChallenge (8 bytes)
        val serverChallenge = b.readByteArray(8)

        // Skip Reserved (8 bytes)
        b.skip(8)

        // TargetInfoFields: Len(2), MaxLen(2), BufferOffset(4); present when the TARGET_INFO flag is set
        var targetInfoBytes = ByteArray(0)
        if ((negotiateFlags and 0x800000u) != 0u) {
            // The descriptor needs 8 more bytes, so a message with TargetInfo must be at least 48
            // bytes long.
            if (b.size < 8) {
                throw SmbProtocolException("CHALLENGE_MESSAGE too short for TargetInfoFields")
            }
            val tiLen = b.readShortLe().toInt() and 0xFFFF
            b.skip(2) // MaxLen
            val tiOffset = b.readIntLe()
            if (tiLen > 0) {
                // Comparing against size minus length avoids overflowing tiOffset + tiLen; with a
                // 100-byte message and tiLen 30, offsets 0 to 70 pass.
                if (tiOffset < 0 || tiOffset > challengeMessageBytes.size - tiLen) {
                    throw SmbProtocolException("CHALLENGE_MESSAGE TargetInfo offset/length out of bounds")
                }
                targetInfoBytes = challengeMessageBytes.copyOfRange(tiOffset, tiOffset + tiLen)
            }
        }

        return ChallengeMessageData(negotiateFlags, serverChallenge, targetInfoBytes)
    }
}
