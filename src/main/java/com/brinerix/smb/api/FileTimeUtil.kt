/*
 * Converts a Windows FILETIME, counted in 100-nanosecond intervals since 1601, into a Java
 * Instant.
 */
package com.brinerix.smb.api

import java.time.Instant

const val FILETIME_EPOCH_DIFF = 116444736000000000L
private const val INTERVALS_PER_SECOND = 10000000L

internal fun fileTimeToInstant(fileTime: Long): Instant {
  val unixNanos = fileTime - FILETIME_EPOCH_DIFF
  val seconds = unixNanos / INTERVALS_PER_SECOND
  // Leftover intervals times 100 give nanoseconds, e.g. DIFF + 15000001 gives 1 second and
  // 500000100 ns.
  val nanoRemainder = (unixNanos % INTERVALS_PER_SECOND) * 100
  return Instant.ofEpochSecond(seconds, nanoRemainder)
}
