/*
 * Starts a data pull through the activity with the given sync and licence.
 */
package com.sydevia.cashier

// سحب البيانات من الكمبيوتر.
internal class LanPullAction(
    private val activity: MainActivity,
    private val lan: LanSync,
    private val licence: Licence,
) : () -> Unit {
    override fun invoke() { activity.runPull(lan, licence) }
}
