package com.brinerix.smb.error

/**
 * 대상 디스크의 공간 부족. [NtStatus.DISK_FULL] 에 대응.
 */
class SmbDiskFullException(message: String, cause: Throwable? = null) : SmbException(message, cause)
