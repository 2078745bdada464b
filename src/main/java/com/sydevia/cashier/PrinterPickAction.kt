/*
 * Picks one bonded Bluetooth device from a dialog, saving its first value as the printer name and
 * its second as the MAC.
 */
package com.sydevia.cashier

import android.app.AlertDialog
import android.widget.Toast

// اختيار طابعة من قائمة الأجهزة المقترنة.
internal class PrinterPickAction(
    private val activity: MainActivity,
    private val licence: Licence,
) : () -> Unit {
    override fun invoke() {
        // Stops before listing devices if the permission check fails.
        if (!activity.ensureBtPermission()) return
        val list = BtPrint.bonded(activity)
        // With no paired devices, a long toast is shown instead of an empty dialog.
        if (list.isEmpty()) { Toast.makeText(activity, "لا توجد طابعات مقترنة. اربطها من إعدادات البلوتوث أولاً", Toast.LENGTH_LONG).show(); return }
        AlertDialog.Builder(activity).setTitle("الطابعات المقترنة").setItems(list.map { "${it.first}\n${it.second}" }.toTypedArray()) { _, i ->
            activity.db.setMeta("printer.mac", list[i].second)
            activity.db.setMeta("printer.name", list[i].first)
            activity.showPrinterSettings(licence)
        }.setNegativeButton("إلغاء", null).show()
    }
}
