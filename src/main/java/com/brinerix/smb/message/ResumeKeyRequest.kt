package com.brinerix.smb.message

/**
 * SRV_REQUEST_RESUME_KEY
 * 
 * Holds the resume key returned by the server for a COPYCHUNK operation.
 * 
 * Structure (at least 28 bytes):
 * - ResumeKey (24): Opaque token identifying source file
 * - Bytes 24-27: further data (not read)
 * Provided by server, used in subsequent SRV_COPYCHUNK_COPY request
 */
data class ResumeKeyRequest(
    val resumeKey: ByteArray
) {
    init {
        require(resumeKey.size == 24) { "Resume key must be exactly 24 bytes" }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ResumeKeyRequest) return false
        return resumeKey.contentEquals(other.resumeKey)
    }

    override fun hashCode(): Int {
        return resumeKey.contentHashCode()
    }

    override fun toString(): String {
        return "SrvRequestResumeKey(resumeKey=${resumeKey.contentToString()})"
    }

    companion object {
        /**
         * Parse ResumeKeyRequest from raw data.
         * 
         * Data layout (at least 28 bytes):
         * - Bytes 0-23: ResumeKey (24 bytes)
         * - Bytes 24-27: further data (not read)
         * 
         * @param bs Raw data
         * @return ResumeKeyRequest with 24-byte resume key
         * @throws IllegalArgumentException if data is too short
         */
        fun parse(bs: ByteArray): ResumeKeyRequest {
            require(bs.size >= 28) { "SrvRequestResumeKey data too short: ${bs.size} bytes (need at least 28)" }
            
            val resumeKey = bs.copyOfRange(0, 24)  // Bytes 0-23
            
            return ResumeKeyRequest(resumeKey)
        }
    }
}
