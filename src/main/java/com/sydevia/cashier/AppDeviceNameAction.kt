/*
 * Edits the stored device name through a form prefilled with its current value.
 */
package com.sydevia.cashier

// تعديل اسم الجهاز.
internal class AppDeviceNameAction(
    private val activity: MainActivity,
    private val licence: Licence,
) : () -> Unit {
    override fun invoke() {
        val cur = activity.db.meta("device.name")
        // Blank input returns an error message; otherwise the trimmed name is stored and settings
        // are redrawn.
        activity.formDialog("اسم الجهاز", listOf("الاسم" to (cur ?: "")), "حفظ", null, validate = { v ->
            if (v[0].isBlank()) "اكتب اسماً"
            else { activity.db.setMeta("device.name", v[0].trim()); activity.showAppSettings(licence); null }
        })
    }
}
