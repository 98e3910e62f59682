package com.brinerix.smb.api

import com.brinerix.smb.message.FileId
import com.brinerix.smb.message.WriteRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okio.Buffer
import okio.Pipe
import okio.Sink

/**
 * Writes the open file [fileId] of [share] through [pipe] for [SmbShare.writeFile].
 *
 * [block] writes into the pipe's sink; the pipe's source is read in pieces of at most [chunkSize]
 * bytes, and no more than the session's credits pay for, each sent as a WRITE request at the next
 * offset, until the source is exhausted. The pipe blocks its thread, so the requests run on
 * [Dispatchers.IO].
 */
internal class WritePump(
    private val block: suspend (Sink) -> Unit,
    private val pipe: Pipe,
    private val chunkSize: Long,
    private val fileId: FileId,
    private val share: SmbShare,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        scope.launch(Dispatchers.IO) {
            pipe.source.use { source ->
                val chunk = Buffer()
                var offset = 0L
                var exhausted = false
                while (!exhausted) {
                    val limit = minOf(chunkSize, share.session.creditedPayloadSize)
                    while (!exhausted && chunk.size < limit) {
                        exhausted = source.read(chunk, limit - chunk.size) == -1L
                    }
                    if (chunk.size == 0L) break
                    val data = chunk.readByteArray()
                    val request = WriteRequest(offset = offset, fileId = fileId, data = data)
                    share.session.sendRequest(share.treeId, request, creditCost = data.size)
                    offset += data.size
                }
            }
        }
        pipe.sink.use { block(it) }
    }
}
