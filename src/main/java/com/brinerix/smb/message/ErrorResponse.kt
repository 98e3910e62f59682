/*
 * Wraps an unparsed error response body with its command, giving byte-content equality and
 * hashing.
 */
package com.brinerix.smb.message

data class ErrorResponse(val rawBody: ByteArray, override val command: Smb2Command) : Smb2Response {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ErrorResponse) return false
        // Only body bytes are compared; command is ignored.
        return rawBody.contentEquals(other.rawBody)
    }

    override fun hashCode(): Int = rawBody.contentHashCode()

    override fun toString(): String {

        return "Smb2ErrorResponse(rawBody=${rawBody.contentToString()})"

    }
}
