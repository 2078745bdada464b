package com.sydevia.salepush

import java.io.IOException
import java.security.NoSuchAlgorithmException

/**
 * The facade. Owns the outbox and drives delivery.
 *
 * Delivery invariants:
 *   1. FIFO. The oldest pending sale goes first; younger sales never
 *      overtake it.
 *   2. A terminal rejection shunts the ONE sale (→ REJECTED) instead of
 *      wedging the queue; transient failures stop the drain with
 *      exponential backoff.
 *   3. Fingerprint integrity: the same saleId with a different payload is
 *      refused at enqueue time.
 */
class SalePusher(
    private val settings: PushSettings,
    private val transport: HttpTransport,
    private val outbox: Outbox,
    private val clock: () -> Long = System::currentTimeMillis,
    private val listener: PushListener = PushListener { _, _ -> },
) {
    /** Non-null ⇒ delivery is halted. */
    @Volatile var haltedReason: String? = null
        private set

    private val lock = Any()

    /**
     * Add a sale to the outbox (durable from this point). Idempotent on
     * saleId; a saleId reused with a different payload is a client
     * contract bug → [SaleIdReuseException].
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun enqueue(draft: SaleDraft): OutboxEntry = synchronized(lock) {
        // Runs under the same lock as drain, so a lookup and add cannot interleave with an outbox
        // update.
        val existing = outbox.find(draft.id)
        if (existing != null) {
            if (existing.fingerprint != draft.fingerprint()) {
                throw SaleIdReuseException(draft.id)
            }
            // An identical resubmission returns the stored entry and adds nothing.
            return@synchronized existing
        }
        outbox.add(draft)
    }

    /** Enqueue then drain immediately. The common hot-path call. */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun submit(draft: SaleDraft): List<Pair<String, PushOutcome>> {
        // If enqueue throws, no drain happens.
        enqueue(draft)
        return drain()
    }

    /**
     * Deliver pending sales in FIFO order until one hits a transient
     * failure (retry/backoff) or an operator-attention rejection (block).
     * Safe to call from any thread. Returns the outcomes produced in this pass.
     */
    @Throws(IOException::class)
    fun drain(force: Boolean = false): List<Pair<String, PushOutcome>> {
        val outcomes = mutableListOf<Pair<String, PushOutcome>>()
        synchronized(lock) {
            // A halted pusher returns an empty list and touches nothing; enqueue still works
            // meanwhile.
            if (haltedReason != null) return outcomes
            for (entry in outbox.pending()) {
                // Break rather than skip, so a younger entry never overtakes one that is backing
                // off. force ignores backoff but not the halt.
                if (!force && entry.nextAttemptAt > clock()) break // still backing off (FIFO: wait for it)
                val out = attempt(entry)
                outcomes += entry.draft.id to out
                // Every attempt counts, whatever its disposition, and lastCode always reflects the
                // latest reply.
                val updated = entry.copy(attempts = entry.attempts + 1, lastOutcome = out.code)
                when (out.disposition) {
                    Disposition.DONE -> outbox.update(
                        updated.copy(
                            state = OutboxState.SENT,
                            serverSaleId = when (out) {
                                is PushOutcome.Accepted -> out.saleId
                                is PushOutcome.Duplicate -> out.saleId
                                else -> null
                            },
                        ),
                    )
                    Disposition.REJECTED -> outbox.update(updated.copy(state = OutboxState.REJECTED))
                    Disposition.RETRY -> outbox.update(updated.copy(nextAttemptAt = clock() + backoffMs(updated.attempts)))
                    // The entry stays at the head with nextAttemptAt unchanged, so it keeps
                    // blocking younger sales.
                    Disposition.BLOCKED -> outbox.update(updated) // keeps PENDING
                }
                listener.onOutcome(entry.draft.id, out)
                // a transient failure or a blocking rejection stops this pass
                if (out.disposition == Disposition.RETRY || out.disposition == Disposition.BLOCKED) break
            }
        }
        return outcomes
    }

    /** Re-arm delivery. */
    fun resume() = synchronized(lock) { haltedReason = null }

    /** Halt delivery (the outbox still accepts sales). */
    fun halt(reason: String) = synchronized(lock) { haltedReason = reason }

    fun pendingCount(): Int = outbox.pending().size

    fun rejected(): List<OutboxEntry> = outbox.all().filter { it.state == OutboxState.REJECTED }

    // ── internals ────────────────────────────────────────────────────────────

    private fun attempt(e: OutboxEntry): PushOutcome {
        val base = settings.baseUrl.trim()
        val key = settings.deviceKey.trim()
        if (base.isEmpty() || key.isEmpty()) return PushOutcome.NotConfigured
        // Stripping trailing slashes prevents a double slash before the path.
        val url = base.trimEnd('/') + "/api/v1/pos/sales"
        val headers = mapOf(
            "X-Device-Key" to key,
            "Content-Type" to "application/json; charset=utf-8",
            "Accept" to "application/json",
        )
        // Exceptions other than these two escape drain and leave the entry unchanged.
        return try {
            val outcome = Classifier.classify(transport.post(url, headers, e.draft.toJson()))
            // enrich a clientless price mismatch with our side of the diff
            if (outcome is PushOutcome.PriceMismatch && outcome.clientPrice == null) {
                // Matched on the string form of productId; only the first matching line is used.
                val line = e.draft.items.firstOrNull { "${it.productId}" == outcome.productId }
                line?.unitPrice?.let { outcome.copy(clientPrice = it) } ?: outcome
            } else {
                outcome
            }
        } catch (ex: IOException) {
            PushOutcome.Offline(ex.message ?: ex.javaClass.simpleName)
        } catch (ex: IllegalArgumentException) {
            PushOutcome.BadConfig(ex.message ?: "")
        }
    }

    companion object {
        /** 2 s × 2^n, capped at 5 min. */
        fun backoffMs(attempts: Int): Long {
            // Called with the already-incremented attempt count, so exp is 0 on the first retry.
            // Clamping to 0..10 keeps the shift bounded. Examples: attempts 1 gives 2000 ms, 3
            // gives 8000 ms, 8 gives 256000 ms, and 9 or more gives 300000 ms from the cap.
            val exp = (attempts - 1).coerceAtMost(10).coerceAtLeast(0)
            return minOf(5L * 60_000, 2000L shl exp)
        }
    }
}
