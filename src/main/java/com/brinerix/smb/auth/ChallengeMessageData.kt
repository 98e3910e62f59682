/*
 * Carries the fields taken from a CHALLENGE_MESSAGE. equals and hashCode compare the two arrays by
 * content, and the hash folds the three field hashes together with multiplier 31.
 */
package com.brinerix.smb.auth

data class ChallengeMessageData(
    val negotiateFlags: UInt,
    val serverChallenge: ByteArray,
    val targetInfoBytes: ByteArray,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        return other is ChallengeMessageData &&
            negotiateFlags == other.negotiateFlags &&
            serverChallenge.contentEquals(other.serverChallenge) &&
            targetInfoBytes.contentEquals(other.targetInfoBytes)
    }

    override fun hashCode(): Int =
        31 * (31 * negotiateFlags.hashCode() + serverChallenge.contentHashCode()) + targetInfoBytes.contentHashCode()
}
