package com.brinerix.smb.error

/**
 * 라이선스 검증에 실패한 경우.
 */
class SmbLicenseException(message: String, cause: Throwable? = null) : SmbException(message, cause)
