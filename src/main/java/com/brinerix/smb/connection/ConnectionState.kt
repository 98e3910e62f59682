/*
 * Declares five connection lifecycle states as an enum, with no transitions encoded.
 */
package com.brinerix.smb.connection

/**
 * Connection lifecycle states.
 */
enum class ConnectionState {
    DISCONNECTED,
    CONNECTED,
    NEGOTIATED,
    AUTHENTICATED,
    CLOSED,
}
