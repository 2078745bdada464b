package com.sydevia.salepush

/** One queued sale. [seq] is monotonic and gives FIFO send order. */
data class OutboxEntry(
    val seq: Long,
    val draft: SaleDraft,
    val fingerprint: String,
    val state: OutboxState = OutboxState.PENDING,
    val attempts: Int = 0,
    val nextAttemptAt: Long = 0L,
    val lastOutcome: String? = null,
    val serverSaleId: String? = null,
)
