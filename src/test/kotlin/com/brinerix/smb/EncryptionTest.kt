/*
 * Runs transfers against the test Samba server, with encryption either forced by the client or
 * demanded by a share, and signs in through sockets from a caller's factory. ProtocolTap wraps a
 * transport and records the first byte of each sent message. writeAndRead checks a random
 * 300,000-byte file both on disk and as read back through the share.
 */
package com.brinerix.smb

import com.brinerix.smb.api.SmbClient
import com.brinerix.smb.api.SmbShare
import com.brinerix.smb.api.SmbSocketFactory
import com.brinerix.smb.error.SmbConnectionException
import com.brinerix.smb.transport.DirectTcpTransport
import com.brinerix.smb.transport.TcpTransport
import com.brinerix.smb.transport.Transport
import java.io.File
import java.net.Socket
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import okio.Buffer
import okio.buffer

class EncryptionTest {
    private val bytes = Random.nextBytes(300_000)

    /** Keeps the first byte of every message sent: 0xFD marks an SMB2 TRANSFORM header. */
    private class ProtocolTap(private val inner: Transport = TcpTransport()) : Transport by inner {
        val sent = mutableListOf<Byte>()

        override suspend fun send(buffer: Buffer) {
            // Okio's indexed get only peeks, so the buffer passes on to the inner transport
            // unconsumed.
            sent.add(buffer[0])
            inner.send(buffer)
        }
    }

    private suspend fun writeAndRead(share: SmbShare, dir: File) {
        share.writeFile("sealed.bin") { sink -> sink.buffer().use { it.write(bytes) } }
        assertContentEquals(bytes, File(dir, "sealed.bin").readBytes())
        assertContentEquals(bytes, share.readFile("sealed.bin") { it.buffer().readByteArray() })
    }

    @Test
    fun `forced encryption sends every request in a transform header`() = runBlocking {
        val tap = ProtocolTap()
        val session = SambaServer.openSession(transport = tap)
        session.enableEncryption()
        // Messages sent up to here, from sign-in and from enableEncryption, are left out of the
        // check below, which covers only the transfer's requests.
        val signInMessages = tap.sent.size
        writeAndRead(SmbClient.wrap(session).connectShare(SambaServer.PLAIN_SHARE), SambaServer.plainDir)
        assertTrue(tap.sent.drop(signInMessages).all { it == 0xFD.toByte() })
        session.close()
    }

    @Test
    fun `a share that requires encryption turns it on`() = runBlocking {
        val session = SambaServer.openSession()
        val share = SmbClient.wrap(session).connectShare(SambaServer.ENCRYPTED_SHARE)
        // The tree connection must carry the server's encrypt flag, although this session never
        // asked for encryption itself.
        assertTrue(share.treeConnection.encryptShare)
        writeAndRead(share, SambaServer.encryptedDir)
        session.close()
    }

    @Test
    fun `signs in over sockets from the caller's factory`() = runBlocking {
        val factory = SmbSocketFactory { Socket() }
        val session = SambaServer.openSession(transport = DirectTcpTransport(factory, resolveAddresses = true))
        File(SambaServer.plainDir, "socket-listed.txt").writeText("x")
        val names = SmbClient.wrap(session).connectShare(SambaServer.PLAIN_SHARE).listDirectory("").toList().map { it.name }
        assertTrue("socket-listed.txt" in names)
        session.close()
        // Unresolved addresses are for sockets that resolve names themselves; a plain socket cannot.
        assertFailsWith<SmbConnectionException> {
            SambaServer.openSession(transport = DirectTcpTransport(factory, resolveAddresses = false))
        }
        // This makes Unit the lambda's result, so the expression-bodied test returns Unit instead
        // of the exception that assertFailsWith returns.
        Unit
    }
}
