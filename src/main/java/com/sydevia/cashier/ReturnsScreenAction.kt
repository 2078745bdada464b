/*
 * Opens the store returns screen for a licence through a no-argument callback.
 */
package com.sydevia.cashier

class ReturnsScreenAction(private val activity: MainActivity, private val licence: Licence) : () -> Unit { override fun invoke() = activity.storeReturnsScreen(licence) }
