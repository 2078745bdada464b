package com.sydevia.cashier

/**
 * Cashier tablet activation retry state.
 * Retries start after 30s and back off exponentially, capped at 5 min; once refusals have
 * lasted 24h the state escalates to SUPPORT.
 */
object StoreClaim {
    const val FIRST_DELAY_MS = 30_000L
    const val MAX_DELAY_MS = 5 * 60_000L
    const val SUPPORT_AFTER_MS = 24 * 3_600_000L

    fun delayMs(refusals: Int): Long {
        var d = FIRST_DELAY_MS
        // Doubling stops at the cap, so large refusal counts cannot overflow. Refusals 1→30s,
        // 2→60s, 3→120s, 4→240s, 5+→300s; zero or less gives 30s.
        for (i in 1 until refusals) { if (d >= MAX_DELAY_MS) break; d *= 2 }
        return minOf(d, MAX_DELAY_MS)
    }

    /**
     * -1 means no refusal recorded.
     */
    fun claimed(key: String) = ClaimState(key, ClaimPhase.LIVE, 0, -1L, 0L)
    fun fresh(key: String) = ClaimState(key, ClaimPhase.NONE, 0, -1L, 0L)

    // Card dismissal is per store-key: registering a new key makes a fresh attempt visible
    // even if an older card was dismissed.
    fun dismissed(db: Db, s: ClaimState): Boolean = db.meta("dismiss.claimCard.${s.key}") == "1"
    fun dismiss(db: Db, s: ClaimState) = db.setMeta("dismiss.claimCard.${s.key}", "1")

    // The server card is shown only in these phases.
    fun showsCard(s: ClaimState) = s.phase == ClaimPhase.AWAITING || s.phase == ClaimPhase.SUPPORT

    // Only a phase change alters what the cashier sees. Refusal/backoff counters change on
    // every failed attempt and are never surfaced, so they must not drive a UI invalidation.
    fun visibleChange(before: ClaimState, after: ClaimState) = before.phase != after.phase

    fun linkText(phase: ClaimPhase, key: String): String = when (phase) {
        ClaimPhase.LIVE -> "تم الربط بنجاح. المرتجعات والطلبات بقت شغالة من التليفون"
        ClaimPhase.SUPPORT -> supportText(key)
        ClaimPhase.AWAITING -> awaitingText(key)
        else -> "الربط ما كملش دلوقتي. جرّب تاني بعد شوية، والبرنامج هيحاول لوحده كمان"
    }

    fun refused(state: ClaimState, key: String, nowMs: Long): ClaimState {
        val refusals = state.refusals + 1
        // Consecutive refusals keep the original start time, so the 24h SUPPORT window covers the
        // whole run. The first refusal, or one with no recorded start, starts the window now.
        val first = if (state.refusals > 0 && state.firstRefusalMs != -1L) state.firstRefusalMs else nowMs
        val phase = if (nowMs - first >= SUPPORT_AFTER_MS) ClaimPhase.SUPPORT else ClaimPhase.AWAITING
        return ClaimState(key, phase, refusals, first, nowMs + delayMs(refusals))
    }

    /**
     * Other errors keep the phase and refusal history and retry after a flat 30s.
     */
    fun otherError(state: ClaimState, key: String, nowMs: Long) =
        ClaimState(key, state.phase, state.refusals, state.firstRefusalMs, nowMs + FIRST_DELAY_MS)

    /**
     * A blank key is never due, and LIVE never retries.
     */
    fun due(state: ClaimState, nowMs: Long): Boolean =
        state.key.isNotBlank() && state.phase != ClaimPhase.LIVE && state.nextAttemptMs <= nowMs

    fun awaitingText(key: String) =
        "المتجر اتعمل ومستني التفعيل. رقم المتجر: $key - البيع شغال عادي على التليفون، والربط بيتكرر لوحده."
    fun supportText(key: String) =
        "ربط المتجر لسه مرفوض بعد 24 ساعة. كلّم الدعم وقوله مفتاح المتجر: $key"
}
