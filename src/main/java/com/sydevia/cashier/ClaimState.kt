package com.sydevia.cashier

class ClaimState(
    val key: String = "",
    val phase: ClaimPhase = ClaimPhase.NONE,
    val refusals: Int = 0,              // عدد مرات الرفض
    val firstRefusalMs: Long = -1L,
    val nextAttemptMs: Long = 0L        // متى يُسمح بمحاولة جديدة
)
