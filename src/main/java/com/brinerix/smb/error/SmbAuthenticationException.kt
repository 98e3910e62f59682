package com.brinerix.smb.error

/**
 * 로그인 자격 증명이 틀렸거나 인증이 거절된 경우 ([NtStatus.LOGON_FAILURE]).
 */
class SmbAuthenticationException(message: String, cause: Throwable? = null) : SmbException(message, cause)
