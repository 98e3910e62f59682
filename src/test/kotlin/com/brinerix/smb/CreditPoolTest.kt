/*
 * Drives CreditPool from Default-dispatcher threads. One test checks that balanced acquire and
 * addCredits calls end at the starting count. The other checks that two large requests racing for
 * one pool do not both stall.
 */
package com.brinerix.smb

import com.brinerix.smb.connection.CreditPool
import java.util.concurrent.atomic.AtomicInteger
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** The credit window that every request passes through, spent and granted from several threads. */
class CreditPoolTest {

    @Test
    fun `credits spent and granted on several threads keep their count`() = runBlocking {
        val pool = CreditPool().apply { setCredits(256) }
        withTimeout(60.seconds) {
            // Four threads each take and return one credit 100,000 times, so a lost update leaves
            // the count off 256, and the timeout turns a stuck acquire into a failure.
            List(4) { launch(Dispatchers.Default) { repeat(100_000) { pool.acquire(1); pool.addCredits(1) } } }.joinAll()
        }
        assertEquals(256, pool.credits)
    }

    @Test
    fun `of two requests that each need most of the credits, one goes ahead`() = runBlocking {
        // Each of the 200 rounds uses a fresh pool because the race shows only in some
        // interleavings; 300 + 300 exceeds 512, so the two cannot both be paid at once.
        repeat(200) {
            val pool = CreditPool().apply { setCredits(512) }
            val first = CompletableDeferred<Unit>()
            val ready = AtomicInteger()
            val requests = List(2) {
                launch(Dispatchers.Default) {
                    // Both start together, as two transfers woken by the same grant
                    ready.incrementAndGet()
                    while (ready.get() < 2) Thread.onSpinWait()
                    pool.acquire(300)
                    first.complete(Unit)
                }
            }
            withTimeout(5.seconds) { first.await() }
            requests.forEach { it.cancel() }
        }
    }
}
