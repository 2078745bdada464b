package com.sydevia.cashier

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.view.View
import org.json.JSONObject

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
