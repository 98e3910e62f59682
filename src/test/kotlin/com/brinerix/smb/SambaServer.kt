/*
 * Starts one private smbd for the whole test run. The object's init writes a config for a loopback
 * port with a plain share and a share that requires encryption, adds the test user with smbpasswd,
 * launches smbd and waits until its port accepts connections. openSession and openShare then give
 * tests signed-in sessions. A shutdown hook stops smbd and deletes its temporary tree.
 */
package com.brinerix.smb

import com.brinerix.smb.api.SmbClient
import com.brinerix.smb.api.SmbShare
import com.brinerix.smb.auth.NtlmSession
import com.brinerix.smb.connection.SmbSession
import com.brinerix.smb.crypto.MessageEncryptor
import com.brinerix.smb.transport.TcpTransport
import com.brinerix.smb.transport.Transport
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.util.concurrent.TimeUnit

/**
 * The real SMB server of the tests: Samba's smbd on loopback, with its own config, folders and
 * port, started once for the test run and ended through its process handle when the JVM exits.
 */
object SambaServer {
    const val HOST = "127.0.0.1"
    const val USER = "root"
    const val PASSWORD = "Brinerix-Test-1"
    const val PLAIN_SHARE = "plain"
    const val ENCRYPTED_SHARE = "sealed"

    private val root: File = Files.createTempDirectory("smbd-test").toFile()
    val plainDir = File(root, "plain")
    val encryptedDir = File(root, "sealed")
    /**
     * Binding port 0 lets the OS pick a free port; the socket is then closed so that smbd can bind
     * the same number.
     */
    val port: Int = ServerSocket(0).use { it.localPort }
    private val logFile = File(root, "log/smbd.log")
    /**
     * This is assigned in init, and waitForPort reads it, so the call to waitForPort must stay
     * after the assignment.
     */
    private val process: Process

    /**
     * Runs on first use of the object, after the properties above are set, since the config text
     * uses their values.
     */
    init {
        val smbd = listOf("/usr/sbin/smbd", "/usr/bin/smbd").map(::File).firstOrNull { it.canExecute() }
            ?: error("smbd not found: install Debian's package 'samba' (apt-get install samba)")
        for (dir in listOf("private", "lock", "state", "cache", "pid", "log", "plain", "sealed")) {
            File(root, dir).mkdirs()
        }
        val conf = File(root, "smb.conf")
        conf.writeText(
            """
            [global]
            server role = standalone server
            smb ports = $port
            interfaces = lo
            bind interfaces only = yes
            server min protocol = SMB3_11
            server signing = mandatory
            disable netbios = yes
            load printers = no
            printcap name = /dev/null
            disable spoolss = yes
            private dir = $root/private
            lock directory = $root/lock
            state directory = $root/state
            cache directory = $root/cache
            pid directory = $root/pid
            ncalrpc dir = $root/lock/ncalrpc
            log file = $logFile
            log level = 1
            passdb backend = tdbsam:$root/private/passdb.tdb

            [$PLAIN_SHARE]
            path = $plainDir
            read only = no

            [$ENCRYPTED_SHARE]
            path = $encryptedDir
            read only = no
            smb encrypt = required
            """.trimIndent() + "\n",
        )
        // With -s, smbpasswd reads the new password twice from standard input instead of a
        // terminal, so it is written twice below; -a adds the user to the passdb named in the
        // config.
        val passwd = ProcessBuilder("smbpasswd", "-c", conf.path, "-s", "-a", USER)
            .redirectErrorStream(true).start()
        passwd.outputStream.bufferedWriter().use { it.write("$PASSWORD\n$PASSWORD\n") }
        // The timeout result of waitFor is checked first, because exitValue throws on a process
        // that is still running and && skips it then.
        check(passwd.waitFor(30, TimeUnit.SECONDS) && passwd.exitValue() == 0) {
            "smbpasswd failed: ${passwd.inputStream.bufferedReader().readText()}"
        }
        // setsid: on shutdown smbd signals its whole process group, which must not be the test run's.
        process = ProcessBuilder(
            "setsid", smbd.path, "--foreground", "--no-process-group", "--configfile=${conf.path}",
        ).redirectErrorStream(true).redirectOutput(File(root, "log/stdout.log")).start()
        Runtime.getRuntime().addShutdownHook(
            Thread {
                process.destroy()
                process.waitFor(10, TimeUnit.SECONDS)
                root.deleteRecursively()
            },
        )
        waitForPort()
    }

    private fun waitForPort() {
        // Polls every 100 ms for up to 30 seconds; the check fails early if smbd exits, and its
        // message includes every log file.
        val deadline = System.currentTimeMillis() + 30_000
        while (true) {
            try {
                Socket(HOST, port).close()
                return
            } catch (e: Exception) {
                check(process.isAlive && System.currentTimeMillis() < deadline) {
                    "smbd did not start: ${File(root, "log").listFiles()?.joinToString("\n") { it.readText() }}"
                }
                Thread.sleep(100)
            }
        }
    }

    /** What [SmbClient.connect] builds behind its licence check: a signed-in session. */
    suspend fun openSession(
        password: String = PASSWORD,
        transport: Transport = TcpTransport(),
    ): SmbSession {
        val session = SmbSession(transport, MessageEncryptor(), NtlmSession(USER, password, ""))
        // connect, negotiate and authenticate must run in this order. On any failure the session
        // is closed so that its socket does not outlive the exception, and the exception is then
        // rethrown.
        try {
            session.connect(HOST, port)
            session.negotiate()
            session.authenticate()
        } catch (e: Exception) {
            session.close()
            throw e
        }
        return session
    }

    /** A share on a new signed-in session, as [SmbClient.connectShare] gives it. */
    suspend fun openShare(name: String = PLAIN_SHARE): SmbShare =
        SmbClient.wrap(openSession()).connectShare(name)
}
