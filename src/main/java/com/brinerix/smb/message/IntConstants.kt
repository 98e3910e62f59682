/*
 * Holds named control codes for IoctlRequest.ctlCode.
 */
package com.brinerix.smb.message

object IntConstants {
    const val FSCTL_SRV_COPYCHUNK = 0x001440F2
    const val FSCTL_SRV_REQUEST_RESUME_KEY = 0x00140078
    const val FSCTL_SRV_COPYCHUNK_WRITE = 0x001480F2
}
