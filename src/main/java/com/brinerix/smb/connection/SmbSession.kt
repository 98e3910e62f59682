package com.brinerix.smb.connection

import com.brinerix.smb.auth.NtlmAuthenticator
import com.brinerix.smb.crypto.KeyDerivation
import com.brinerix.smb.crypto.MessageEncryptor
import com.brinerix.smb.crypto.PreauthHash
import com.brinerix.smb.error.ErrorMapper
import com.brinerix.smb.error.NtStatus
import com.brinerix.smb.error.SmbConnectionLostException
import com.brinerix.smb.error.SmbProtocolException
import com.brinerix.smb.message.FlagConstants
import com.brinerix.smb.message.NegotiateRequest
import com.brinerix.smb.message.NegotiateResponse
import com.brinerix.smb.message.decode
import com.brinerix.smb.message.SessionSetupRequest
import com.brinerix.smb.message.SessionSetupResponse
import com.brinerix.smb.message.SecurityMode
import com.brinerix.smb.message.SigningModes
import com.brinerix.smb.message.Smb2Command
import com.brinerix.smb.message.Smb2Header
import com.brinerix.smb.message.Smb2Request
import com.brinerix.smb.message.Smb2Response
import com.brinerix.smb.message.TreeConnectRequest
import com.brinerix.smb.message.TreeConnectResponse
import com.brinerix.smb.transport.Transport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import okio.Buffer
import org.slf4j.LoggerFactory
import java.io.Closeable
import java.net.SocketTimeoutException
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * An SMB 3.1.1 session over a [Transport] channel.
 *
 * Sessions progress through the following lifecycle:
 * 1. [connect] -- establish the underlying transport (e.g., TCP to port 445)
 * 2. [negotiate] -- exchange dialect, capabilities, and parameters
 * 3. [authenticate] -- complete the NTLM challenge-response handshake
 * 4. Use [treeConnect] to open shares, then file operations through [TreeConnection]
 *
 * To clean up an active session, call [close] via [use].
 *
 * Example:
 * ```kotlin
 * SmbSession(transport, encryptor, authProvider).use { session ->
 *     session.connect("192.168.1.100")
 *     session.negotiate()
 *     session.authenticate()
 *     val tree = session.treeConnect("share")
 *     // ... file operations ...
 * }
 * ```
 */
class SmbSession(
    private val transport: Transport,
    private val encryptor: MessageEncryptor,
    private val authProvider: NtlmAuthenticator
) : Closeable {

    private val logger = LoggerFactory.getLogger(SmbSession::class.java)
    /** Current lifecycle state of this session. Volatile for safe publication. */
    @Volatile
    var state: ConnectionState = ConnectionState.DISCONNECTED
        private set

    /** Server-assigned session ID. Zero until the first session setup response. */
    var sessionId: Long = 0L
        private set

    /** Client GUID generated at session creation, sent during negotiate. */
    val clientGuid: UUID = UUID.randomUUID()

    /** Session signing key derived from the NTLM exchange via [KeyDerivation]. */
    private var signingKey: ByteArray? = null

    /** Client-to-server (C2S) encryption key derived via [KeyDerivation]. */
    private var encryptionKey: ByteArray? = null

    /** Server-to-client (S2C) decryption key derived via [KeyDerivation]. */
    private var decryptionKey: ByteArray? = null

    /** Whether the server requires message signing (always true for SMB 3.1.1). */
    var signingRequired: Boolean = false
        private set

    /** Server capabilities taken from the negotiate response. */
    var capabilities: ServerCapabilities? = null
        private set

    /** Maximum read transfer size negotiated with the server. */
    var maxReadSize: Int = 0
        private set

    /** Maximum write transfer size negotiated with the server. */
    var maxWriteSize: Int = 0
        private set

    /** Maximum transact (IOCTL/FSCTL) transfer size negotiated with the server. */
    var maxTransactSize: Int = 0
        private set

    /** Largest READ or WRITE payload that the credits held now pay for, at 64 KiB a credit. */
    internal val creditedPayloadSize: Long
        get() = maxOf(credits.credits, 1) * 65536L

    /** Target hostname used to build UNC paths. */
    private var host: String = ""

    // region Subsystem references

    /** Message ID allocator and pending request mapper for async command handling. */
    val messageIds = PendingRequests()

    /** Cumulative preauthentication integrity hash. */
    private val preauthHash = PreauthHash()

    /** Request credit flow control over the session lifetime. */
    private val credits = CreditPool()

    /** Per-PDU message signer built from [signingKey]. Non-null once authenticated. */
    private var signer: MessageSigner? = null

    /** Active tree connections keyed by tree ID (returned by TREE_CONNECT). */
    val trees = ConcurrentHashMap<UInt, TreeConnection>()
    /** Whether session-level wire encryption is enabled. Set when server returns SMB2_SESSION_FLAG_ENCRYPT_DATA or by [enableEncryption]. */
    var encryptSession: Boolean = false

    /** Coroutine scope that owns the background receive loop. Cancelled on [close]. */
    private var scope: CoroutineScope? = null

    /** Handle to the running receive-loop coroutine. */
    private var receiveJob: Job? = null

    /** Set by the first [close]; a failed negotiate or a lost connection sets [state] to CLOSED before it. */
    private val closed = AtomicBoolean(false)
    // endregion

    /**
     * Connects to the SMB server at [host]:[port] via the transport.
     *
     * Transitions the state from [ConnectionState.DISCONNECTED] to
     * [ConnectionState.CONNECTED]. Throws if already connected.
     *
     * @param host server hostname or IP address
     * @param port TCP port (default 445)
     */
    suspend fun connect(host: String, port: Int = 445) {
        check(state == ConnectionState.DISCONNECTED) {
            "Cannot connect: state is $state, expected DISCONNECTED"
        }
        this.host = host
        transport.connect(host, port)
        // Set only after transport.connect returns, so a failed connect leaves the session
        // DISCONNECTED and connect may be called again.
        state = ConnectionState.CONNECTED
    }

    /**
     * Sends a negotiate request for SMB 3.1.1 and processes the server's response.
     *
     * The server selects the dialect, capabilities, cipher, and maximum
     * transfer sizes that both sides will use for the lifetime of the session.
     *
     * Transitions from [ConnectionState.CONNECTED] to
     * [ConnectionState.NEGOTIATED].
     *
     * @throws SmbProtocolException if the server returns a non-success status
     * @throws SmbConnectionLostException if the connection is lost
     */
    suspend fun negotiate() {
        check(state == ConnectionState.CONNECTED) {
            "Cannot negotiate: state is $state, expected CONNECTED"
        }

        try {
            val request = NegotiateRequest(
                SecurityMode.SIGNING_ENABLED.toUShort(),
                Capabilities.LARGE_MTU or Capabilities.ENCRYPTION,
                clientGuid,
                listOf(SmbConstants.DIALECT_3_1_1),
            )

            val header = Smb2Header(
                command = Smb2Command.NEGOTIATE,
                creditRequestResponse = 1u,
                messageId = messageIds.allocateMessageId(),
            )

            val requestBuffer = Buffer()
            header.writeTo(requestBuffer)
            request.writeTo(requestBuffer)

            // Update preauth hash with the negotiate request
            val requestBytes = requestBuffer.copy().readByteArray()
            // The NEGOTIATE request must enter the hash before its response. The copy leaves
            // requestBuffer whole for send, which drains it.
            preauthHash.update(requestBytes)

            transport.send(requestBuffer)

            // Receive and decode the negotiate response
            val responseBuffer = transport.receive()

            // Update preauth hash with negotiate response
            val responseBytes = responseBuffer.copy().readByteArray()
            preauthHash.update(responseBytes)

            // decode consumes responseBuffer, which is why the hash above takes a copy first.
            val (respHeader, respBody) = decode(responseBuffer)

            if (respHeader.status != NtStatus.SUCCESS) {
                throw ErrorMapper.mapStatus(respHeader.status)
            }

            // A body of any other type throws ClassCastException, which the catch below handles
            // like any other failure.
            val negotiateResponse = respBody as NegotiateResponse

            // Verify the server selected SMB 3.1.1
            if (negotiateResponse.dialectRevision != SmbConstants.DIALECT_3_1_1) {
                throw SmbProtocolException(
                    "Server selected dialect 0x${negotiateResponse.dialectRevision.toString(16)}, " +
                        "expected 3.1.1 (0x0311)",
                    0u,
                )
            }

            // Populate session state from negotiate response
            maxTransactSize = negotiateResponse.maxTransactSize.toInt()
            maxReadSize = negotiateResponse.maxReadSize.toInt()
            maxWriteSize = negotiateResponse.maxWriteSize.toInt()

            // Signing is always treated as required
            signingRequired = true

            capabilities = ServerCapabilities(
                serverGuid = negotiateResponse.serverGuid,
                capabilities = negotiateResponse.capabilities,
                maxTransactSize = negotiateResponse.maxTransactSize,
                maxReadSize = negotiateResponse.maxReadSize,
                maxWriteSize = negotiateResponse.maxWriteSize,
                signingRequired = signingRequired,
                selectedCipherId = negotiateResponse.selectedCipherId,
            )

            // Initialize credits from negotiate response
            credits.setCredits(
                (respHeader.creditRequestResponse and 0xFFFFu).toInt(),
            )

            state = ConnectionState.NEGOTIATED
        } catch (e: Exception) {
            // Any failure, including a response body of the wrong type, leaves the session CLOSED.
            // Because connect accepts only DISCONNECTED, a failed session cannot be reused, but it
            // must still be closed to release the transport.
            state = ConnectionState.CLOSED
            throw e
        }
    }

    /**
     * Completes the NTLM authentication handshake.
     *
     * Uses [authProvider] to generate the NTLM Negotiate message, sends it
     * in a [SessionSetupRequest], and answers each Challenge response with
     * an Authenticate message until the server reports success. After success,
     * derives the session keys via [KeyDerivation] and sets up the [MessageSigner]
     * and, if the server asks for it, the [MessageEncryptor].
     *
     * Transitions from [ConnectionState.NEGOTIATED] to
     * [ConnectionState.AUTHENTICATED] and starts the background receive loop.
     *
     * @throws SmbConnectionLostException if the connection is lost
     */
    suspend fun authenticate() {
        check(state == ConnectionState.NEGOTIATED) {
            "Cannot authenticate: state is $state, expected NEGOTIATED"
        }

        try {
            var token = authProvider.createNegotiateMessage()

            while (true) {
                // Send the current NTLM token
                val setupRequest = SessionSetupRequest(
                    securityMode = SigningModes.SIGNING_ENABLED.toUByte(),
                    capabilities = 0u,
                    previousSessionId = 0L,
                    securityBuffer = token,
                )

                // Each leg spends a credit; its reply grants new ones
                credits.acquire(1)
                val header = Smb2Header(
                    command = Smb2Command.SESSION_SETUP,
                    creditRequestResponse = 1u,
                    messageId = messageIds.allocateMessageId(),
                    sessionId = sessionId,
                )

                val setupBuffer = Buffer()
                header.writeTo(setupBuffer)
                setupRequest.writeTo(setupBuffer)
                val setupBytes = setupBuffer.copy().readByteArray()
                // Every SESSION_SETUP request is hashed before it is sent, in the order the bytes
                // go out. The hash is cumulative, so reordering any update changes every derived
                // key.
                preauthHash.update(setupBytes)
                transport.send(setupBuffer)

                // Receive the server's answer
                val responseBuffer = transport.receive()
                // decode consumes responseBuffer, so its raw bytes are copied first. They are
                // hashed only when the reply is a challenge, so the final SUCCESS reply never
                // enters the preauth hash, and the keys below come from a hash that ends with the
                // last SESSION_SETUP request.
                val respBytes = responseBuffer.copy().readByteArray()
                val (respHeader, respBody) = decode(responseBuffer)
                // Credits granted by the reply are added before the status check, so grants
                // carried on an error reply still count.
                credits.addCredits((respHeader.creditRequestResponse and 0xFFFFu).toInt())

                if (respHeader.status != NtStatus.SUCCESS && respHeader.status != NtStatus.MORE_PROCESSING_REQUIRED) {
                    // STATUS_MORE_PROCESSING_REQUIRED is expected for the challenge
                    throw ErrorMapper.mapStatus(respHeader.status)
                }

                val sessionSetupResponse = respBody as SessionSetupResponse
                // The server-assigned ID is stored on every leg so the next SESSION_SETUP request
                // carries it in its header.
                sessionId = respHeader.sessionId

                // STATUS_MORE_PROCESSING_REQUIRED: the security blob contains the NTLM CHALLENGE token
                if (respHeader.status == NtStatus.MORE_PROCESSING_REQUIRED) {
                    // Update preauth hash with challenge response
                    preauthHash.update(respBytes)

                    token = authProvider.createAuthenticateMessage(sessionSetupResponse.securityBuffer)
                    // The next pass sends the Authenticate token under the session ID just stored.
                    continue
                }

                if (respHeader.status == NtStatus.SUCCESS) {
                    // Derive session keys from NTLM session key
                    val sessionKey = authProvider.getExportedSessionKey()

                    // Use cumulative preauth hash from NEGOTIATE + SESSION_SETUP
                    val preauthHashValue = preauthHash.getHash()
                    // Only the size of the session key is logged, never its bytes.
                    logger.trace("SMB: sessionKey({})", sessionKey.size)
                    logger.trace("SMB: preauthHash({})={}", preauthHashValue.size,
                        preauthHashValue.joinToString("") { "%02x".format(it) })

                    val sKey = KeyDerivation.deriveKey(
                        sessionKey,
                        "SMBSigningKey",
                        preauthHashValue,
                        128,
                    )
                    signingKey = sKey
                    logger.trace("SMB: signingKey({})", sKey.size)

                    this.signer = MessageSigner(sKey)

                    encryptionKey = KeyDerivation.deriveKey(
                        sessionKey,
                        "SMBC2SCipherKey",
                        preauthHashValue,
                        128,
                    )

                    decryptionKey = KeyDerivation.deriveKey(
                        sessionKey,
                        "SMBS2CCipherKey",
                        preauthHashValue,
                        128,
                    )

                    // Check session encryption flag (SMB2_SESSION_FLAG_ENCRYPT_DATA)
                    if ((sessionSetupResponse.sessionFlags.toUInt() and
                            SessionSetupResponse.SESSION_FLAG_ENCRYPT_DATA.toUInt()) != 0u) {
                        enableEncryption()
                    }

                    // Set before startReceiveLoop because the loop runs only while the state is
                    // AUTHENTICATED; starting the loop first would let it exit at once.
                    state = ConnectionState.AUTHENTICATED

                    // Start background receive loop
                    startReceiveLoop()

                    logger.debug("SMB: authenticate complete: state={} signingRequired={} encryptSession={}",
                        state, signingRequired, encryptSession)
                    logger.debug("SMB:   signingKey={}, messageSigner={}, encryptionEngine.isActive={}, credits={}",
                        signingKey?.let { "present(${it.size} bytes)" } ?: "null",
                        if (signer != null) "present" else "null",
                        encryptor.isInitialized,
                        credits.credits)
                    return
                }

                throw ErrorMapper.mapStatus(respHeader.status)
            }
        } catch (e: Exception) {
            // As with negotiate, a failed handshake leaves the session CLOSED and the receive loop
            // never starts.
            state = ConnectionState.CLOSED
            throw e
        }
    }

    /**
     * Enables session-level wire encryption.
     *
     * This is called either automatically by the server's encryption flag in
     * the [SessionSetupResponse], or manually before establishing tree
     * connections to encrypted shares. Sets [encryptSession] to true and
     * initializes the transport encryptor with [encryptionKey] and
     * [decryptionKey].
     *
     * @throws IllegalStateException if keys have not been derived
     */
    fun enableEncryption() {
        // Both keys are checked before encryptSession is set, so a missing key leaves the flag
        // false.
        val encKey = encryptionKey ?: throw IllegalStateException("No encryption key — authenticate first")
        val decKey = decryptionKey ?: throw IllegalStateException("No decryption key — authenticate first")
        encryptSession = true
        // Uses the sessionId stored from the last SESSION_SETUP reply, so this must run only after
        // authentication has set it.
        encryptor.initialize(encKey, decKey, sessionId)
    }

    /**
     * Starts the background receive loop coroutine.
     *
     * The loop receives PDUs from the transport, decrypts them if needed,
     * verifies their signatures, and dispatches responses via [messageIds].
     * Must be called after [authenticate] succeeds.
     */
    private fun startReceiveLoop() {
        // SupervisorJob keeps a failing child from cancelling the scope; close cancels the scope,
        // which stops the loop.
        val newScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        scope = newScope
        receiveJob = newScope.launch {
            receiveLoop()
        }
    }

    /**
     * Background loop that continuously receives, decrypts, verifies,
     * and dispatches incoming PDUs.
     *
     * Runs while the session stays in [ConnectionState.AUTHENTICATED].
     */
    private suspend fun receiveLoop() {
        logger.debug("SMB: receiveLoop started, state={}", state)
        try {
            while (state == ConnectionState.AUTHENTICATED) {
                // A read timeout with nothing outstanding is an idle connection, not a silent server
                val idle = messageIds.pendingCount == 0
                val received = try {
                    transport.receive()
                } catch (e: SmbConnectionLostException) {
                    // idle is sampled before the blocking receive. A timeout is skipped only when
                    // no request was outstanding at that point; any other connection loss ends the
                    // loop.
                    if (idle && (e.cause is TimeoutCancellationException || e.cause is SocketTimeoutException)) continue
                    throw e
                }
                // Any other exception thrown while processing a PDU ends the loop through the
                // generic handler below, which closes the session and fails every pending request.
                processPdu(received)
            }
        } catch (e: SmbConnectionLostException) {
            logger.warn("SMB: receiveLoop connection lost: {}", e.message)
            state = ConnectionState.CLOSED
            messageIds.failAll(e)
        } catch (e: CancellationException) {
            // On the JVM, coroutine cancellation throws this exception type. Catching it ahead of
            // the generic handler keeps a normal close from being logged as an error or failing
            // pending requests a second time.
            logger.debug("SMB: receiveLoop cancelled")
            // Normal shutdown
        } catch (e: Exception) {
            logger.error("SMB: receiveLoop {}: {}", e.javaClass.simpleName, e.message, e)
            state = ConnectionState.CLOSED
            messageIds.failAll(
                SmbConnectionLostException("Receive loop error: ${e.message}", e),
            )
        }
    }

    /**
     * Processes a single received PDU: decrypt, verify signature, dispatch.
     */
    private fun processPdu(received: Buffer) {
        // Peek at the protocol ID
        val peek = received.copy()
        val peekBytes = ByteArray(4)
        // A PDU shorter than four bytes leaves peekBytes zero-filled, so it never matches the
        // transform protocol ID and is handled as plaintext. Reading from the copy leaves received
        // whole for decrypt.
        if (peek.size >= 4) peek.read(peekBytes, 0, 4)
        val isEncrypted = peekBytes[0] == 0xFD.toByte() && peekBytes[1] == 'S'.code.toByte() && peekBytes[2] == 'M'.code.toByte() && peekBytes[3] == 'B'.code.toByte()

        // Decrypt if this is a TRANSFORM_HEADER (SMB3) PDU
        val decrypted = if (isEncrypted) {
            encryptor.decrypt(received)
        } else {
            received
        }

        // The PDU bytes, decoded and verified below and dumped for debugging
        val pduBytes = decrypted.copy().readByteArray()
        // pduBytes is read once and used both for decode and for the signature check, so the
        // verified bytes are exactly the decoded ones; only the first 80 bytes are logged.
        val pduPrefix = pduBytes.take(80).joinToString(" ") { "%02x".format(it) }
        logger.debug("SMB: receiveLoop RAW PDU ({} bytes): {}", pduBytes.size, pduPrefix)

        // Decode the response
        val (header, body) = decode(Buffer().apply { write(pduBytes) })
        logger.debug("SMB: receiveLoop cmd={} status=0x{} ({})",
            header.command, "%08x".format(header.status.toInt()), NtStatus.nameOf(header.status) ?: "unknown")

        // Verify signature (skip for encrypted messages, PENDING, or unsolicited messages with message ID -1);
        // a reply without the signed flag fails it too, as signing is required
        if (!isEncrypted && header.status != NtStatus.PENDING && header.messageId != -1L
            && signingRequired) {
            val signer = this.signer
            if (signer != null) {
                signer.verify(pduBytes)
            }
        }

        // Update credits
        credits.addCredits((header.creditRequestResponse and 0xFFFFu).toInt())

        // Dispatch: STATUS_PENDING registers the async ID; final requests complete by message ID
        if (header.status != NtStatus.PENDING) {
            // Check if this is an async correlation (ASYNC flag set)
            val effectiveId = if ((header.flags and SmbConstants.HEADER_FLAG_ASYNC) != 0u) {
                // A final reply to an async request may be keyed by its async ID; removeAsyncId
                // maps it back to the original message ID, and the header's message ID is used
                // when no mapping exists.
                messageIds.removeAsyncId(header.asyncId) ?: header.messageId
            } else {
                header.messageId
            }
            messageIds.complete(effectiveId, Pair(header, body))
        } else {
            // STATUS_PENDING: register the async ID so final response can be matched
            messageIds.registerAsyncId(header.asyncId, header.messageId)
        }
    }

    /**
     * Sends any SMB 2.0+ request and returns the server's decoded response.
     *
     * This is the core dispatch primitive that all higher-level operations
     * (file open, read, write, etc.) delegate to.
     *
     * Flow:
     * 1. Checks session is authenticated
     * 2. Acquires credits from [credits]
     * 3. Allocates a message ID and registers with [messageIds]
     * 4. Builds the [Smb2Header] with computed credit charge
     * 5. Serializes header + request body
     * 6. Signs the PDU if required, or encrypts if the encryptor is
     *    initialized
     * 7. Sends via [transport]
     * 8. Waits for response via the deferred in [messageIds]
     * 9. Returns the decoded response
     *
     * @param treeId the tree connection ID (0 for non-tree-scoped commands)
     * @param request the SMB request to dispatch
     * @param creditCost the payload size hint used to compute credit charge
     *   (0 for header-only commands; byte count for READ/WRITE/IOCTL)
     * @return the decoded response header and body
     * @throws SmbProtocolException if the server returns a non-success status
     * @throws SmbConnectionLostException if the session is not authenticated
     *   or the connection drops mid-request
     */
    suspend fun sendRequest(
        treeId: UInt,
        request: Smb2Request,
        creditCost: Int = 0,
    ): Pair<Smb2Header, Smb2Response?> {
        if (state != ConnectionState.AUTHENTICATED) {
            throw SmbConnectionLostException("Session is not authenticated (state=$state)")
        }

        // 1. Compute and acquire credits
        val command = request.command
        // Only these commands are charged by payload size; every other command costs one credit
        // whatever creditCost is.
        val creditCharge = if (command == Smb2Command.READ ||
            command == Smb2Command.WRITE ||
            command == Smb2Command.IOCTL ||
            command == Smb2Command.QUERY_DIRECTORY) {
            CreditPool.calculateCreditCharge(creditCost)
        } else {
            1
        }
        logger.debug("SMB: credits available={} needed={}", credits.credits, creditCharge)
        // Credits are acquired before the message ID is allocated, and a charge of N reserves N
        // consecutive message IDs.
        credits.acquire(creditCharge)

        // 2. Allocate messageId and register; a multi-credit request reserves a consecutive range
        val messageId = messageIds.allocateMessageId(creditCharge)

        // 3. Build the PDU
        val header = Smb2Header(
            command = command,
            creditCharge = creditCharge.toUShort(),
            creditRequestResponse = CreditPool.BATCH_CREDITS.toUShort(),
            flags = 0u,
            messageId = messageId,
            treeId = treeId,
            sessionId = sessionId,
        )

        val requestBuffer = Buffer()
        header.writeTo(requestBuffer)
        request.writeTo(requestBuffer)
        // readByteArray drains requestBuffer, so from here pduBytes is the only copy of the PDU,
        // and signing changes it in place.
        val pduBytes = requestBuffer.readByteArray()

        // 4. Sign if signing is required (unless encryption handles integrity)
        val encrypted = encryptor.isInitialized
        val shouldSign = MessageSigner.shouldSign(signingRequired, encrypted)
        if (shouldSign) {
            val signer = this.signer ?: throw SmbProtocolException(
                "Signing required but no signing key available",
                0u,
            )
            // Set signed flag in the header flags (bytes 16-19)
            val flags = ((pduBytes[16].toInt() and 0xFF) or
                ((pduBytes[17].toInt() and 0xFF) shl 8) or
                ((pduBytes[18].toInt() and 0xFF) shl 16) or
                ((pduBytes[19].toInt() and 0xFF) shl 24)).toUInt()
            // The signed flag goes in before signing because the signature is computed over the
            // whole PDU, header flags included; changing any byte afterwards would break it.
            val signedFlags = (flags or SmbConstants.HEADER_FLAG_SIGNED).toInt()
            // Written back little-endian in place; for example, flags 0x00000001 are the bytes 01
            // 00 00 00 at offsets 16 to 19.
            pduBytes[16] = (signedFlags and 0xFF).toByte()
            pduBytes[17] = ((signedFlags shr 8) and 0xFF).toByte()
            pduBytes[18] = ((signedFlags shr 16) and 0xFF).toByte()
            pduBytes[19] = ((signedFlags shr 24) and 0xFF).toByte()
            signer.sign(pduBytes)
        }

        // 5. Register the deferred for the response
        val responseDeferred = messageIds.register(messageId)

        // 6. Build output buffer (encrypted or plaintext)
        val outputBuffer = if (encrypted) {
            // When the encryptor is active the whole PDU is encrypted, after any signing above.
            val plainBuffer = Buffer()
            plainBuffer.write(pduBytes)
            encryptor.encrypt(plainBuffer)
        } else {
            val plainBuffer = Buffer()
            plainBuffer.write(pduBytes)
            plainBuffer
        }

        // 7. Send
        logger.debug("SMB: sendRequest command={} msgId={} treeId={} sessionId={}", command, messageId, treeId, sessionId)
        logger.debug("SMB:   signed={} encrypted={} pduSize={}",
            MessageSigner.shouldSign(signingRequired, encrypted), encrypted, pduBytes.size)
        // The response deferred was registered before this send, so a reply the receive loop
        // handles immediately still finds its entry.
        transport.send(outputBuffer)

        // 8. Wait for the response
        val (responseHeader, responseBody) = responseDeferred.await()

        // 9. Post-process: update credits (already done in processPdu), check status
        if (responseHeader.status != NtStatus.SUCCESS) {
            // STATUS_NO_MORE_FILES is returned to the caller instead of being thrown
            if (responseHeader.status != NtStatus.NO_MORE_FILES) {
                throw ErrorMapper.mapStatus(responseHeader.status)
            }
        }

        return Pair(responseHeader, responseBody)
    }

    /**
     * Establishes a tree connection to the specified share.
     *
     * If the server requires encryption on the share (SMB2_SHAREFLAG_ENCRYPT_DATA)
     * and the encryptor is not yet initialized, this method initializes it with
     * the keys derived during authentication before creating the tree connection.
     *
     * @param path share name; the UNC path is built from the connected host
     * @return a [TreeConnection] representing the opened tree
     * @throws SmbProtocolException if the server rejects the tree connect
     */
    suspend fun treeConnect(path: String): TreeConnection {
        check(state == ConnectionState.AUTHENTICATED) {
            "Cannot tree connect: state is $state, expected AUTHENTICATED"
        }

        // The UNC path uses the host given to connect
        val uncPath = "\\\\${host}\\${path}"
        logger.debug("SMB: treeConnect uncPath='{}'", uncPath)
        // For example, host "fs01" and path "share" give \\fs01\share.
        val request = TreeConnectRequest(
            path = uncPath,
        )

        // sendRequest already throws for every status except SUCCESS and NO_MORE_FILES.
        val (header, body) = sendRequest(treeId = 0u, request = request)

        if (header.status != NtStatus.SUCCESS) {
            throw ErrorMapper.mapStatus(header.status)
        }

        val treeResponse = body as TreeConnectResponse
        val treeId = header.treeId

        // If the server requires encryption on this tree and encryption
        // isn't yet active, enable it using keys derived during authentication.
        val treeRequiresEncryption = (treeResponse.shareFlags and FlagConstants.SHAREFLAG_ENCRYPT_DATA.toUInt()) != 0u
        if (treeRequiresEncryption && !encryptor.isInitialized) {
            val enc = encryptionKey  // Already set during authenticate()
            val dec = decryptionKey
            if (enc != null && dec != null) {
                encryptor.initialize(enc, dec, sessionId)
            }
        }

        val tree = TreeConnection(
            treeId = treeId,
            shareName = path,
            shareFlags = treeResponse.shareFlags,
            encryptShare = treeRequiresEncryption,
            session = this,
        )
        // If the server returns a tree ID already held, the new connection replaces the earlier
        // entry.
        trees[treeId] = tree
        return tree

    }

    /**
     * Removes a tree connection from [trees].
     *
     * @param treeId the tree ID to disconnect
     */
    suspend fun treeDisconnect(treeId: UInt) {
        // Only the local entry is dropped; no request is sent to the server.
        trees.remove(treeId)
    }

    /**
     * Closes the session and the underlying transport.
     *
     * Cancels the receive loop coroutine, fails all pending requests
     * with [SmbConnectionLostException], and closes the transport.
     * No-op if [close] was called before; a session that failed or lost its
     * connection, and so is already in [ConnectionState.CLOSED], is still released.
     */
    override fun close() {
        // compareAndSet lets exactly one caller run the shutdown, even when several threads call
        // close at once.
        if (!closed.compareAndSet(false, true)) return
        // CLOSED is set first so the receive loop's while condition fails and sendRequest rejects
        // new requests while shutdown proceeds.
        state = ConnectionState.CLOSED
        scope?.cancel()
        scope = null
        receiveJob = null
        // Pending callers are failed before the transport closes, so none keeps waiting on a reply
        // that can no longer arrive.
        messageIds.failAll(SmbConnectionLostException("Session closed"))
        trees.clear()
        transport.close()
    }


}
