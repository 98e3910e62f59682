package com.brinerix.smb.transport

import java.io.Closeable

import okio.Buffer

/**
 * Abstraction for SMB transport layer.
 *
 * Operates on complete SMB messages; framing is added and stripped by the implementation.
 *
 * Implementations:
 * - [DirectTcpTransport] — SMB Direct TCP on port 445
 */
interface Transport : Closeable {
    /** Connect to the given host on the given port. */
    suspend fun connect(host: String, port: Int = 445)

    /** Send a complete SMB message (no framing — transport adds framing). */
    suspend fun send(buffer: Buffer)

    /** Receive a complete SMB message (transport strips framing). */
    suspend fun receive(): Buffer

    override fun close()
}
