package com.brinerix.smb.error

/**
 * 요청한 동작에 권한이 없는 경우 ([NtStatus.ACCESS_DENIED]).
 */
class SmbAccessDeniedException(message: String, cause: Throwable? = null) : SmbException(message, cause)
