/*
 * Forwards the submitted string and the held licence to the activity's sell-screen submit handler.
 */
package com.sydevia.cashier

internal class SellContentSubmitAction(
    private val activity: MainActivity,
    private val licence: Licence
) : (String) -> Unit {
    override fun invoke(c: String) {
        activity.sellContentSubmit(licence, c)
    }
}
