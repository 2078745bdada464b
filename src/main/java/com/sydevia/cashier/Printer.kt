package com.sydevia.cashier

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import android.widget.LinearLayout
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// ═════════════════ طابعة الإيصالات (بلوتوث) ═════════════════

/** The printer card: chosen printer, paper width, and the pick / width / test actions. */
fun MainActivity.showPrinterSettings(l: Licence): Unit = shell("طابعة الإيصالات", "طابعة بلوتوث حرارية", l, back = { showSettings(l) }) { col ->
    val name = db.meta("printer.name").orEmpty()
    val mac = db.meta("printer.mac").orEmpty()
    val width = db.meta("printer.width") ?: "384"
    col.addView(card(
        tv(if (mac.isBlank()) "مفيش طابعة متختارة" else name.ifBlank { mac }, 16f, LABEL, true),
        tv(if (mac.isBlank()) "اختار طابعة من الأجهزة المقترنة" else mac, 12.5f, LABEL2)
    ), LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) })
    col.addView(entry(R.drawable.ic_link, "اختيار الطابعة", "من الأجهزة المقترنة بالبلوتوث", BLUE, PrinterPickAction(this, l)),
        LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(8) })
    col.addView(entry(R.drawable.ic_tag, "عرض الورق", if (width == "576") "80 مم (576 نقطة)" else "58 مم (384 نقطة)", BLUE,
        PrinterWidthAction(this, l)), LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(8) })
    if (mac.isNotBlank())
        col.addView(entry(R.drawable.ic_send, "طباعة صفحة تجريبية", "", GREEN, PrinterTestAction(this)),
            LinearLayout.LayoutParams(-1, -2))
}

/** True when Bluetooth may be used; on Android 12+ asks for BLUETOOTH_CONNECT first (request 11). */
fun MainActivity.ensureBtPermission(): Boolean {
    if (Build.VERSION.SDK_INT < 31 ||
        checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) return true
    requestPermissions(arrayOf(Manifest.permission.BLUETOOTH_CONNECT), 11)
    return false
}

/** Prints a short test page to the chosen printer. */
fun MainActivity.printTestPage() {
    val shop = db.meta("shop.name").orEmpty().ifBlank { "Sales Express" }
    printReceipt { dots -> BtPrint.receiptBitmap(this, listOf(
        ReceiptLine(shop, 12f, bold = true, center = true),
        ReceiptLine("صفحة تجريبية", 10f, center = true),
        ReceiptLine(SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date()), center = true),
        ReceiptLine("الطابعة شغالة ✓", 10f, bold = true, center = true),
    ), dots) }
}

/** Draws the page with [draw] at the chosen paper width (in dots) and sends it to the chosen printer off the main thread. */
fun MainActivity.printReceipt(draw: (Int) -> Bitmap) {
    val mac = db.meta("printer.mac").orEmpty()
    if (mac.isBlank()) { toast("اختار الطابعة الأول من إعدادات الطابعة"); return }
    if (!ensureBtPermission()) return
    val dots = db.meta("printer.width")?.toIntOrNull() ?: 384
    val bytes = BtPrint.raster(draw(dots))
    toast("بيطبع…")
    Thread {
        val err = BtPrint.send(mac, bytes)
        runOnUiThread { toast(err ?: "اتبعت للطابعة") }
    }.apply { isDaemon = true }.start()
}
