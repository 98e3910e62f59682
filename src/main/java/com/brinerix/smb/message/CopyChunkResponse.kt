package com.brinerix.smb.message

import okio.Buffer

/**
 * SRV_COPYCHUNK_RESPONSE
 *
 * Reports metrics on a server-side copy operation.
 *
 * Structure (12 bytes):
 * - ChunksWritten (4): Number of chunks written (UInt32)
 * - ChunkBytesWritten (4): Chunk bytes written (UInt32)
 * - TotalBytesWritten (4): Total bytes written (UInt32)
 *
 * Note: These are little-endian UInt32 values (0-4GB range)
 */
data class CopyChunkResponse(
    val chunksWritten: UInt,
    val chunkBytesWritten: UInt,
    val totalBytesWritten: UInt
) {
    override fun toString(): String {
        return "SrvCopychunkResponse(chunksWritten=$chunksWritten, chunkBytesWritten=$chunkBytesWritten, totalBytesWritten=$totalBytesWritten)"
    }

    companion object {
        /**
         * Parse CopyChunkResponse from output data.
         * 
         * Output data layout (12 bytes, no wrapper):
         * - Bytes 0-3: ChunksWritten (LE UInt32)
         * - Bytes 4-7: ChunkBytesWritten (LE UInt32)
         * - Bytes 8-11: TotalBytesWritten (LE UInt32)
         * 
         * @param bs Raw output data
         * @return CopyChunkResponse with parsed metrics
         * @throws IllegalArgumentException if data is too short
         */
        fun parse(bs: ByteArray): CopyChunkResponse {
            require(bs.size >= 12) { "SrvCopychunkResponse data too short: ${bs.size} bytes (need at least 12)" }
            
            val buffer = Buffer()
            buffer.write(bs, 0, 12)
            
            val chunksWritten = buffer.readIntLe().toUInt()  // Bytes 0-3 (LE)
            val chunkBytesWritten = buffer.readIntLe().toUInt()  // Bytes 4-7 (LE)
            val totalBytesWritten = buffer.readIntLe().toUInt()  // Bytes 8-11 (LE)
            
            return CopyChunkResponse(
                chunksWritten = chunksWritten,
                chunkBytesWritten = chunkBytesWritten,
                totalBytesWritten = totalBytesWritten
            )
        }
    }
}
