package com.brinerix.smb.message

import com.brinerix.smb.connection.SmbConstants
import okio.Buffer

/**
 * [MS-SMB2] Section 2.2.1 - SMB2 Packet Header - SYNC
 *
 * The SMB2 Packet Header is 64 bytes in length and is present in
 * every SMB 2.0 Protocol request and response message.
 *
 * Per-command behavior for [nextCommand], [status], [messageId],
 * [treeId], [sessionId], [asyncId], and [signature] is defined in
 * the individual command sections - [MS-SMB2] Section 3.1.5.
 *
 * Source: [MS-SMB2] Section 2.2.1
 */
data class Smb2Header(

    /**
     * [MS-SMB2] Section 2.2.1 - StructureSize (2 bytes)
     * This field MUST be 64.
     */

    /**
     * [MS-SMB2] Section 2.2.1 - ProtocolId (4 bytes)
     * MUST be [0xFE, 0x53, 0x4D, 0x42]
     */

    /**
     * [MS-SMB2] Section 2.2.1 - Command (2 bytes)
     * Command codes are in [MS-SMB2] Section 2.2.1
     */
    val command: Smb2Command,

    /**
     * [MS-SMB2] Section 2.2.1 - CreditCharge (2 bytes)
     * Operation determines how many credits this operation consumes
     * - Section 3.1.5.2, 3.3.5.2.5
     */
    val creditCharge: UShort = 1u,

    /**
     * [MS-SMB2] Section 2.2.1 - Status (4 bytes) / ChannelSequence (2 bytes)
     * Status is used by the client and the server.
     * ChannelSequence is used by the server.
     * Client sets this to 0.
     */
    val status: UInt = 0u,

    /**
     * [MS-SMB2] Section 2.2.1 - CreditRequest / CreditResponse (2 bytes)
     * Operation determines how many credits to request or grant
     * - Section 3.2.5.1, 3.3.5.2.9
     */
    val creditRequestResponse: UShort = 0u,

    /**
     * [MS-SMB2] Section 2.2.1 - Flags (4 bytes)
     * See SmbConstants for defined values
     */
    val flags: UInt = 0u,


    /**
     * [MS-SMB2] Section 2.2.1 - NextCommand (4 bytes)
     * 8-byte aligned offset to next command in a compounded chain
     * Set to 0 if not used
     */
    val nextCommand: UInt = 0u,

    /**
     * [MS-SMB2] Section 2.2.1 - MessageId (8 bytes)
     * Operation determines how this is set
     * - Section 3.2.4.1.1, 3.3.4.1.2
     */
    val messageId: Long = 0L,

    /**
     * [MS-SMB2] Section 2.2.1 - AsyncId (8 bytes)
     * Reserved if flags SMB2_FLAGS_ASYNC_COMMAND is not set
     */
    val asyncId: Long = 0L,

    /**
     * [MS-SMB2] Section 2.2.1 - TreeId (4 bytes)
     * Present if SMB2_FLAGS_ASYNC_COMMAND is not set.
     * Operation determines how this is set - Section 3.2.4.1.3 3.3.4.1.3
     */
    val treeId: UInt = 0u,

    /**
     * [MS-SMB2] Section 2.2.1 - SessionId (8 bytes)
     * Operation determines how this is set.
     * Connection level operations (NEGOTIATE): MUST be 0
     * Session level operations: MUST be set to Session.SessionId
     * - Section 3.2.4.1.4
     */
    val sessionId: Long = 0L,

    /**
     * [MS-SMB2] Section 2.2.1 - Signature (16 bytes)
     * Set if SMB2_FLAGS_SIGNED is set in Flags
     * Operation determines signing computation
     * - Section 3.1.5.1, 3.3.5.1, 3.3.5.2.4
     */
    val signature: ByteArray = ByteArray(16)) {

    /**
     * Signature is compared by content, since comparing the array reference would make two equal
     * decoded headers unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Smb2Header) return false
        return command == other.command && creditCharge == other.creditCharge && status == other.status
                && creditRequestResponse == other.creditRequestResponse && flags == other.flags
                && nextCommand == other.nextCommand && messageId == other.messageId && asyncId == other.asyncId
                && treeId == other.treeId && sessionId == other.sessionId
                && signature.contentEquals(other.signature)
    }

    /**
     * Mirrors equals field for field, using contentHashCode on the signature, so equal headers
     * hash alike.
     */
    override fun hashCode(): Int {
        var result = command.hashCode()
        result = 31 * result + creditCharge.hashCode()
        result = 31 * result + status.hashCode()
        result = 31 * result + creditRequestResponse.hashCode()
        result = 31 * result + flags.hashCode()
        result = 31 * result + nextCommand.hashCode()
        result = 31 * result + messageId.hashCode()
        result = 31 * result + asyncId.hashCode()
        result = 31 * result + treeId.hashCode()
        result = 31 * result + sessionId.hashCode()
        result = 31 * result + signature.contentHashCode()
        return result
    }

    /**
     * Writes exactly 64 little-endian bytes: 4+2+2+4+2+2+4+4+8+8+8+16. Wire order differs from
     * constructor order, with Status before Command. Only one of asyncId or treeId is written,
     * chosen by the async flag. The signature is written as-is, so it must hold 16 bytes to keep
     * the header 64 bytes long.
     */
    fun writeTo(buffer: Buffer) {

        // ProtocolId: 4 bytes
        buffer.write(PROTOCOL_ID)

        // StructureSize: 2 bytes - MUST be 64
        buffer.writeShortLe(STRUCTURE_SIZE)

        // CreditCharge: 2 bytes
        buffer.writeShortLe(creditCharge.toInt())

        // Status / ChannelSequence: 4 bytes
        buffer.writeIntLe(status.toInt())

        // Command: 2 bytes
        buffer.writeShortLe(command.code.toInt())

        // CreditRequest / CreditResponse: 2 bytes
        buffer.writeShortLe(creditRequestResponse.toInt())

        // Flags: 4 bytes
        buffer.writeIntLe(flags.toInt())

        // NextCommand: 4 bytes
        buffer.writeIntLe(nextCommand.toInt())

        // MessageId: 8 bytes
        buffer.writeLongLe(messageId)

        // AsyncId / Reserved + TreeId - Section 2.2.1
        if (flags and SmbConstants.HEADER_FLAG_ASYNC != 0u) {

            // AsyncId: 8 bytes - SMB2_FLAGS_ASYNC_COMMAND set
            buffer.writeLongLe(asyncId)

        } else {

            // Reserved: 4 bytes
            buffer.writeIntLe(0)

            // TreeId: 4 bytes
            buffer.writeIntLe(treeId.toInt())

        }

        // SessionId: 8 bytes
        buffer.writeLongLe(sessionId)

        // Signature: 16 bytes
        buffer.write(signature)

    }

    /**
     * Named companion, so callers reach the decoder as Smb2Header.HeaderDecoder.decode; its
     * constants are shared with writeTo.
     */
    companion object HeaderDecoder {

        // StructureSize MUST be 64 - Section 2.2.1
        const val STRUCTURE_SIZE: Int = 64

        // ProtocolId: [0xFE, 0x53, 0x4D, 0x42] - Section 2.2.1
        val PROTOCOL_ID = byteArrayOf(
            0xFE.toByte(),
            0x53.toByte(),
            0x4D.toByte(),
            0x42.toByte()
        )

        /**
         * Consumes exactly 64 bytes and leaves the buffer at the start of the body. A wrong
         * ProtocolId or StructureSize throws IllegalArgumentException; too few bytes make okio
         * throw EOFException.
         */
        fun decode(buffer: Buffer): Smb2Header {

            // ProtocolId: 4 bytes - must be [0xFE, 0x53, 0x4D, 0x42]
            val protocolId = buffer.readByteArray(4L)

            // Checked first, so non-SMB2 data fails before any further field is parsed.
            require(protocolId.contentEquals(PROTOCOL_ID)) {

                "Invalid SMB2 protocol identifier"

            }

            // StructureSize: 2 bytes
            val structureSize = buffer.readShortLe().toUShort()

            // STRUCTURE_SIZE is compared as UShort because the field is read as a signed short and
            // converted.
            require(structureSize == STRUCTURE_SIZE.toUShort()) {
                "Invalid SMB2 header structure size: $structureSize"
            }

            // CreditCharge: 2 bytes
            val creditCharge = buffer.readShortLe().toUShort()

            // Status / ChannelSequence: 4 bytes
            val status = buffer.readIntLe().toUInt()

            // Command: 2 bytes
            val commandCode = buffer.readShortLe().toUShort()

            val command = Smb2Command.fromCode(commandCode)

            // CreditRequest / CreditResponse: 2 bytes
            val creditRequestResponse = buffer.readShortLe().toUShort()

            // Flags: 4 bytes
            val flags = buffer.readIntLe().toUInt()

            // NextCommand: 4 bytes
            val nextCommand = buffer.readIntLe().toUInt()

            // MessageId: 8 bytes
            val messageId = buffer.readLongLe()

            // AsyncId / Reserved + TreeId - Section 2.2.1
            var asyncId = 0L
            // Whichever of asyncId or treeId the layout omits stays 0, so a header carrying both
            // does not survive writeTo then decode.
            var treeId = 0u

            // The async flag selects the layout of these 8 bytes; reading must match writeTo or
            // every later field shifts.
            if (flags and SmbConstants.HEADER_FLAG_ASYNC != 0u) {

                // AsyncId: 8 bytes - SMB2_FLAGS_ASYNC_COMMAND set
                asyncId = buffer.readLongLe()

            } else {

                // Reserved: 4 bytes
                buffer.readIntLe()

                // TreeId: 4 bytes
                treeId = buffer.readIntLe().toUInt()

            }

            // SessionId: 8 bytes
            val sessionId = buffer.readLongLe()

            // Signature: 16 bytes

            val signature = buffer.readByteArray(16L)

            return Smb2Header(

                command = command,

                creditCharge = creditCharge,

                status = status,

                creditRequestResponse = creditRequestResponse,

                flags = flags,

                nextCommand = nextCommand,

                messageId = messageId,

                asyncId = asyncId,

                treeId = treeId,

                sessionId = sessionId,

                signature = signature

            )
        }
    }
}
