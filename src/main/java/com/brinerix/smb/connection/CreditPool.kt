package com.brinerix.smb.connection

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock

class CreditPool {
    /**
     * Starts with every permit taken, so acquire suspends until setCredits or addCredits releases
     * some.
     */
    private val semaphore = Semaphore(MAX_CREDITS, MAX_CREDITS)

    /** Held while one request takes its credits, so two requests never each hold a part of what they need. */
    private val acquireLock = Mutex()

    @Volatile
    var credits: Int = 0
        private set

    /**
     * Sets the initial credit count.
     * Releases permits so the Semaphore reflects the current credit balance.
     */
    fun setCredits(count: Int) {
        if (count <= 0) return
        // Clamped to 512 so the releases never exceed the semaphore's permit count.
        val actual = count.coerceAtMost(MAX_CREDITS)
        repeat(actual) { semaphore.release() }
        credits = actual
    }

    /**
     * Suspends until [count] credits are available, then acquires them.
     */
    suspend fun acquire(count: Int = 1) {
        // A count above 512 can never be met, so the call suspends forever.
        acquireLock.withLock { repeat(count) { semaphore.acquire() } }
        synchronized(this) { credits -= count }
    }

    /**
     * Adds credits granted by the server in a response header.
     */
    fun addCredits(count: Int) {
        if (count <= 0) return
        synchronized(this) {
            // Don't exceed MAX_CREDITS total
            val actual = count.coerceAtMost(MAX_CREDITS - credits)
            if (actual <= 0) return
            repeat(actual) { semaphore.release() }
            credits += actual
        }
    }

    /**
     * calculateCreditCharge: 65536 bytes cost 1 credit, 65537 cost 2, and 200000 cost 4.
     */
    companion object {
        private const val MAX_CREDITS = 512

        /** Credits to request for batch workloads. */
        const val BATCH_CREDITS: Short = 16

        /**
         * Calculates how many credits a request of the given data length costs.
         * CreditCharge = ((LENGTH - 1) / 65536) + 1
         * For a zero-length payload, CreditCharge = 1.
         */
        fun calculateCreditCharge(dataLength: Int): Int = if (dataLength <= 0) 1 else ((dataLength - 1) / 65536) + 1
    }
}
