package com.brinerix.smb.api

import com.brinerix.smb.connection.SmbSession
import com.brinerix.smb.connection.TreeConnection
import com.brinerix.smb.error.NtStatus
import com.brinerix.smb.message.AccessMasks
import com.brinerix.smb.message.CloseRequest
import com.brinerix.smb.message.CreateRequest
import com.brinerix.smb.message.CreateResponse
import com.brinerix.smb.message.parseDirectoryInformation
import com.brinerix.smb.message.FileId
import com.brinerix.smb.message.IntConstants
import com.brinerix.smb.message.IoctlRequest
import com.brinerix.smb.message.IoctlResponse
import com.brinerix.smb.message.PathEncoder
import com.brinerix.smb.message.QueryDirectoryRequest
import com.brinerix.smb.message.QueryDirectoryResponse
import com.brinerix.smb.message.ResumeKeyRequest
import com.brinerix.smb.message.SetInfoRequest
import com.brinerix.smb.message.ShareAccess
import com.brinerix.smb.message.SrvCopychunk
import com.brinerix.smb.message.SrvCopychunkEncoder
import java.io.Closeable
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext
import okio.Pipe
import okio.Sink
import okio.Source
import org.slf4j.LoggerFactory

/**
 * A connected SMB2 share. [Closeable].
 *
 * All paths are relative to the share root and use `\` as the separator (e.g.
 * `"subdir\file.txt"`).
 *
 * [createDirectory] and [deleteRecursively] are the only functions that iterate over multiple
 * paths and are therefore best-effort: a failure partway through leaves some paths created
 * or deleted.
 *
 * Open file handles are closed under [NonCancellable], so cancelling the calling coroutine
 * still releases them.
 */
class SmbShare internal constructor(
    internal val treeConnection: TreeConnection,
    internal val session: SmbSession,
    private val client: SmbClient,
    private val config: SmbConfig = SmbConfig.DEFAULT,
) : Closeable {
    private val logger = LoggerFactory.getLogger(SmbShare::class.java)
    /**
     * Atomic so that when close() is called from several threads, exactly one call gets past
     * compareAndSet and unregisters the share.
     */
    private val closed = AtomicBoolean(false)

    /**
     * Each copychunk covers at most this many bytes, so the length passed to toUInt() in copyFile
     * never exceeds 1,048,576.
     */
    private val copyChunkSize = 1048576L // 1 MiB per server-side copychunk request

    internal val treeId: UInt
        get() = treeConnection.treeId

    /**
     * Lists the contents of a directory as a cold [Flow].
     *
     * The flow opens a directory handle and pages through `SMB2 QUERY_DIRECTORY` responses
     * lazily as the caller collects. The `.` and `..` pseudo-entries are excluded.
     *
     * The open handle is closed when the flow completes, fails or is cancelled.
     *
     * @param path relative path to the directory
     */
    fun listDirectory(path: String): Flow<SmbFileEntry> =
        flow {
            // This check runs when the flow is collected, not when listDirectory is called, so a
            // flow built before close() still fails on collection.
            checkNotClosed()
            val normalizedPath = normalizePath(path)
            logger.debug("SMB: listDirectory path='{}'", normalizedPath)

            val fileId =
                run {
                    val createReq =
                        CreateRequest(
                            desiredAccess = 1u, // FILE_LIST_DIRECTORY
                            fileAttributes = 0u,
                            shareAccess = (ShareAccess.SHARE_READ or ShareAccess.SHARE_WRITE or ShareAccess.SHARE_DELETE).toUInt(),
                            createDisposition = 1u, // FILE_OPEN
                            // FILE_DIRECTORY_FILE — refuses to open if the target is a file.
                            createOptions = 1u,
                            name = normalizedPath,
                        )
                    // The handle is opened before the try, so a failed CREATE leaves nothing to
                    // close.
                    val createResp = session.sendRequest(treeId, createReq).second as CreateResponse
                    logger.debug("SMB: listDirectory opened handle fileId={}", createResp.fileId)
                    createResp.fileId
                }

            try {
                while (true) {
                    val qReq =
                        QueryDirectoryRequest(
                            fileInformationClass = 3u, // FileBothDirectoryInformation
                            flags = 0u,
                            fileId = fileId,
                            fileName = "*",
                        )
                    // The status is checked before the body is cast, because a NO_MORE_FILES reply
                    // is not treated as a QueryDirectoryResponse.
                    val (qHeader, qBody) = session.sendRequest(treeId, qReq)
                    // STATUS_NO_MORE_FILES marks the end of the listing.
                    if (qHeader.status == NtStatus.NO_MORE_FILES) {
                        break
                    }

                    val body = qBody as QueryDirectoryResponse
                    val batch = parseDirectoryInformation(body.outputBuffer)
                    logger.debug("SMB: listDirectory batch of {} entries", batch.size)

                    for (entry in batch) {
                        // `.` is the directory itself and `..` is the parent; skip both.
                        if (entry.fileName == "." || entry.fileName == "..") {
                            continue
                        }
                        // If the collector stops or is cancelled, emit throws and the finally
                        // block below still closes the handle.
                        emit(entry.toSmbFileEntry())
                    }
                }
            } finally {
                logger.debug("SMB: listDirectory closing handle")
                closeHandle(fileId)
            }
        }

    /**
     * Creates a directory, including any intermediate path components.
     *
     * The path is split on `\` and each cumulative prefix is created in order, so
     * `createDirectory("a\b\c")` creates `a`, then `a\b`, then `a\b\c`. Components that
     * already exist are opened instead (`SMB2 CREATE` with `FILE_OPEN_IF`).
     *
     * Best-effort on partial failure — see [SmbShare] for the non-atomicity note.
     *
     * @param path relative path to the directory to create; an empty path is a no-op
     */
    suspend fun createDirectory(path: String) {
        checkNotClosed()
        // An empty component list means an empty path, and the call returns without sending
        // anything.
        val components = pathComponents(path)
        if (components.isEmpty()) {
            return // empty path — nothing to create
        }

        logger.debug("SMB: createDirectory path='{}' ({} components)", path, components.size)

        // Create each ancestor level in order so that we never issue a CREATE for a
        // component whose parent does not yet exist. FILE_OPEN_IF is idempotent —
        // components that already exist are opened, not treated as errors.
        for (i in 1..components.size) {
            val ancestorPath = components.subList(0, i).joinToString("\\")
            logger.debug("SMB: createDirectory creating '{}'", ancestorPath)
            val createReq =
                CreateRequest(
                    desiredAccess = 1u, // FILE_LIST_DIRECTORY
                    fileAttributes = 16u, // FILE_ATTRIBUTE_DIRECTORY
                    shareAccess = (ShareAccess.SHARE_READ or ShareAccess.SHARE_WRITE or ShareAccess.SHARE_DELETE).toUInt(),
                    createDisposition = 3u, // FILE_OPEN_IF
                    createOptions = 1u, // FILE_DIRECTORY_FILE
                    name = ancestorPath,
                )
            val (_, body) = session.sendRequest(treeId, createReq)
            // Each level's handle is closed before the next level is created, so at most one
            // handle is open at a time.
            closeHandle((body as CreateResponse).fileId)
        }
    }

    /**
     * Streams the contents of the file at [path] to [block] through a [Source], then closes the handle.
     *
     * The [Source] is backed by an okio `Pipe` that holds twice the transfer chunk size.
     *
     * @param path relative path to the file
     * @param block suspend function that reads from the provided [Source]. Returns the value.
     */
    suspend fun <T> readFile(
        path: String,
        block: suspend (Source) -> T,
    ): T {
        checkNotClosed()
        val normalizedPath = normalizePath(path)
        logger.debug("SMB: readFile path='{}'", normalizedPath)

        // SHARE_READ alone lets others read the file but not write or delete it while this handle
        // is open.
        val createReq =
            CreateRequest(
                desiredAccess = AccessMasks.FILE_READ_DATA.toUInt(),
                fileAttributes = 0u,
                shareAccess = ShareAccess.SHARE_READ.toUInt(),
                createDisposition = 1u, // FILE_OPEN
                createOptions = 64u, // FILE_NON_DIRECTORY_FILE
                name = normalizedPath,
            )
        val createResp = session.sendRequest(treeId, createReq).second as CreateResponse
        val fileId = createResp.fileId
        // endOfFile from the CREATE response is the size the pump works with; later growth of the
        // file is not picked up.
        val fileSize = createResp.endOfFile

        try {
            // The server's maximum read size is an unsigned 32-bit value.
            val maxRead = session.maxReadSize.toLong() and 0xFFFFFFFFL
            // Default is a fixed 65,536 bytes whatever the server allows, ServerMax uses the
            // server value directly, and only Custom is compared with the server limit.
            val effectiveMaxRead = resolveChunkSize(config.transferChunkSize, maxRead, "maxReadSize")
            logger.debug("SMB: readFile opened fileId={} fileSize={} chunkSize={}", fileId, fileSize, effectiveMaxRead)

            // With the Default chunk size this pipe holds 131,072 bytes; the okio writer side
            // blocks once that much is buffered and unread.
            val pipe = Pipe(effectiveMaxRead * 2)
            // coroutineScope returns only after every child of the pump has finished, so the
            // handle is closed only after all reads on it are done.
            return coroutineScope(ReadPump(block, pipe, fileSize, effectiveMaxRead, fileId, this))
        } finally {
            closeHandle(fileId)
        }
    }

    /**
     * Writes bytes produced by [block] to the file at [path], then closes the handle.
     *
     * The file is created (or overwritten) via `SMB2 CREATE` with `FILE_OVERWRITE_IF`.
     * The [Sink] is backed by an okio `Pipe` that holds twice the transfer chunk size.
     *
     * @param path relative path to the file
     * @param block suspend function that writes to the provided [Sink]
     */
    suspend fun writeFile(
        path: String,
        block: suspend (Sink) -> Unit,
    ) {
        checkNotClosed()
        val normalizedPath = normalizePath(path)
        logger.debug("SMB: writeFile path='{}'", normalizedPath)

        // A shareAccess of 0 denies any other open of the file while this handle is held.
        // FILE_OVERWRITE_IF truncates an existing file before block writes anything.
        val createReq =
            CreateRequest(
                desiredAccess = AccessMasks.FILE_WRITE_DATA.toUInt(),
                fileAttributes = 128u, // FILE_ATTRIBUTE_NORMAL
                shareAccess = 0u,
                createDisposition = 5u, // FILE_OVERWRITE_IF
                createOptions = 64u, // FILE_NON_DIRECTORY_FILE
                name = normalizedPath,
            )
        val createResp = session.sendRequest(treeId, createReq).second as CreateResponse
        val fileId = createResp.fileId

        try {
            // The server's maximum write size is an unsigned 32-bit value.
            val maxWrite = session.maxWriteSize.toLong() and 0xFFFFFFFFL
            val effectiveMaxWrite = resolveChunkSize(config.transferChunkSize, maxWrite, "maxWriteSize")
            logger.debug("SMB: writeFile opened fileId={} chunkSize={}", fileId, effectiveMaxWrite)

            val pipe = Pipe(effectiveMaxWrite * 2)
            // As in readFile, the handle is closed only after the scope and all of its children
            // complete.
            coroutineScope(WritePump(block, pipe, effectiveMaxWrite, fileId, this))
        } finally {
            closeHandle(fileId)
        }
    }

    /**
     * Copies the file at [sourcePath] to [destinationPath] without routing the bytes through
     * the client, using the server-side `FSCTL_SRV_COPYCHUNK_WRITE` ioctl.
     *
     * The source is opened for reading, the destination is created or overwritten via
     * `FILE_OVERWRITE_IF`, then the copy runs in 1 MiB chunks using the resume key the server
     * returned for the source handle. Best-effort on mid-stream failure — the destination may
     * hold a truncated prefix.
     */
    suspend fun copyFile(
        sourcePath: String,
        destinationPath: String,
    ) {
        checkNotClosed()
        val srcPath = normalizePath(sourcePath)
        val dstPath = normalizePath(destinationPath)
        logger.debug("SMB: copyFile src='{}' dst='{}'", srcPath, dstPath)

        val srcCreate =
            CreateRequest(
                desiredAccess = AccessMasks.FILE_READ_DATA.toUInt(),
                fileAttributes = 0u,
                shareAccess = ShareAccess.SHARE_READ.toUInt(),
                createDisposition = 1u, // FILE_OPEN
                createOptions = 64u, // FILE_NON_DIRECTORY_FILE
                name = srcPath,
            )
        val (_, srcBody) = session.sendRequest(treeId, srcCreate)
        val srcResp = srcBody as CreateResponse
        val srcFileId = srcResp.fileId
        val sourceSize = srcResp.endOfFile
        logger.debug("SMB: copyFile src opened fileSize={}", sourceSize)

        try {
            // The destination is opened after the source, so the nested finally blocks close the
            // destination first and the source last.
            val dstCreate =
                CreateRequest(
                    desiredAccess = AccessMasks.FILE_WRITE_DATA.toUInt(),
                    fileAttributes = 128u, // FILE_ATTRIBUTE_NORMAL
                    shareAccess = 0u,
                    createDisposition = 5u, // FILE_OVERWRITE_IF
                    createOptions = 64u, // FILE_NON_DIRECTORY_FILE
                    name = dstPath,
                )
            val (_, dstBody) = session.sendRequest(treeId, dstCreate)
            val dstFileId = (dstBody as CreateResponse).fileId

            try {
                // SRV_REQUEST_RESUME_KEY on the source.
                val ioctlReq =
                    IoctlRequest(
                        ctlCode = IntConstants.FSCTL_SRV_REQUEST_RESUME_KEY.toUInt(),
                        fileId = srcFileId,
                        maxOutputResponse = 32u,
                        inputBuffer = ByteArray(0),
                    )
                val (_, iBody) = session.sendRequest(treeId, ioctlReq)
                // The resume key comes from the source handle, while the copychunk ioctl below is
                // sent on the destination handle.
                val resumeKey = ResumeKeyRequest.parse((iBody as IoctlResponse).outputBuffer).resumeKey

                var offset = 0L
                // A zero-length source skips the loop and leaves an empty destination. For
                // example, 2,500,000 bytes are copied as 1,048,576, then 1,048,576, then 402,848.
                while (offset < sourceSize) {
                    val chunkLen = minOf(copyChunkSize, sourceSize - offset)
                    val chunkBytes =
                        SrvCopychunkEncoder.encode(
                            resumeKey,
                            listOf(
                                SrvCopychunk(
                                    sourceOffset = offset,
                                    targetOffset = offset,
                                    length = chunkLen.toUInt(),
                                ),
                            ),
                        )

                    val ccReq =
                        IoctlRequest(
                            ctlCode = IntConstants.FSCTL_SRV_COPYCHUNK_WRITE.toUInt(),
                            fileId = dstFileId,
                            maxOutputResponse = 24u,
                            inputBuffer = chunkBytes,
                        )
                    session.sendRequest(treeId, ccReq)
                    offset += chunkLen
                    logger.debug("SMB: copyFile chunk offset={} length={}", offset, chunkLen)
                }
                logger.debug("SMB: copyFile complete, closing handles")
            } finally {
                closeHandle(dstFileId)
            }
        } finally {
            closeHandle(srcFileId)
        }
    }

    /**
     * Renames a file or directory within the share via `SMB2 SET_INFO FileRenameInformation`.
     *
     * Opens the source with `DELETE` and `FILE_WRITE_ATTRIBUTES` access, then issues the SET_INFO.
     */
    suspend fun rename(
        sourcePath: String,
        destinationPath: String,
    ) {
        checkNotClosed()
        val srcPath = normalizePath(sourcePath)
        val dstPath = normalizePath(destinationPath)
        logger.debug("SMB: rename src='{}' dst='{}'", srcPath, dstPath)

        val createReq =
            CreateRequest(
                desiredAccess = 0x10000u or 0x80u, // DELETE | FILE_WRITE_ATTRIBUTES
                fileAttributes = 0u,
                shareAccess = (ShareAccess.SHARE_READ or ShareAccess.SHARE_WRITE or ShareAccess.SHARE_DELETE).toUInt(),
                createDisposition = 1u, // FILE_OPEN
                createOptions = 0u,
                name = srcPath,
            )
        val fileId = (session.sendRequest(treeId, createReq).second as CreateResponse).fileId
        try {
            // The destination is given as a path relative to the share, normalized the same way as
            // the source.
            val encodedName = PathEncoder.encode(dstPath, false)
            // SMB2_0_INFO_FILE (1), FileRenameInformation (10)
            session.sendRequest(treeId, SetInfoRequest(1u, 10u, fileId, infoBuffer = encodedName))
            logger.debug("SMB: rename complete")
        } finally {
            closeHandle(fileId)
        }
    }

    /**
     * Deletes the entry at [path] via `SMB2 CREATE` with `FILE_DELETE_ON_CLOSE`.
     */
    suspend fun delete(path: String) {
        checkNotClosed()
        val normalizedPath = normalizePath(path)
        logger.debug("SMB: delete path='{}'", normalizedPath)

        val createReq =
            CreateRequest(
                desiredAccess = 0x10000u, // DELETE
                fileAttributes = 0u,
                shareAccess = ShareAccess.SHARE_DELETE.toUInt(),
                createDisposition = 1u, // FILE_OPEN
                createOptions = AccessMasks.FILE_DELETE_ON_CLOSE.toUInt(),
                name = normalizedPath,
            )
        val (_, body) = session.sendRequest(treeId, createReq)
        // The entry is removed when this handle closes. closeHandle swallows any CLOSE error, so a
        // failure at that stage does not reach the caller.
        closeHandle((body as CreateResponse).fileId)
        logger.debug("SMB: delete complete (delete-on-close)")
    }

    /**
     * Recursively deletes [path] and all descendants.
     *
     * Implementation:
     * 1. Collects the direct children via [listDirectory].
     * 2. Recurses into child directories and deletes child files, so children are deleted
     *    before their parent.
     * 3. Deletes the path itself last, via [delete].
     *
     * Best-effort on partial failure — a failure mid-walk leaves some paths deleted and
     * others untouched.
     */
    suspend fun deleteRecursively(path: String) {
        checkNotClosed()
        val normalizedPath = normalizePath(path)

        val entries = mutableListOf<SmbFileEntry>()
        // The whole listing is collected first, so the directory handle opened by listDirectory is
        // closed before any child is deleted.
        listDirectory(normalizedPath).collect(DirectoryCollector(entries))
        logger.debug("SMB: deleteRecursively path='{}' ({} entries)", normalizedPath, entries.size)
        for (entry in entries) {
            if (entry.isDirectory) {
                // Post-order: descend first so children are deleted before their parent.
                deleteRecursively("$normalizedPath\\${entry.name}")
            } else {
                delete("$normalizedPath\\${entry.name}")
            }
        }
        // Final pass: now that the directory is empty, delete-on-close it.
        delete(normalizedPath)
    }

    /**
     * Closes this share and unregisters it from its [SmbClient].
     *
     * Idempotent: a second call is a no-op.
     */
    override fun close() {
        // Guard against double-close — second call is a no-op.
        if (!closed.compareAndSet(false, true)) return
        // This only unregisters from the client; no request is sent to the server here.
        client.unregisterShare(treeId)
    }

    private fun resolveChunkSize(
        setting: TransferChunkSize,
        serverMax: Long,
        serverMaxName: String,
    ): Long =
        when (setting) {
            is TransferChunkSize.Default -> 65_536L
            is TransferChunkSize.ServerMax -> serverMax
            is TransferChunkSize.Custom -> {
                // A Custom size larger than the server limit throws IllegalStateException through
                // error(), before any data is transferred.
                if (setting.bytes > serverMax) {
                    error("transferChunkSize (${setting.bytes}) exceeds server $serverMaxName ($serverMax)")
                }
                setting.bytes
            }
        }

    private fun checkNotClosed() {
        // Every public operation calls this first, so a closed share fails before any request is
        // sent.
        if (closed.get()) throw IllegalStateException("SmbShare is closed")
    }

    private suspend fun closeHandle(fileId: FileId) {
        // Wrap cleanup in NonCancellable so the CLOSE request is dispatched even if the
        // enclosing coroutine has been cancelled.
        withContext(NonCancellable) {
            try {
                // The request is sent on this share's treeId, so it must run before the tree is
                // torn down.
                session.sendRequest(treeId, CloseRequest(fileId = fileId))
            } catch (_: Exception) {
                // Best-effort cleanup — swallow any error during close.
            }
        }
    }
}
