package com.brinerix.smb.message

import com.brinerix.smb.error.NtStatus
import okio.Buffer

/**
 * Decodes raw SMB2 response bytes into a typed response.
 *
 * Reads the header first to determine command and status,
 * then dispatches to the correct command-specific decoder.
 *
 * On error status response body is stored as ByteArray -
 * no structured parsing on error path.
 *
 * [MS-SMB2] Section 3.2.5.1 - Receiving an SMB2 Message
 *
 * @param buffer bytes received from the server
 * @return the decoded header and response
 */
fun decode(buffer: Buffer): Pair<Smb2Header, Smb2Response> {

    // decode 64 byte smb header
    val header = Smb2Header.HeaderDecoder.decode(buffer)

    // statuses that still carry a regular response body
    if (header.status != NtStatus.SUCCESS
        && header.status != NtStatus.MORE_PROCESSING_REQUIRED
        && header.status != NtStatus.NO_MORE_FILES) {

        // Drains every remaining byte of the buffer into the body, so nothing is left to read
        // after an error response.
        return Pair(header, ErrorResponse(buffer.readByteArray(), header.command))
    }

    // decode body based on command
    val response = when {
        // Each parser starts right after the 64-byte header. Commands without a branch here throw
        // instead of returning a raw body, even with a success status.
        header.command == Smb2Command.NEGOTIATE -> NegotiateResponse.Parser.parse(buffer)
        header.command == Smb2Command.SESSION_SETUP -> SessionSetupResponse.parse(buffer)
        header.command == Smb2Command.LOGOFF -> LogoffResponse.parse(buffer)
        header.command == Smb2Command.TREE_CONNECT -> TreeConnectResponse.parse(buffer)
        header.command == Smb2Command.TREE_DISCONNECT -> TreeDisconnectResponse.parse(buffer)
        header.command == Smb2Command.CREATE -> CreateResponse.parse(buffer)
        header.command == Smb2Command.CLOSE -> CloseResponse.parse(buffer)
        header.command == Smb2Command.READ -> ReadResponse.parse(buffer)
        header.command == Smb2Command.WRITE -> WriteResponse.parse(buffer)
        header.command == Smb2Command.IOCTL -> IoctlResponse.read(buffer)
        header.command == Smb2Command.QUERY_DIRECTORY -> QueryDirectoryResponse.parse(buffer)
        header.command == Smb2Command.SET_INFO -> SetInfoResponse.SetInfoDecoder.decode(buffer)
        else -> throw IllegalArgumentException(
            "Unsupported response command for decode: " +
                    "${header.command}"
        )
    }

    // The header is returned with the body so callers keep messageId, credits and status.
    return Pair(header, response)
}
