/*
 * Frames SMB messages for Direct TCP over a socket obtained from the factory, and implements
 * Transport's connect, send, receive and close. connect must succeed first, because send and
 * receive work only on the streams it stores. Each outgoing message gets a 4-byte header carrying
 * its length, and each incoming frame is checked and stripped of its header before it is returned
 * as a Buffer. Socket failures are turned into the library's connection exceptions, and the closed
 * flag stops further I/O after close.
 */
package com.brinerix.smb.transport

import com.brinerix.smb.api.SmbSocketFactory
import com.brinerix.smb.error.SmbConnectionException
import com.brinerix.smb.error.SmbConnectionLostException
import com.brinerix.smb.error.SmbProtocolException

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

import okio.Buffer

/**
 * SMB Direct TCP transport over [SmbSocketFactory] sockets.
 *
 * Blocking socket I/O runs on [Dispatchers.IO] via [withContext].
 * Sends are serialized via [sendMutex].
 *
 * Wire framing:
 * - Outgoing: [0x00, len_hi, len_mid, len_lo] + [msg]
 * - Incoming: reads exactly 4 bytes as header, then exactly [len] bytes as message
 */
class DirectTcpTransport(
    private val socketFactory: SmbSocketFactory,
    private val resolveAddresses: Boolean = false,
    private val connectTimeout: Duration = 10.seconds,
    private val readTimeout: Duration = 30.seconds,
) : Transport {

    /**
     * Set by connect and cleared by close; send and receive treat a null stream as a closed
     * transport.
     */
    private var socket: Socket? = null
    private var inputStream: InputStream? = null
    private var outputStream: OutputStream? = null
    /**
     * Keeps each frame's header and body together when coroutines send at once; receive takes no
     * lock.
     */
    private val sendMutex = Mutex()
    @Volatile
    private var closed = false

    companion object {
        /**
         * Largest length the 3 length bytes can hold, so bigger messages cannot be framed.
         */
        private const val MAX_FRAME_SIZE = 0x00FFFFFF // 16,777,215 bytes (24-bit)
    }

    override suspend fun connect(host: String, port: Int) {
        try {
            val s = withContext(Dispatchers.IO) {
                val sock = socketFactory.createSocket()
                // Either resolve the host now or leave resolution to the socket's connect().
                val addr = if (resolveAddresses) {
                    InetSocketAddress(host, port)
                } else {
                    InetSocketAddress.createUnresolved(host, port)
                }
                sock.connect(addr, connectTimeout.inWholeMilliseconds.toInt())
                // The timeout applies to each blocking read rather than a whole frame, so a slow
                // but steady peer can take longer than readTimeout in total.
                sock.soTimeout = readTimeout.inWholeMilliseconds.toInt()
                sock
            }
            socket = s
            inputStream = s.getInputStream()
            outputStream = s.getOutputStream()
        } catch (e: UnknownHostException) {
            throw SmbConnectionException("DNS resolution failed for host: $host", e)
        } catch (e: ConnectException) {
            throw SmbConnectionException("Connection refused: $host:$port", e)
        } catch (e: SocketTimeoutException) {
            throw SmbConnectionException("Connection timed out after $connectTimeout: $host:$port", e)
        } catch (e: IOException) {
            throw SmbConnectionException("Failed to connect to $host:$port: ${e.message}", e)
        }
    }

    override suspend fun send(buffer: Buffer) {
        val out = outputStream ?: throw SmbConnectionLostException("Transport is closed")
        if (closed) throw SmbConnectionLostException("Transport is closed")

        // The size is checked before readByteArray, so an oversized buffer is thrown back with its
        // bytes still unread.
        val size = buffer.size.toInt()
        if (size > MAX_FRAME_SIZE) {
            throw SmbProtocolException(
                "Message size $size exceeds Direct TCP maximum of $MAX_FRAME_SIZE bytes",
                0u,
            )
        }

        // Drains the caller's buffer outside the lock, so only the socket writes wait on other
        // senders.
        val bytes = buffer.readByteArray()

        sendMutex.withLock {
            try {
                withContext(Dispatchers.IO) {
                    // Write Direct TCP frame header: [0x00, hi, mid, lo]
                    out.write(0x00)
                    // For size 70000 (0x011170) the header is 00 01 11 70.
                    out.write((size shr 16) and 0xFF)
                    out.write((size shr 8) and 0xFF)
                    out.write(size and 0xFF)
                    out.write(bytes)
                    out.flush()
                }
            } catch (e: IOException) {
                throw SmbConnectionLostException("Failed to send message: ${e.message}", e)
            }
        }
    }

    override suspend fun receive(): Buffer {
        val inp = inputStream ?: throw SmbConnectionLostException("Transport is closed")
        if (closed) throw SmbConnectionLostException("Transport is closed")

        try {
            return withContext(Dispatchers.IO) {
                // Read the 4-byte frame header
                val header = readFully(inp, 4)

                // Validate first byte: must be 0x00 for Direct TCP
                if (header[0] != 0x00.toByte()) {
                    val actual = header[0].toUByte().toString(16).padStart(2, '0')
                    throw SmbProtocolException(
                        "Invalid Direct TCP framing: first byte is 0x$actual, expected 0x00",
                        0u,
                    )
                }

                // Extract 24-bit big-endian message length
                val length = ((header[1].toInt() and 0xFF) shl 16) or
                        ((header[2].toInt() and 0xFF) shl 8) or
                        (header[3].toInt() and 0xFF)

                // Read exactly the message body
                val payload = if (length > 0) readFully(inp, length) else ByteArray(0)
                Buffer().apply { write(payload) }
            }
        } catch (e: SmbProtocolException) {
            // Framing errors are rethrown unchanged, so they stay separate from the
            // connection-lost wrapping below.
            throw e
        } catch (e: SocketTimeoutException) {
            // Placed before the IOException clause because SocketTimeoutException is a subclass of
            // it.
            throw SmbConnectionLostException("Read timed out after $readTimeout", e)
        } catch (e: IOException) {
            throw SmbConnectionLostException("Connection lost during receive: ${e.message}", e)
        }
    }

    override fun close() {
        // A repeated close does nothing.
        if (closed) return
        closed = true
        try {
            // Closing the socket also closes its streams, and a read that is blocked on another
            // thread then fails with an IOException, which receive reports as a lost connection.
            socket?.close()
        } catch (_: IOException) {
            // Ignore close errors
        }
        socket = null
        inputStream = null
        outputStream = null
    }

    /**
     * Read exactly [length] bytes from [stream], retrying until all bytes are read.
     * Throws [IOException] if the connection closes before all bytes are read.
     */
    private fun readFully(stream: InputStream, length: Int): ByteArray {
        val buf = ByteArray(length)
        var offset = 0
        while (offset < length) {
            // read may return fewer bytes than asked for, so the loop keeps asking for the
            // remainder at the current offset.
            val read = stream.read(buf, offset, length - offset)
            // A result of -1 means the peer ended the stream partway through a header or body.
            if (read == -1) {
                throw IOException(
                    "Connection closed: expected $length bytes, got $offset"
                )
            }
            offset += read
        }
        return buf
    }
}
