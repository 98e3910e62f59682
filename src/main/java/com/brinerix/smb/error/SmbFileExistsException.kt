package com.brinerix.smb.error

/**
 * 동일 이름의 객체가 이미 있는 경우 ([NtStatus.OBJECT_NAME_COLLISION]).
 */
class SmbFileExistsException(message: String, cause: Throwable? = null) : SmbException(message, cause)
