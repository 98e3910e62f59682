/*
 * Sets up an authenticated SMB session and hands out shares opened over it. connect picks a
 * transport from the config and an auth handler from the credential type. It then runs connect,
 * negotiate and authenticate, and enables encryption if the config forces it. If any step throws,
 * it closes the session. The client keeps each share by its tree ID until unregisterShare or
 * close, and close shuts the shares before the session.
 */
package com.brinerix.smb.api

import com.brinerix.smb.auth.NtlmSession
import com.brinerix.smb.connection.SmbSession
import com.brinerix.smb.crypto.MessageEncryptor
import com.brinerix.smb.license.LicenseVerifier
import com.brinerix.smb.transport.DirectTcpTransport
import com.brinerix.smb.transport.TcpTransport
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.io.Closeable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

class SmbClient private constructor(
  private val session: SmbSession,
  private val config: SmbConfig,
) : Closeable {
  /**
   * Keyed by tree ID so unregisterShare can drop a share; the concurrent map allows connects and
   * removals from different coroutines.
   */
  private val shares = ConcurrentHashMap<UInt, SmbShare>()
  internal val isEncryptionEnabled: Boolean get() = session.encryptSession
  /**
   * Lets close run only once; connectShare refuses to work after it is set.
   */
  private val closed = AtomicBoolean(false)

  suspend fun connectShare(shareName: String): SmbShare {
    check(!closed.get()) { "SmbClient is closed" }
    logger.debug("SMB: connectShare shareName='{}'", shareName)
    val tree = session.treeConnect(shareName)
    val share = SmbShare(tree, session, this, config)
    // A share is registered only after treeConnect succeeds, so a failed connect leaves nothing to
    // clean up.
    shares[tree.treeId] = share
    logger.debug("SMB: connectShare complete, treeId={}", tree.treeId)
    return share
  }

  internal fun unregisterShare(treeId: UInt) {
    shares.remove(treeId)
  }

  override fun close() {
    if (!closed.compareAndSet(false, true)) return
    // Errors from each share are swallowed, so one failing share does not stop the others or the
    // session from closing.
    shares.values.forEach {
      try { it.close() } catch (_: Exception) {}
    }
    shares.clear()
    try { session.close() } catch (_: Exception) {}
  }

  companion object {
    private val logger: Logger = LoggerFactory.getLogger(SmbClient::class.java)

    suspend fun connect(
      host: String,
      credentials: SmbCredentials,
      port: Int = 445,
      config: SmbConfig = SmbConfig.DEFAULT,
    ): SmbClient {
      LicenseVerifier.verify(config.license)
      // A supplied socket factory selects the blocking transport, which also receives
      // resolveAddresses; otherwise the default transport is used.
      val transport = if (config.socketFactory != null) {
        DirectTcpTransport(config.socketFactory, config.resolveAddresses)
      } else {
        TcpTransport()
      }
      val transportName = if (config.socketFactory != null) "blocking-socket" else "ktor-network"
      logger.debug(
        "SMB: connect host={} port={} forceEncryption={} transport={}",
        host, port, config.forceEncryption, transportName,
      )
      val encryptor = MessageEncryptor()
      // Any credential type other than NtlmCredentials is rejected before a connection is opened.
      val authProcessor = when (credentials) {
        is NtlmCredentials -> NtlmSession(credentials.username, credentials.password, credentials.domain)
        else -> throw IllegalArgumentException("Unsupported credentials type: ${credentials::class.simpleName}")
      }
      val session = SmbSession(transport, encryptor, authProcessor)
      // These steps depend on one another, so they must run in this order; encryption is enabled
      // only after authentication.
      try {
        session.connect(host, port)
        session.negotiate()
        session.authenticate()
        if (config.forceEncryption) session.enableEncryption()
      } catch (e: Exception) {
        logger.debug("SMB: connect failed: {}", e.message)
        session.close()
        throw e
      }
      logger.debug("SMB: connect complete, encryption={}", session.encryptSession)
      return SmbClient(session, config)
    }

    /**
     * Wraps an existing session with default settings and skips the license check and handshake.
     */
    internal fun wrap(session: SmbSession): SmbClient =
      SmbClient(session, SmbConfig.DEFAULT)
  }
}
