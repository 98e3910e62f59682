package com.brinerix.smb.api

import com.brinerix.smb.message.FileBothDirectoryInformation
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

/**
 * Converts a [FileBothDirectoryInformation] entry to [SmbFileEntry].
 *
 * Directory, read-only and hidden flags come from the file attribute bits.
 */
fun FileBothDirectoryInformation.toSmbFileEntry(): SmbFileEntry {
    /**
     * Size is the end-of-file value, the logical byte length rather than disk space. Masks 0x10,
     * 0x01 and 0x02 are the standard directory, read-only and hidden attribute bits; other bits
     * are ignored.
     */
    return SmbFileEntry(
        name = fileName,
        size = endOfFile,
        isDirectory = (fileAttributes and 0x10u) != 0u,
        isReadOnly = (fileAttributes and 0x01u) != 0u,
        isHidden = (fileAttributes and 0x02u) != 0u,
        creationTime = fileTimeToInstant(creationTime),
        lastModifiedTime = fileTimeToInstant(lastWriteTime),
        lastAccessTime = fileTimeToInstant(lastAccessTime),
    )
}
