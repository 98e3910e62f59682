package com.brinerix.smb.connection

import java.util.UUID

/**
 * Server capabilities discovered during negotiation.
 */
data class ServerCapabilities(
    val serverGuid: UUID,
    val capabilities: UInt,
    val maxTransactSize: UInt,
    val maxReadSize: UInt,
    val maxWriteSize: UInt,
    val signingRequired: Boolean,
    val selectedCipherId: UShort?,
)
