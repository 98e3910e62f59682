package com.brinerix.smb.error

/**
 * 대상 객체가 없음을 의미한다. [NtStatus.OBJECT_NAME_NOT_FOUND] /
 * [NtStatus.OBJECT_PATH_NOT_FOUND] 에 대응한다.
 */
class SmbFileNotFoundException(message: String, cause: Throwable? = null) : SmbException(message, cause)
