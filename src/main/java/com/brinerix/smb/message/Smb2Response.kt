/*
 * Sealed type for SMB2 responses, each carrying the command it answers.
 */
package com.brinerix.smb.message

sealed interface Smb2Response {

    val command: Smb2Command

}
