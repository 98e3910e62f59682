/*
 * Carries the username, password and domain that SmbClient passes into NtlmSession.
 */
package com.brinerix.smb.api

data class NtlmCredentials(
  val username: String,
  val password: String,
  val domain: String = "",
) : SmbCredentials
