package com.brinerix.smb.error

/**
 * 서버와의 연결이 끊어진 경우.
 */
class SmbConnectionLostException(message: String, cause: Throwable? = null) : SmbConnectionException(message, cause)
