package com.brinerix.smb.api

import kotlinx.coroutines.flow.FlowCollector

/** Collects the entries of a directory listing into [entries]. */
internal class DirectoryCollector(
    private val entries: MutableList<SmbFileEntry>,
) : FlowCollector<SmbFileEntry> {
    override suspend fun emit(value: SmbFileEntry) {
        entries.add(value)
    }
}
