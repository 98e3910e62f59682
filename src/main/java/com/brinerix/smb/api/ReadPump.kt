package com.brinerix.smb.api

import com.brinerix.smb.message.FileId
import com.brinerix.smb.message.ReadRequest
import com.brinerix.smb.message.ReadResponse
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okio.Buffer
import okio.Pipe
import okio.Source

/**
 * Reads the open file [fileId] of [share] through [pipe] for [SmbShare.readFile].
 *
 * READ requests of at most [chunkSize] bytes, and no more than the session's credits pay for, go out
 * from offset 0 up to [fileSize], and their data is written into the pipe's sink while [block]
 * reads the pipe's source. The pipe blocks its thread, so the requests run on [Dispatchers.IO].
 * When [block] returns before the end of the file, its source is closed and the remaining requests
 * are not sent.
 *
 * @return what [block] returns
 */
internal class ReadPump<T>(
    private val block: suspend (Source) -> T,
    private val pipe: Pipe,
    private val fileSize: Long,
    private val chunkSize: Long,
    private val fileId: FileId,
    private val share: SmbShare,
) : suspend (CoroutineScope) -> T {
    override suspend fun invoke(scope: CoroutineScope): T {
        scope.launch(Dispatchers.IO) {
            try {
                pipe.sink.use { sink ->
                    var offset = 0L
                    while (offset < fileSize) {
                        val length = minOf(chunkSize, fileSize - offset, share.session.creditedPayloadSize).toInt()
                        val request = ReadRequest(length = length.toUInt(), offset = offset, fileId = fileId)
                        val response = share.session.sendRequest(share.treeId, request, creditCost = length).second
                        val data = (response as ReadResponse).data
                        if (data.isEmpty()) break
                        sink.write(Buffer().write(data), data.size.toLong())
                        offset += data.size
                    }
                }
            } catch (_: IOException) {
                // The source is closed: block stopped reading, so the rest of the file is not wanted.
            }
        }
        return pipe.source.use { block(it) }
    }
}
