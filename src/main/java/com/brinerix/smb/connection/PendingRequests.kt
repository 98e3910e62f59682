package com.brinerix.smb.connection

import com.brinerix.smb.message.Smb2Header
import com.brinerix.smb.message.Smb2Response
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred

class PendingRequests {
    /**
     * allocateMessageId(3) with the counter at 5 returns 5 and reserves 5, 6 and 7.
     */
    private val messageIdCounter = AtomicLong(0)
    private val pending = ConcurrentHashMap<Long, CompletableDeferred<Pair<Smb2Header, Smb2Response>>>()
    private val asyncIds = ConcurrentHashMap<Long, Long>()

    /** Allocates [count] consecutive MessageIds at once and returns the first. */
    fun allocateMessageId(count: Int = 1): Long = messageIdCounter.getAndAdd(count.toLong())

    /**
     * Registers a single MessageId for synchronous request/response.
     */
    fun register(messageId: Long): CompletableDeferred<Pair<Smb2Header, Smb2Response>> {
        val deferred = CompletableDeferred<Pair<Smb2Header, Smb2Response>>()
        // Registering the same id again replaces the earlier deferred in the map.
        pending[messageId] = deferred
        return deferred
    }

    /**
     * Called when a response arrives.
     */
    fun complete(
        messageId: Long,
        response: Pair<Smb2Header, Smb2Response>,
    ) {
        // Removing first means an unknown or repeated id is ignored, so each deferred completes at
        // most once.
        pending.remove(messageId)?.complete(response)
    }

    /**
     * Registers an AsyncId → MessageId mapping for asynchronous responses.
     */
    fun registerAsyncId(
        asyncId: Long,
        messageId: Long,
    ) {
        asyncIds[asyncId] = messageId
    }

    /**
     * Removes and returns a MessageId for an async response, or null if not found.
     */
    fun removeAsyncId(asyncId: Long): Long? = asyncIds.remove(asyncId)

    /**
     * Fails all pending requests with the given exception (e.g. connection lost).
     */
    fun failAll(cause: Throwable) {
        // Iterates a snapshot, so requests registered during the loop are not failed.
        pending.entries.toList().forEach { (messageId, deferred) ->
            deferred.completeExceptionally(cause)
            pending.remove(messageId)
        }
        asyncIds.clear()
    }

    val pendingCount: Int get() = pending.size
}
