package com.sydevia.cashier

// فلترة النشاط بالفئة المختارة.
internal class ActivityGroup(
    private val k: String,
    private val activity: MainActivity,
    private val licence: Licence,
) : () -> Unit {
    /**
     * k replaces any earlier group, so groups are never combined.
     */
    override fun invoke() { actGroup = k; activity.showActivity(licence) }
}
