/*
 * Carries SMB2 messages over a TCP socket by adding a four-byte length prefix to each outgoing
 * okio Buffer and stripping the same prefix from incoming data. connect must run first, because it
 * creates the selector manager and socket and opens the read and write channels that send and
 * receive use. Both send and receive throw a connection-lost error while their channel is null or
 * after close. A mutex keeps concurrent sends from interleaving their bytes. receive reads the
 * header, then exactly the stated number of body bytes, each under the read timeout.
 */
package com.brinerix.smb.transport

import com.brinerix.smb.error.SmbConnectionException
import com.brinerix.smb.error.SmbConnectionLostException
import com.brinerix.smb.error.SmbProtocolException
import io.ktor.network.selector.SelectorManager
import io.ktor.network.sockets.Socket
import io.ktor.network.sockets.openReadChannel
import io.ktor.network.sockets.openWriteChannel
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.writeByte
import io.ktor.utils.io.writeFully
import java.io.IOException
import java.net.ConnectException
import java.net.UnknownHostException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import okio.Buffer

/**
 * TCP transport implementation for SMB2 using Direct TCP.
 *
 * Uses ktor-network for TCP sockets.
 * Each message is framed with a 4-byte header: a zero byte followed by
 * the 24-bit big-endian message length.
 *
 * Connection timeout is applied during [connect] (default 10s).
 * Per-receive timeout defends against servers that stop responding (default 30s).
 */
internal class TcpTransport(
    private val connectTimeout: Duration = 10.seconds,
    private val readTimeout: Duration = 30.seconds,
) : Transport {

    /**
     * Created in connect and closed in close along with the socket.
     */
    private var selectorManager: SelectorManager? = null
    private var socket: Socket? = null
    private var readChannel: ByteReadChannel? = null
    private var writeChannel: ByteWriteChannel? = null
    private val writeMutex = Mutex()
    /**
     * close may run on a different thread from send and receive, so volatile makes the flag it
     * sets visible to them.
     */
    @Volatile
    private var closed = false

    override suspend fun connect(host: String, port: Int) {
        try {
            val manager = SelectorManager(Dispatchers.IO)
            selectorManager = manager

            // If the connect timeout expires, a TimeoutCancellationException is raised and mapped
            // to a connection error below.
            val tcpSocket = withTimeout(connectTimeout, ConnectSocket(manager, host, port))
            socket = tcpSocket

            readChannel = tcpSocket.openReadChannel()
            // Disable autoFlush — send() controls flushing explicitly
            writeChannel = tcpSocket.openWriteChannel(autoFlush = false)
        } catch (e: UnknownHostException) {
            // UnknownHostException and ConnectException are subclasses of IOException, so they
            // must be caught before the general IOException branch to keep their specific
            // messages.
            throw SmbConnectionException("DNS resolution failed for host: $host", e)
        } catch (e: ConnectException) {
            throw SmbConnectionException("Connection refused: $host:$port", e)
        } catch (e: TimeoutCancellationException) {
            throw SmbConnectionException("Connection timed out after $connectTimeout: $host:$port", e)
        } catch (e: IOException) {
            throw SmbConnectionException("Failed to connect to $host:$port: ${e.message}", e)
        }
    }

    override suspend fun send(buffer: Buffer) {
        val wc = writeChannel ?: throw SmbConnectionLostException("Transport is closed")
        if (closed) throw SmbConnectionLostException("Transport is closed")

        val size = buffer.size.toInt()
        // The largest accepted size is 16,777,215 bytes; a larger buffer is rejected before any
        // byte is written.
        if (size > MAX_DIRECT_TCP_MESSAGE_SIZE) {
            throw SmbProtocolException(
                "Message size $size exceeds Direct TCP maximum of $MAX_DIRECT_TCP_MESSAGE_SIZE bytes",
                0u
            )
        }

        // readByteArray consumes the buffer, so the caller's buffer is empty after this line.
        val rawBytes = buffer.readByteArray()

        // The lock covers the header, body and flush, so one message's bytes are never split by
        // another send.
        writeMutex.withLock {
            try {
                // Direct TCP header: zero byte, then 24-bit big-endian length
                wc.writeByte(0)
                // For example, a size of 0x012345 (74,565) is sent as 00 01 23 45.
                wc.writeByte((size shr 16 and 0xFF).toByte())
                wc.writeByte((size shr 8 and 0xFF).toByte())
                wc.writeByte((size and 0xFF).toByte())
                wc.writeFully(rawBytes, 0, rawBytes.size)
                // The write channel was opened without autoFlush, so nothing leaves the socket
                // until this flush.
                wc.flush()
            } catch (e: java.io.IOException) {
                throw SmbConnectionLostException("Failed to send message: ${e.message}", e)
            }
        }
    }

    override suspend fun receive(): Buffer {
        val rc = readChannel ?: throw SmbConnectionLostException("Transport is closed")
        if (closed) throw SmbConnectionLostException("Transport is closed")

        try {
            // Read the 4-byte Direct TCP framing header with timeout
            val header = ByteArray(4)
            withTimeout(readTimeout, ReadHeader(rc, header))

            // A nonzero first byte means the stream is out of step with the framing, so no length
            // is read from it.
            if (header[0] != 0.toByte()) {
                throw SmbProtocolException(
                    "Invalid Direct TCP framing: first byte is 0x${
                        header[0].toUByte().toString(16).padStart(2, '0')
                    }, expected 0x00",
                    0u
                )
            }

            // Masking with 0xFF undoes the sign extension of each byte; for example, a header of
            // 00 00 01 80 gives 384.
            val messageLength = ((header[1].toInt() and 0xFF) shl 16) or
                ((header[2].toInt() and 0xFF) shl 8) or
                (header[3].toInt() and 0xFF)

            val message = ByteArray(messageLength)
            // A zero length returns an empty buffer without reading from the channel.
            if (messageLength > 0) {
                withTimeout(readTimeout, ReadBytes(rc, message, messageLength))
            }

            val buffer = Buffer()
            buffer.write(message)
            return buffer
        } catch (e: SmbProtocolException) {
            throw e
        } catch (e: TimeoutCancellationException) {
            // A timeout while reading either the header or the body is reported as a lost
            // connection.
            throw SmbConnectionLostException("Read timed out after $readTimeout", e)
        } catch (e: java.io.IOException) {
            throw SmbConnectionLostException("Connection lost during receive: ${e.message}", e)
        }
    }

    override fun close() {
        // A repeated call returns at once and leaves the state as it is.
        if (closed) return
        closed = true
        try {
            socket?.close()
        } catch (_: IOException) {
            // Best-effort close
        }
        try {
            selectorManager?.close()
        } catch (_: Exception) {
            // Best-effort close
        }
        // Clearing the channels makes later send and receive calls fail at their null checks.
        socket = null
        readChannel = null
        writeChannel = null
        selectorManager = null
    }

    companion object {
        // Largest length that fits in the 24-bit Direct TCP length field
        private const val MAX_DIRECT_TCP_MESSAGE_SIZE = 0xFFFFFF
    }
}
