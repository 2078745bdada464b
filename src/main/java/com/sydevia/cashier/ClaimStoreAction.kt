package com.sydevia.cashier

// Uses the stored public key when the claim has none; retries the claim unless it is already live, then redraws.
class ClaimStoreAction(private val claim: ClaimState, private val activity: MainActivity, private val licence: Licence) : () -> Unit { override fun invoke() {
    val key = claim.key?.takeIf { it.isNotBlank() } ?: activity.db.meta("store.publicKey") ?: ""
    // With no key from either source no retry is sent, yet the screen below still redraws.
    if (claim.phase != ClaimPhase.LIVE) { if (key.isNotBlank()) activity.attemptStoreClaim(key, true, ReloadSite(activity, licence)) }
    activity.siteScreen(licence)
} }
