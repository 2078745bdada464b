package com.sydevia.cashier

// فصل الربط ثم إعادة عرض الإعدادات.
internal class LanForgetAction(
    private val lan: LanSync,
    private val activity: MainActivity,
    private val licence: Licence,
) : () -> Unit {
    override fun invoke() {
        // Settings are redrawn after forget so they reflect the unlinked state.
        lan.forget(); activity.showSettings(licence)
    }
}
