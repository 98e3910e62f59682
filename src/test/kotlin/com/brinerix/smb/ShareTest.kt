/*
 * Exercises the file operations of SmbShare against the plain share of the test Samba server,
 * setting up and checking results directly in the shared folder on disk. JUnit makes a new
 * instance per test, so each test gets its own signed-in share, which is closed after the test.
 * write and read wrap writeFile and readFile with buffered Okio streams.
 */
package com.brinerix.smb

import com.brinerix.smb.api.SmbClient
import com.brinerix.smb.api.SmbConfig
import com.brinerix.smb.api.SmbShare
import com.brinerix.smb.api.TransferChunkSize
import com.brinerix.smb.error.SmbFileNotFoundException
import java.io.File
import java.time.Duration
import java.time.Instant
import kotlin.random.Random
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import okio.buffer

class ShareTest {
    private val dir = SambaServer.plainDir
    private val share = runBlocking { SambaServer.openShare() }
    /**
     * The file is 5 MiB plus 123 bytes, so no chunk size divides it: at 64 KiB it takes 80 full
     * requests and a last one of 123 bytes, and at 16,384 bytes it takes 320 and one of 123.
     */
    private val bigFile = Random.nextBytes(5 * 1024 * 1024 + 123)

    @AfterTest
    fun closeSession() = share.session.close()

    private fun diskFile(name: String, bytes: ByteArray) = File(dir, name).apply { writeBytes(bytes) }

    private suspend fun SmbShare.write(path: String, bytes: ByteArray) = writeFile(path) { sink ->
        sink.buffer().use { it.write(bytes) }
    }

    private suspend fun SmbShare.read(path: String): ByteArray = readFile(path) { it.buffer().readByteArray() }

    @Test
    fun `lists a directory without dot entries`() = runBlocking {
        File(dir, "listed/sub").mkdirs()
        val file = diskFile("listed/a.txt", "abc".toByteArray())
        val entries = share.listDirectory("listed").toList().associateBy { it.name }
        assertEquals(setOf("a.txt", "sub"), entries.keys)
        assertEquals(3L, entries.getValue("a.txt").size)
        assertFalse(entries.getValue("a.txt").isDirectory)
        assertTrue(entries.getValue("sub").isDirectory)
        val modified = Instant.ofEpochMilli(file.lastModified())
        // The times are compared within two seconds either way, because the server's timestamp and
        // the disk file's millisecond stamp need not match exactly.
        assertTrue(Duration.between(entries.getValue("a.txt").lastModifiedTime, modified).abs().seconds < 2)
    }

    @Test
    fun `creates nested directories, again, with slashes, and ignores an empty path`() = runBlocking {
        share.createDirectory("made\\a\\b\\c")
        // Creating the same path a second time must not be an error.
        share.createDirectory("made\\a\\b\\c")
        share.createDirectory("made/x/y")
        share.createDirectory("")
        assertTrue(File(dir, "made/a/b/c").isDirectory)
        assertTrue(File(dir, "made/x/y").isDirectory)
    }

    @Test
    fun `writes a file of several chunks`() = runBlocking {
        share.write("written.bin", bigFile)
        assertContentEquals(bigFile, File(dir, "written.bin").readBytes())
    }

    @Test
    fun `reads a whole file, or only its first bytes`() = runBlocking {
        diskFile("read.bin", bigFile)
        assertContentEquals(bigFile, share.read("read.bin"))
        // The block reads 10 bytes and returns, and ReadPump then closes the source. Its next
        // write into the pipe ends in an IOException that stops the remaining READ requests.
        val head = share.readFile("read.bin") { it.buffer().readByteArray(10) }
        assertContentEquals(bigFile.copyOf(10), head)
    }

    @Test
    fun `copies a file on the server`() = runBlocking {
        diskFile("copy-src.bin", bigFile)
        share.copyFile("copy-src.bin", "copy-dst.bin")
        assertContentEquals(bigFile, File(dir, "copy-dst.bin").readBytes())
    }

    @Test
    fun `renames a file`() = runBlocking {
        diskFile("old-name.txt", "renamed".toByteArray())
        share.rename("old-name.txt", "new-name.txt")
        assertFalse(File(dir, "old-name.txt").exists())
        assertEquals("renamed", File(dir, "new-name.txt").readText())
    }

    @Test
    fun `deletes a file and an empty directory, and reports a missing file`() = runBlocking {
        diskFile("gone.txt", "x".toByteArray())
        File(dir, "gone-dir").mkdirs()
        share.delete("gone.txt")
        share.delete("gone-dir")
        // A second delete of the same name must report the file as missing instead of passing
        // silently.
        assertFailsWith<SmbFileNotFoundException> { share.delete("gone.txt") }
        assertFailsWith<SmbFileNotFoundException> { share.read("gone.txt") }
        assertFalse(File(dir, "gone.txt").exists())
        assertFalse(File(dir, "gone-dir").exists())
    }

    @Test
    fun `deletes a tree`() = runBlocking {
        File(dir, "tree/a/b").mkdirs()
        diskFile("tree/top.txt", "1".toByteArray())
        diskFile("tree/a/b/leaf.txt", "2".toByteArray())
        share.deleteRecursively("tree")
        assertFalse(File(dir, "tree").exists())
    }

    @Test
    fun `every chunk size moves the same bytes, and one over the server maximum is refused`() = runBlocking {
        val sizes = listOf(TransferChunkSize.Default, TransferChunkSize.ServerMax, TransferChunkSize.Custom(16_384))
        // Each transfer on a fresh session: ServerMax must not wait for credits that never come, and
        // a credit pool that holds more than Samba granted at sign-in gets the connection dropped.
        suspend fun <T> fresh(size: TransferChunkSize, action: suspend (SmbShare) -> T): T {
            val session = SambaServer.openSession()
            val tree = session.treeConnect(SambaServer.PLAIN_SHARE)
            // session.use closes the fresh session whether action returns or throws, so no session
            // outlives its transfer.
            return session.use { action(SmbShare(tree, it, SmbClient.wrap(it), SmbConfig(size))) }
        }
        for (size in sizes) {
            fresh(size) { it.write("chunked.bin", bigFile) }
            // The size in the message shows which setting failed.
            assertContentEquals(bigFile, File(dir, "chunked.bin").readBytes(), "$size")
            assertContentEquals(bigFile, fresh(size) { it.read("chunked.bin") }, "$size")
        }
        // One byte above the server's maximum read size must be refused with an
        // IllegalStateException whose message names both numbers.
        val tooLarge = TransferChunkSize.Custom(share.session.maxReadSize.toLong() + 1)
        val config = SmbConfig(tooLarge)
        // This share is built on the test's own session, so the AfterTest close still covers it.
        val limited = SmbShare(share.treeConnection, share.session, SmbClient.wrap(share.session), config)
        val error = assertFailsWith<IllegalStateException> { limited.read("chunked.bin") }
        assertEquals("transferChunkSize (${tooLarge.bytes}) exceeds server maxReadSize (${share.session.maxReadSize})", error.message)
    }
}
