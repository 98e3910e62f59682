package com.brinerix.smb.error

/**
 * 서버와 SMB 세션을 설정하지 못한 경우.
 */
open class SmbConnectionException(message: String, cause: Throwable? = null) : SmbException(message, cause)
