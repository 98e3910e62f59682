package com.brinerix.smb.transport

import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readFully
import kotlinx.coroutines.CoroutineScope

/** Reads the 4-byte header into the start of [buffer]. */
internal class ReadHeader(
    private val channel: ByteReadChannel,
    private val buffer: ByteArray
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        channel.readFully(buffer, 0, 4)
    }
}
