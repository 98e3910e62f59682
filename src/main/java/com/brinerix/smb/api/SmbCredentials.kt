/*
 * Sealed type for credentials; SmbClient.connect handles only NtlmCredentials.
 */
package com.brinerix.smb.api

sealed interface SmbCredentials
