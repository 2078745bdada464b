/*
 * Redraws the site screen for a licence, and ClaimStoreAction hands it to attemptStoreClaim as the
 * callback for its retry.
 */
package com.sydevia.cashier

class ReloadSite(private val activity: MainActivity, private val licence: Licence) : () -> Unit { override fun invoke() = activity.siteScreen(licence) }
