package com.brinerix.smb.api

import java.time.Instant

/**
 * Represents a file or directory entry in an SMB listing.
 */
data class SmbFileEntry(
    val name: String,
    val size: Long,
    val isDirectory: Boolean,
    val isReadOnly: Boolean,
    val isHidden: Boolean,
    val creationTime: Instant,
    val lastModifiedTime: Instant,
    val lastAccessTime: Instant,
)
