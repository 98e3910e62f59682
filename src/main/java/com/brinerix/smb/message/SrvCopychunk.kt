package com.brinerix.smb.message

/**
 * A single copy chunk describing a region to copy from source to target.
 */
data class SrvCopychunk(
    val sourceOffset: Long,
    val targetOffset: Long,
    val length: UInt
)
