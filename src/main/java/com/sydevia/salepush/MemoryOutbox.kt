package com.sydevia.salepush

import java.io.IOException
import java.security.NoSuchAlgorithmException

/** In-memory outbox keyed by client sale id. [persist] is a no-op hook that
 * subclasses can override to store the entries. Entries are returned in
 * [OutboxEntry.seq] order. Access is synchronized on this instance. */
open class MemoryOutbox : Outbox {
    protected val map = LinkedHashMap<String, OutboxEntry>()
    protected var nextSeq: Long = 1

    @Synchronized
    override fun find(clientSaleId: String): OutboxEntry? = map[clientSaleId]

    @Synchronized
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    override fun add(draft: SaleDraft): OutboxEntry {
        // nextSeq advances before fingerprint() and persist() run, so if either throws, seq values
        // have gaps.
        val e = OutboxEntry(nextSeq++, draft, draft.fingerprint())
        // Re-adding an existing id replaces that entry with a fresh seq and PENDING state.
        map[draft.id] = e
        persist()
        return e
    }

    @Synchronized
    @Throws(IOException::class)
    override fun update(entry: OutboxEntry) {
        // An entry whose id was never added is inserted as is.
        map[entry.draft.id] = entry
        persist()
    }

    @Synchronized
    override fun pending(): List<OutboxEntry> =
        map.values.filter { it.state == OutboxState.PENDING }.sortedBy { it.seq }

    @Synchronized
    override fun all(): List<OutboxEntry> = map.values.sortedBy { it.seq }

    @Throws(IOException::class)
    protected open fun persist() {}
}
