/*
 * Offers two paper widths, stores the chosen one as a dot count, then redraws printer settings.
 */
package com.sydevia.cashier

import android.app.AlertDialog

// اختيار العرض: 58 أو 80 مم.
internal class PrinterWidthAction(
    private val activity: MainActivity,
    private val licence: Licence,
) : () -> Unit {
    override fun invoke() {
        val items = arrayOf("58 مم (384 نقطة)", "80 مم (576 نقطة)")
        // Row 0 saves 384 and row 1 saves 576.
        AlertDialog.Builder(activity).setItems(items) { _, i ->
            activity.db.setMeta("printer.width", if (i == 0) "384" else "576")
            activity.showPrinterSettings(licence)
        }.setNegativeButton("إلغاء", null).show()
    }
}
