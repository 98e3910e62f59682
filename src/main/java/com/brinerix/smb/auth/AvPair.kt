/*
 * Holds one AV_PAIR; equals and hashCode compare the value bytes by content rather than by array
 * identity.
 */
package com.brinerix.smb.auth

data class AvPair(
    val id: AvId,
    val value: ByteArray,
) {
    override fun equals(other: Any?): Boolean =
        other is AvPair && id == other.id && value.contentEquals(other.value)

    override fun hashCode(): Int = id.hashCode() * 31 + value.contentHashCode()
}
