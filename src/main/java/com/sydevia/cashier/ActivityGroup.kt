package com.sydevia.cashier

// فلترة النشاط بالفئة المختارة.
internal class ActivityGroup(
    private val groupKey: String,
    private val activity: MainActivity,
    private val licence: Licence,
) : () -> Unit {
    /**
     * groupKey replaces any earlier group, so groups are never combined.
     */
    override fun invoke() { actGroup = groupKey; activity.showActivity(licence) }
}
