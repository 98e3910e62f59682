package com.brinerix.smb.api

/**
 * The size of each READ and WRITE request that [SmbShare.readFile] and [SmbShare.writeFile] send.
 */
sealed class TransferChunkSize {
    /** 64 KiB, one credit per request. */
    object Default : TransferChunkSize()

    /** The server's maximum read or write size from the negotiate response. */
    object ServerMax : TransferChunkSize()

    /** A fixed size in bytes; it must not exceed the server's maximum. */
    data class Custom(val bytes: Long) : TransferChunkSize()
}
