package com.brinerix.smb.error

/**
 * 이 라이브러리에서 던지는 예외의 기본형.
 */
abstract class SmbException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
