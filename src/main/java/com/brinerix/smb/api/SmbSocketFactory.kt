package com.brinerix.smb.api

import java.net.Socket

/**
 * Supplies the unconnected sockets that [SmbClient.connect] uses instead of its own transport,
 * for example a socket that goes through a proxy.
 */
fun interface SmbSocketFactory {
    /** Returns a new, unconnected socket. */
    fun createSocket(): Socket
}
