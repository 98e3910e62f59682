/*
 * Turns an NT status code into a matching SmbException subtype whose message joins an optional
 * context with the status name or its hex code.
 */
package com.brinerix.smb.error

/**
 * NT status 값을 [SmbException] 계열로 매핑한다.
 */
object ErrorMapper {

    fun mapStatus(status: UInt, context: String = ""): SmbException {
        val message = buildMessage(status, context)
        // Statuses without their own case fall to SmbProtocolException, the only subtype here
        // given the raw status.
        return when (status) {
            NtStatus.ACCESS_DENIED -> SmbAccessDeniedException(message)
            NtStatus.OBJECT_NAME_NOT_FOUND, NtStatus.OBJECT_PATH_NOT_FOUND -> SmbFileNotFoundException(message)
            NtStatus.OBJECT_NAME_COLLISION -> SmbFileExistsException(message)
            NtStatus.DIRECTORY_NOT_EMPTY -> SmbDirectoryNotEmptyException(message)
            NtStatus.LOGON_FAILURE -> SmbAuthenticationException(message)
            NtStatus.BAD_NETWORK_NAME -> SmbShareNotFoundException(message)
            NtStatus.DISK_FULL -> SmbDiskFullException(message)
            else -> SmbProtocolException(message, status)
        }
    }

    private fun buildMessage(status: UInt, context: String): String {
        // Unnamed statuses print as eight-digit lowercase hex, so 0x1F becomes "0x0000001f".
        val code = NtStatus.nameOf(status) ?: "0x${status.toString(16).padStart(8, '0')}"
        return if (context.isNotEmpty()) "$context: $code" else code
    }
}
