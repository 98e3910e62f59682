/*
 * Tests sign-in and the session's life afterwards against the test Samba server: a signed NTLMv2
 * session, idle time past the read timeout, lost or tampered replies, a wrong password and the
 * closing of shares. ReplyTap sits between the session and a real transport, so that a test can
 * drop or rewrite each reply after sign-in.
 */
package com.brinerix.smb

import com.brinerix.smb.api.SmbClient
import com.brinerix.smb.connection.ConnectionState
import com.brinerix.smb.error.SmbAuthenticationException
import com.brinerix.smb.error.SmbConnectionLostException
import com.brinerix.smb.error.SmbShareNotFoundException
import com.brinerix.smb.transport.DirectTcpTransport
import com.brinerix.smb.transport.TcpTransport
import com.brinerix.smb.transport.Transport
import java.net.Socket
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotEquals
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import okio.Buffer

class SignInTest {

    @Test
    fun `signs in with NTLMv2 and the signed requests after it are accepted`() = runBlocking {
        val session = SambaServer.openSession()
        assertEquals(ConnectionState.AUTHENTICATED, session.state)
        assertNotEquals(0L, session.sessionId)
        // smbd runs with "server signing = mandatory": it drops unsigned or badly signed requests.
        val share = SmbClient.wrap(session).connectShare(SambaServer.PLAIN_SHARE)
        share.listDirectory("").toList()
        session.close()
    }

    @Test
    fun `an idle session outlives the read timeout`() = runBlocking {
        // Both transport kinds get a 1-second read timeout and stay idle for 2.5 seconds, over
        // twice the timeout, before they are used again.
        val sessions = listOf(
            TcpTransport(readTimeout = 1.seconds),
            DirectTcpTransport({ Socket() }, resolveAddresses = true, readTimeout = 1.seconds),
        ).map { SambaServer.openSession(transport = it) }
        delay(2500)
        for (session in sessions) {
            SmbClient.wrap(session).connectShare(SambaServer.PLAIN_SHARE).listDirectory("").toList()
            assertEquals(ConnectionState.AUTHENTICATED, session.state)
            session.close()
        }
    }

    /** Hands every reply to [reply]: what it returns is received, and a reply it turns to null is lost. */
    private class ReplyTap(private val inner: Transport) : Transport by inner {
        @Volatile
        var reply: (Buffer) -> Buffer? = { it }

        override suspend fun receive(): Buffer {
            while (true) {
                val message = inner.receive()
                // When reply returns null, continue goes back to receive the next message, so the
                // session never sees a dropped reply.
                return reply(message) ?: continue
            }
        }
    }

    @Test
    fun `a server that stops answering a request still times out`() = runBlocking {
        val transport = ReplyTap(TcpTransport(readTimeout = 1.seconds))
        val session = SambaServer.openSession(transport = transport)
        // This is set after sign-in, so only later replies are dropped; treeConnect then gets no
        // answer and must fail with a lost connection instead of waiting forever.
        transport.reply = { null }
        assertFailsWith<SmbConnectionLostException> { session.treeConnect(SambaServer.PLAIN_SHARE) }
        assertEquals(ConnectionState.CLOSED, session.state)
    }

    @Test
    fun `a reply whose signed flag was cleared is refused`() = runBlocking {
        val transport = ReplyTap(TcpTransport())
        val session = SambaServer.openSession(transport = transport)
        // Byte 16 starts the header's flags; 0x08 is SMB2_FLAGS_SIGNED
        transport.reply = { Buffer().write(it.readByteArray().apply { this[16] = (this[16].toInt() and 0x08.inv()).toByte() }) }
        assertFailsWith<SmbConnectionLostException> { session.treeConnect(SambaServer.PLAIN_SHARE) }
        // A refused reply closes the whole session, not only the request it answered.
        assertEquals(ConnectionState.CLOSED, session.state)
    }

    @Test
    fun `a wrong password is refused and its connection closed`() {
        val transport = TcpTransport()
        assertFailsWith<SmbAuthenticationException> {
            runBlocking { SambaServer.openSession(password = "wrong", transport = transport) }
        }
        // The session closed its transport although the failed sign-in had already marked it closed
        assertFailsWith<SmbConnectionLostException> { runBlocking { transport.send(Buffer()) } }
    }

    @Test
    fun `shares open, close idempotently and refuse use after close`() = runBlocking {
        val session = SambaServer.openSession()
        val client = SmbClient.wrap(session)
        // An unknown share name fails with SmbShareNotFoundException and leaves the session usable
        // for the next connectShare.
        assertFailsWith<SmbShareNotFoundException> { client.connectShare("no-such-share") }
        val share = client.connectShare(SambaServer.PLAIN_SHARE)
        share.close()
        // Closing twice must not throw, but any use after close throws IllegalStateException.
        share.close()
        assertFailsWith<IllegalStateException> { share.createDirectory("after-close") }
        // Closing the client closes the wrapped session as well.
        client.close()
        assertEquals(ConnectionState.CLOSED, session.state)
    }
}
