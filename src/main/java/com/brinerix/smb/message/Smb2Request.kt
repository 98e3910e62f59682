/*
 * Sealed contract for outgoing SMB2 messages that serialize themselves into an okio Buffer.
 */
package com.brinerix.smb.message

import okio.Buffer

sealed interface Smb2Request {

    val command: Smb2Command

    fun writeTo(buffer: Buffer)

}
