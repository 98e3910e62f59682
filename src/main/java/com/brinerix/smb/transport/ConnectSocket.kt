/*
 * Packages a TCP connect as a suspend function object, so callers invoke it like a lambda; the
 * scope argument goes unused.
 */
package com.brinerix.smb.transport

import io.ktor.network.selector.SelectorManager
import io.ktor.network.sockets.Socket
import io.ktor.network.sockets.aSocket
import kotlinx.coroutines.CoroutineScope

/** Opens a TCP connection to [host]:[port] using the given selector. */
internal class ConnectSocket(
    private val selectorManager: SelectorManager,
    private val host: String,
    private val port: Int
) : suspend (CoroutineScope) -> Socket {
    override suspend fun invoke(scope: CoroutineScope): Socket {
        // Each invoke opens a new connection, suspending until it is established.
        return aSocket(selectorManager).tcp().connect(host, port)
    }
}
