/*
 * Groups the per-client options; DEFAULT sets no license, no socket factory and no forced
 * encryption.
 */
package com.brinerix.smb.api

data class SmbConfig(
  val transferChunkSize: TransferChunkSize = TransferChunkSize.Default,
  val forceEncryption: Boolean = false,
  val socketFactory: SmbSocketFactory? = null,
  val resolveAddresses: Boolean = false,
  val license: SmbLicense? = null,
) {
  companion object {
    val DEFAULT = SmbConfig()
  }
}
