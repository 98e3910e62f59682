/*
 * Turns slash or backslash paths into a backslash form and splits them into path components.
 */
package com.brinerix.smb.api

internal fun normalizePath(path: String): String =
  path.replace('/', '\\')
    .trimStart('\\')
    .trimEnd('\\')
    .replace(Regex("\\\\{2,}"), Regex.escapeReplacement("\\"))

internal fun pathComponents(path: String): List<String> {
  val normalized = normalizePath(path)
  // Without this check, split would return one empty component.
  if (normalized.isEmpty()) return emptyList()
  return normalized.split('\\')
}
