package com.sydevia.salepush

import java.io.IOException
import java.security.NoSuchAlgorithmException

/** FIFO outbox of sales awaiting or holding a terminal result. */
interface Outbox {
    /**
     * Returns null when no entry has this id. SENT and REJECTED entries are still found.
     */
    fun find(clientSaleId: String): OutboxEntry?
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun add(draft: SaleDraft): OutboxEntry
    @Throws(IOException::class)
    fun update(entry: OutboxEntry)
    /** PENDING entries in insertion (FIFO) order. */
    fun pending(): List<OutboxEntry>
    /** All entries in insertion order, including terminal ones. */
    fun all(): List<OutboxEntry>
}
