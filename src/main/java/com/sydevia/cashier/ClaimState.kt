package com.sydevia.cashier

class ClaimState(
    val key: String = "",
    val phase: ClaimPhase = ClaimPhase.NONE,
    val refusals: Int = 0,              // عدد مرات الرفض
    val firstRefusalMs: Long = CLAIM_UNSET_MS,
    val nextAttemptMs: Long = 0L        // متى يُسمح بمحاولة جديدة
)
