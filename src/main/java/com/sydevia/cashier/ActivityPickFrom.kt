/*
 * Picks a custom start date, then an end date, and stores them as the activity filter range.
 */
package com.sydevia.cashier

// اختيار تاريخ البداية ثم النهاية.
internal class ActivityPickFrom(
    private val activity: MainActivity,
    private val licence: Licence,
    private val today: String,
) : () -> Unit {
    override fun invoke() {
        // Nothing is saved until both dates are chosen.
        pickDate(today, activity, actFrom) { start -> pickDate(today, activity, if (actTo.isBlank()) start else actTo) { end -> actFrom = start; actTo = end; actPeriod = "custom"; activity.showActivity(licence) } }
    }
}
