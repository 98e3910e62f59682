package com.brinerix.smb.message

import okio.Buffer

/**
 * Encodes a list of SrvCopychunk entries into a copy chunk byte array.
 *
 * Chunk list layout:
 * [0..23]   source file resume key (24 bytes)
 * [24..27]  chunk count (UInt32)
 * [28..31]  reserved (UInt32)
 * [32..]    chunk entries (24 bytes each)
 */
object SrvCopychunkEncoder {

    /**
     * The result is 32 + 24 * chunks bytes: three chunks give 104, and an empty list gives the
     * 32-byte header alone with a count of zero.
     */
    fun encode(resumeKey: ByteArray, chunks: List<SrvCopychunk>): ByteArray {

        // Resume key must be exactly 24 bytes
        require(resumeKey.size == 24) {
            "Resume key must be exactly 24 bytes"
        }

        val buffer = Buffer()

        // ChunkHdr: source file resume key (24 bytes)
        buffer.write(resumeKey)

        // ChunkHdr: chunk count (UInt32)
        buffer.writeIntLe(chunks.size)

        // ChunkHdr: reserved 4 byte zero
        buffer.writeIntLe(0)

        // Chunk array, each 24 bytes
        for (chunk in chunks) {

            // SourceOffset (LONGLONG)
            buffer.writeLongLe(chunk.sourceOffset)

            // TargetOffset (LONGLONG)
            buffer.writeLongLe(chunk.targetOffset)

            // Length (ULONG)
            buffer.writeIntLe(chunk.length.toInt())

            // Reserved (ULONG), zero
            buffer.writeIntLe(0)

        }

        return buffer.readByteArray()
    }
}
