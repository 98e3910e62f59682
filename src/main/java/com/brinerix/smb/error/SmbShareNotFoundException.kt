package com.brinerix.smb.error

/**
 * 요청한 share 가 서버에 없는 경우 ([NtStatus.BAD_NETWORK_NAME]).
 */
class SmbShareNotFoundException(message: String, cause: Throwable? = null) : SmbException(message, cause)
