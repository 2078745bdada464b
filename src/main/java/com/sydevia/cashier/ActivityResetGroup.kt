/*
 * Clears the shared group filter to blank, then redraws the activity view.
 */
package com.sydevia.cashier

// إلغاء فلترة الفئة.
internal class ActivityResetGroup(
    private val activity: MainActivity,
    private val licence: Licence,
) : () -> Unit {
    override fun invoke() { actGroup = ""; activity.showActivity(licence) }
}
