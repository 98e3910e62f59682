package com.brinerix.smb.error

/**
 * 디렉토리 삭제가 비어 있지 않아 거부된 경우 ([NtStatus.DIRECTORY_NOT_EMPTY]).
 */
class SmbDirectoryNotEmptyException(message: String, cause: Throwable? = null) : SmbException(message, cause)
