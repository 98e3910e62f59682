package com.brinerix.smb

import com.brinerix.smb.api.SmbClient
import com.brinerix.smb.connection.ConnectionState
import com.brinerix.smb.error.SmbAuthenticationException
import com.brinerix.smb.error.SmbShareNotFoundException
import com.brinerix.smb.transport.TcpTransport
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotEquals
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking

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
        val session = SambaServer.openSession(transport = TcpTransport(readTimeout = 1.seconds))
        delay(2500)
        SmbClient.wrap(session).connectShare(SambaServer.PLAIN_SHARE).listDirectory("").toList()
        assertEquals(ConnectionState.AUTHENTICATED, session.state)
        session.close()
    }

    @Test
    fun `a wrong password is refused`() {
        assertFailsWith<SmbAuthenticationException> {
            runBlocking { SambaServer.openSession(password = "wrong") }
        }
    }

    @Test
    fun `shares open, close idempotently and refuse use after close`() = runBlocking {
        val session = SambaServer.openSession()
        val client = SmbClient.wrap(session)
        assertFailsWith<SmbShareNotFoundException> { client.connectShare("no-such-share") }
        val share = client.connectShare(SambaServer.PLAIN_SHARE)
        share.close()
        share.close()
        assertFailsWith<IllegalStateException> { share.createDirectory("after-close") }
        client.close()
        assertEquals(ConnectionState.CLOSED, session.state)
    }
}
