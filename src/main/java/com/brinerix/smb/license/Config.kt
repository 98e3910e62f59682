/*
 * Holds a compile-time switch that LicenseVerifier.verify checks before any license check.
 */
package com.brinerix.smb.license

object Config {
    const val ENABLED = true
}
