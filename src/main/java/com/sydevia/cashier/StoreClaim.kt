package com.sydevia.cashier

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.view.View
import org.json.JSONObject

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
     * [CLAIM_UNSET_MS] means no refusal recorded.
     */
    fun claimed(key: String) = ClaimState(key, ClaimPhase.LIVE, 0, CLAIM_UNSET_MS, 0L)
    fun fresh(key: String) = ClaimState(key, ClaimPhase.NONE, 0, CLAIM_UNSET_MS, 0L)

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
        val first = if (state.refusals > 0 && state.firstRefusalMs != CLAIM_UNSET_MS) state.firstRefusalMs else nowMs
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

/**
 * Sentinel for firstRefusalMs when no refusal time is saved or the saved value does not parse.
 */
const val CLAIM_UNSET_MS = -1L

/**
 * Process-wide, so the connectivity callback is registered at most once however often
 * storeClaimOnStart runs.
 */
private var claimNetRegistered = false
private var claimRetryRunnable: Runnable? = null

/* ────────────────────────── claim triggers ────────────────────────── */

internal fun Db.claimState(): ClaimState {
    val key = meta("store.claim.key").orEmpty()
    // A missing or unknown phase reads as NONE. The match ignores case, which fits saveClaim
    // writing the lowercased enum name.
    val phase = when ((meta("store.claim.phase").orEmpty()).lowercase()) {
        "awaiting" -> ClaimPhase.AWAITING
        "support" -> ClaimPhase.SUPPORT
        "live" -> ClaimPhase.LIVE
        else -> ClaimPhase.NONE
    }
    return ClaimState(
        key = key,
        phase = phase,
        refusals = meta("store.claim.refusals")?.toIntOrNull() ?: 0,
        firstRefusalMs = meta("store.claim.first")?.toLongOrNull() ?: CLAIM_UNSET_MS,
        nextAttemptMs = meta("store.claim.next")?.toLongOrNull() ?: 0L
    )
}

internal fun Db.saveClaim(s: ClaimState) {
    setMeta("store.claim.key", s.key)
    setMeta("store.claim.phase", s.phase.name.lowercase())
    setMeta("store.claim.refusals", s.refusals.toString())
    setMeta("store.claim.first", s.firstRefusalMs.toString())
    setMeta("store.claim.next", s.nextAttemptMs.toString())
}

/** The store's public key for this branch: read from the account's storefront
 *  record (preferring a key [cfg.localId] owns, as BranchStores.resolve picks it) and
 *  kept in meta `store.publicKey`. Null without a session or when no key is set. */
internal fun MainActivity.storePublicKey(fb: FbStore? = null): String? {
    val store = fb ?: this.fb
    val uid = cfg.localId
    if (uid.isBlank()) return null
    val legacyOk = BranchStores.mayUseLegacy(db.branchId, Branches.list(this).map { it.branchId })
    val key = BranchStores.resolve(uid, store.get("storefronts/$uid"), db.branchId, legacyOk) { k ->
        store.getRaw("storefrontOwnerKeys/$k")
    }?.key ?: return null
    db.setMeta("store.publicKey", key)
    return key
}

/**
 * Makes the signed-in local tenant's storefront pointer name [pub].
 * Returns false when the key, tenant or session is missing; true when the
 * pointer is already right, was written, or the legacy pointer may not be
 * used for this branch set.
 */
internal fun MainActivity.ensureStoreKeyPointerOrThrow(pub: String): Boolean =
    run {
        if (pub.isBlank() || cfg.localId.isBlank() || !cfg.signedIn) return false
        // Returns true, so the caller goes on to claim the key without writing the legacy pointer.
        if (!BranchStores.mayUseLegacy(
                db.branchId,
                Branches.list(this@ensureStoreKeyPointerOrThrow).map { it.branchId })
        ) return true   // legacy pointer not allowed for these branches: leave it
        val ptr = "storefronts/${cfg.localId}/publicStoreKey"
        val current = fb.get("storefronts/${cfg.localId}")?.optString("publicStoreKey").orEmpty()
        if (current == pub) return true
        fb.putValue(ptr, JSONObject.quote(pub))
        true
    }

/** One blocking claim attempt. Never throws; maps the verdict to state. */
internal fun MainActivity.claimStoreKeyOnce(key: String, state: ClaimState): ClaimState {
    // A pointer failure or exception counts as another error, never as a refusal.
    val pointerReady = try {
        ensureStoreKeyPointerOrThrow(key)
    } catch (_: Exception) {
        false
    }
    if (!pointerReady) return StoreClaim.otherError(state, key, System.currentTimeMillis())
    val raw = try {
        fb.getRaw("storefrontOwnerKeys/$key")
    } catch (_: Exception) {
        // A failed read is treated as not owned and falls through to the write attempt.
        null
    }
    // The key is already ours, so it is claimed without a write.
    if (raw == cfg.localId) return StoreClaim.claimed(key)
    return try {
        fb.putValue("storefrontOwnerKeys/$key", JSONObject.quote(cfg.localId))
        StoreClaim.claimed(key)
    } catch (_: Firebase.Denied) {
        StoreClaim.refused(state, key, System.currentTimeMillis())
    } catch (_: Exception) {
        StoreClaim.otherError(state, key, System.currentTimeMillis())
    }
}

/** Run the claim (back-off-gated unless [manual]) off the main thread. It
 *  persists the result, re-arms the retry and fires onDone when the visible
 *  state changed. */
internal fun MainActivity.attemptStoreClaim(key: String, manual: Boolean = false, onDone: (() -> Unit)? = null) {
    if (key.isBlank() || !wired() || !cfg.signedIn || cfg.localId.isBlank()) return
    // Saved state for a different key is dropped, so back-off starts fresh for the new key.
    val prev = db.claimState().let { if (it.key == key) it else StoreClaim.fresh(key) }
    // A manual attempt skips the back-off check.
    if (!manual && !StoreClaim.due(prev, System.currentTimeMillis())) return
    Thread {
        val next = claimStoreKeyOnce(key, prev)
        // If saving fails, the retry below is timed from the previously persisted state.
        try { db.saveClaim(next) } catch (_: Exception) {}
        // Claimed: subscribe this device to the store's order channel.
        if (next.phase == ClaimPhase.LIVE) Push.subscribeOrders(applicationContext)
        runOnUiThread {
            // Rescheduling happens on the UI thread, where the ui handler and claimRetryRunnable
            // are used.
            scheduleStoreClaimRetry()
            if (StoreClaim.visibleChange(prev, next)) onDone?.invoke()
        }
    }.apply { isDaemon = true }.start()
}

/** On start: register a one-time connectivity hook that reruns this, then
 *  retry the claim for the known public key. Without a known key it only
 *  fetches the key and schedules the pending retry. */
internal fun MainActivity.storeClaimOnStart() {
    if (!wired() || !cfg.signedIn || cfg.localId.isBlank()) return
    if (!claimNetRegistered) {
        // Set before registering, so a failed registration is not tried again in this process.
        claimNetRegistered = true
        runCatching {
            (applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)
                ?.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) {
                        // Network callbacks arrive off the main thread, so the rerun is posted to
                        // ui.
                        ui.post { storeClaimOnStart() }
                    }
                })
        }
    }
    // Use the cached key, or the saved claim's key when none is cached; the
    // freshly fetched key wins when the fetch returns one.
    val cached = db.meta("store.publicKey").orEmpty()
        .ifBlank { db.claimState().key }
    if (cached.isNotBlank()) Thread {
        // If the fetch fails or returns null, the cached key is used.
        val key = (try { storePublicKey() } catch (_: Exception) { null }) ?: cached
        attemptStoreClaim(key) { refreshClaimCardIfIdle() }
    }.apply { isDaemon = true }.start()
    else {
        Thread { try { storePublicKey() } catch (_: Exception) {} }
            .apply { isDaemon = true }.start()
        scheduleStoreClaimRetry()
    }
}

/** Replace any pending self-retry with one timed for the persisted next
 *  attempt, at least one second away. No retry without a saved key or once
 *  the claim is LIVE. */
internal fun MainActivity.scheduleStoreClaimRetry() {
    // At most one self-retry is pending at a time.
    claimRetryRunnable?.let { ui.removeCallbacks(it) }
    claimRetryRunnable = null
    if (!wired() || !cfg.signedIn) return
    val state = db.claimState()
    if (state.key.isBlank() || state.phase == ClaimPhase.LIVE) return
    // With nextAttemptMs 5 s ahead the delay is 5000 ms. If it is 0 or already past, the delay is
    // 1000 ms.
    val delay = (state.nextAttemptMs - System.currentTimeMillis()).coerceAtLeast(1_000L)
    val retry = object : Runnable {
        override fun run() {
            claimRetryRunnable = null
            // Not manual, so the back-off check still applies.
            attemptStoreClaim(state.key) { refreshClaimCardIfIdle() }
        }
    }
    claimRetryRunnable = retry
    ui.postDelayed(retry, delay)
}

/** Re-draw Home with the current licence; skipped on tab 0 and while there
 *  is no licence or app user. */
internal fun MainActivity.refreshClaimCardIfIdle() {
    if (tab == 0) return
    val licence = licence ?: return
    if (appUser == null) return
    showHome(licence)
}

/* ────────────────────────── Home card ────────────────────────── */

/** The claim banner card with a dismiss ✕ and a manual retry button. */
internal fun MainActivity.storeClaimCard(): View {
    val claim = db.claimState()
    val support = claim.phase == ClaimPhase.SUPPORT
    // Start padding leaves room for the dismiss ✕.
    val c = card(
        tv(
            if (support) "ربط المتجر محتاج الدعم" else "المتجر مستني التفعيل",
            16f, ORANGE, true
        ).apply { setPadding(dp(36), 0, dp(0), 0) },
        tv(
            if (support) StoreClaim.supportText(claim.key)
            else StoreClaim.awaitingText(claim.key),
            13f, LABEL2
        ).apply { setPadding(0, dp(6), 0, 0) },
        gbtn("جرّب الربط تاني", ORANGE) {
            // A manual retry bypasses back-off.
            attemptStoreClaim(claim.key, manual = true) { refreshClaimCardIfIdle() }
        }
    )
    return dismissWrap(c, "إخفاء البطاقة") {
        StoreClaim.dismiss(db, claim)
        licence?.let(::showHome)
    }
}
