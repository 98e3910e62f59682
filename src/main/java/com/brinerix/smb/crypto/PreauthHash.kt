/*
 * Keeps a running SHA-512 chain starting from a 64-byte zeroed array; each update hashes the
 * previous value followed by the new message, and getHash returns a copy.
 */
package com.brinerix.smb.crypto

import java.security.MessageDigest

class PreauthHash {

    private var hash = ByteArray(64)

    fun update(data: ByteArray) {
        // PreauthHash_new = SHA512(PreauthHash_old || message)
        val sha512 = MessageDigest.getInstance("SHA-512")
        sha512.update(hash)
        sha512.update(data)
        hash = sha512.digest()
    }

    fun getHash(): ByteArray = hash.copyOf()
}
