/*
 * Holds one directory record's timestamps, sizes, attributes and both names, as filled in by
 * parseDirectoryInformation.
 */
package com.brinerix.smb.message

data class FileBothDirectoryInformation(
    val fileIndex: UInt,
    val creationTime: Long,
    val lastAccessTime: Long,
    val lastWriteTime: Long,
    val changeTime: Long,
    val endOfFile: Long,
    val allocationSize: Long,
    val fileAttributes: UInt,
    val eaSize: UInt,
    val shortName: String,
    val fileName: String
)
