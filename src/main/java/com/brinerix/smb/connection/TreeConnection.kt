/*
 * Holds a share's tree connection data together with its owning session, and compares instances
 * only by tree ID, share name, flags and encryption flag.
 */
package com.brinerix.smb.connection

/**
 * Tree connection to a share.
 */
data class TreeConnection(
    val treeId: UInt,
    val shareName: String,
    val shareFlags: UInt,
    val encryptShare: Boolean,
    val session: SmbSession,
) {
    // Equality and hash ignore the session.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TreeConnection) return false
        return treeId == other.treeId && shareName == other.shareName && shareFlags == other.shareFlags &&
            encryptShare == other.encryptShare
    }

    /**
     * Combines the four fields that equals compares, multiplying by 31 at each step, so equal
     * connections always get equal hashes.
     */
    override fun hashCode(): Int =
        31 * (31 * (31 * treeId.hashCode() + shareName.hashCode()) + shareFlags.hashCode()) + encryptShare.hashCode()
}
