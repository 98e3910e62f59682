package com.brinerix.smb.message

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
    if (header.status != 0u
        && header.status != 0xC0000016u
        && header.status != 0x80000006u) {

        return Pair(header, ErrorResponse(buffer.readByteArray(), header.command))
    }

    // decode body based on command
    val response = when {
        header.command == Smb2Command.NEGOTIATE -> {
            val r = NegotiateResponse.Parser.parse(buffer)
            r
        }
        header.command == Smb2Command.SESSION_SETUP -> {
            val r = SessionSetupResponse.parse(buffer)
            r
        }
        header.command == Smb2Command.LOGOFF -> {
        val r = LogoffResponse.parse(buffer)

        r
    }
        header.command == Smb2Command.TREE_CONNECT -> {
            val r = TreeConnectResponse.parse(buffer)

            r
        }
        header.command == Smb2Command.TREE_DISCONNECT -> {
            val r = TreeDisconnectResponse.parse(buffer)

            r
        }
        header.command == Smb2Command.CREATE -> {
            val r = CreateResponse.parse(buffer)

            r
        }
        header.command == Smb2Command.CLOSE -> {
            val r = CloseResponse.parse(buffer)

            r
        }
        header.command == Smb2Command.READ -> {
            val r = ReadResponse.parse(buffer)

            r
        }
        header.command == Smb2Command.WRITE -> {
            val r = WriteResponse.parse(buffer)

            r
        }
        header.command == Smb2Command.IOCTL -> {
            val r = IoctlResponse.read(buffer)

            r
        }
        header.command == Smb2Command.QUERY_DIRECTORY -> {
            val r = QueryDirectoryResponse.parse(buffer)

            r
        }
        header.command == Smb2Command.SET_INFO -> {
            val r = SetInfoResponse.SetInfoDecoder.decode(buffer)
            r
        }
        else -> throw IllegalArgumentException(
            "Unsupported response command for decode: " +
                    "${header.command}"
        )
    }

    return Pair(header, response)
}
