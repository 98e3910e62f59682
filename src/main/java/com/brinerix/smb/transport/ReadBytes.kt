/*
 * Packages a fixed-length channel read as a suspend function object; the scope argument goes
 * unused.
 */
package com.brinerix.smb.transport

import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readFully
import kotlinx.coroutines.CoroutineScope

/** Fills [buffer] from index 0 up to [count]. */
internal class ReadBytes(
    private val channel: ByteReadChannel,
    private val buffer: ByteArray,
    private val count: Int
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Suspends until exactly count bytes are copied into the buffer's start; count must not
        // exceed the buffer's size.
        channel.readFully(buffer, 0, count)
    }
}
