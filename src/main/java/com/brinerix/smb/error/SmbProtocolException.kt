package com.brinerix.smb.error

/**
 * 다른 예외로 매핑되지 않은 그외 모든 NT status 코드용 일반 SMB 프로토콜 에러.
 * 원문 status 가 [statusCode]에 보관된다.
 */
class SmbProtocolException(
    message: String,
    val statusCode: UInt = 0u,
    cause: Throwable? = null
) : SmbException(message, cause)
