/*
 * Shows the invoices tab, a detail screen for one invoice, and saves or prints that invoice. The
 * search text lives in invoiceQuery and is applied by rebuilding home, which calls engine.invoices
 * again. The detail screen saves the view and back action it replaces so Back can restore them.
 * Shop details for the PDF and receipt are read from the shop.* settings each time they are
 * needed, and the PDF goes into the active branch's invoices folder, named from a safe form of the
 * invoice number.
 */
package com.sydevia.cashier

import android.app.AlertDialog
import android.graphics.Bitmap
import android.util.Base64
import android.view.Gravity
import android.widget.LinearLayout
import java.io.File

// ═════════════════ الفواتير ═════════════════

/** Tab 4: the latest invoices, searched by number, customer name or phone; a tap opens the invoice. */
fun MainActivity.invoicesContent(l: Licence, list: LinearLayout) {
    val qIn = field("بحث برقم الفاتورة أو العميل")
    qIn.setText(invoiceQuery)
    // Any editor action stores the trimmed query and redraws the tab; returning true consumes the
    // event.
    qIn.setOnEditorActionListener { _, _, _ -> invoiceQuery = qIn.text.toString().trim(); showHome(l); true }
    list.addView(qIn, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) })
    val inv = engine.invoices(invoiceQuery)
    if (inv.isEmpty()) {
        // An empty result reads "no invoices yet" when no query is set and names the query
        // otherwise.
        list.addView(card(tv(if (invoiceQuery.isBlank()) "لا فواتير بعد." else "لا نتائج لـ «$invoiceQuery»", 14f, LABEL2)),
            LinearLayout.LayoutParams(-1, -2)); return
    }
    inv.forEach { r ->
        list.addView(card(
            row(grow(textCell("فاتورة ${r.number}", 14.5f, LABEL, true)), numCell(fmt(r.account), 15f, LABEL)),
            row(grow(tv(InvoicePdf.dateText(r.ts) + " · " + r.customer.ifBlank { "من غير عميل" }, 12f, LABEL2)),
                if (r.remaining > 0) numCell("متبقي " + fmt(r.remaining), 12f, RED, true) else tv("مدفوعة", 12f, GREEN, true)),
        ).apply { pressable(this); contentDescription = "فاتورة ${r.number}"; setOnClickListener { invoiceDetail(r, l) } },
            LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(8) })
    }
}

/** The shop details printed on the invoice, from the shop.* settings. */
private fun MainActivity.shopProfile(): ShopProfile = ShopProfile(
    name = db.meta("shop.name").orEmpty(),
    logo = db.meta("shop.logoB64")?.takeIf { it.isNotBlank() }?.let { runCatching { Base64.decode(it, Base64.DEFAULT) }.getOrNull() },
    branchAddress = db.meta("shop.branchAddress").orEmpty(),
    contact = db.meta("shop.contact").orEmpty(),
    currency = db.meta("shop.currency")?.takeIf { it.isNotBlank() } ?: "ج.م",
    taxRate = db.meta("shop.taxRate")?.toDoubleOrNull() ?: 0.0,
)

/** Where an invoice's PDF is saved: the active branch's folder under the app's files. */
internal fun MainActivity.invoicePdfFile(inv: Engine.Inv): File =
    File(File(Branches.folder(this, db.branchId), "invoices"), "invoice-${Branches.safeId(inv.number)}.pdf")

/**
 * One invoice: its lines, totals and payment, the returns made on it, and its PDF (InvoicePdf).
 * Back shows again the screen it was opened from.
 */
fun MainActivity.invoiceDetail(inv: Engine.Inv, l: Licence) {
    // The current body view and backAction are captured before shell replaces them. Back then
    // restores both and shows the same view again, or falls back to home when the body was empty.
    val prev = body.getChildAt(0); val prevBack = backAction
    val back: () -> Unit = { if (prev != null) { backAction = prevBack; show(prev) } else showHome(l) }
    // The same default currency as shopProfile, so screen and PDF agree when the setting is blank.
    val cur = db.meta("shop.currency")?.takeIf { it.isNotBlank() } ?: "ج.م"
    val lines = engine.invoiceLines(inv.saleId)
    shell("فاتورة ${inv.number}", InvoicePdf.dateText(inv.ts), l, back) { c ->
        fun money(label: String, v: Double, color: Int = LABEL) =
            row(grow(tv(label, 13.5f, LABEL2)), numCell("${fmt(v)} $cur", 14.5f, color))
        // listOfNotNull drops the phone and cashier rows when those fields are blank, and the rest
        // are spread into card's varargs.
        c.addView(card(*listOfNotNull(
            row(grow(tv("العميل", 13.5f, LABEL2)), tv(inv.customer.ifBlank { "من غير عميل" }, 14f, LABEL, true)),
            if (inv.phone.isNotBlank()) row(grow(tv("الهاتف", 13.5f, LABEL2)), tv(inv.phone, 14f, LABEL)) else null,
            row(grow(tv("طريقة الدفع", 13.5f, LABEL2)), tv(inv.method, 14f, LABEL)),
            if (inv.cashier.isNotBlank()) row(grow(tv("الكاشير", 13.5f, LABEL2)), tv(inv.cashier, 14f, LABEL)) else null,
        ).toTypedArray()), LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) })

        val items = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        items.addView(tv("الأصناف (${lines.size})", 15f, LABEL, true), LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(6) })
        // Whatever engine.invoiceLines returns is listed here; an empty list is read as every item
        // having been returned.
        if (lines.isEmpty()) items.addView(tv("كل أصناف الفاتورة اترجعت.", 13.5f, LABEL2))
        lines.forEach { li ->
            items.addView(row(
                grow(textCell(li.name, 14f, LABEL, true)),
                numCell("×${fmt(li.qty)}", 13f, LABEL2, false, Gravity.CENTER, Cols.QTY_MIN_DP),
                numCell(fmt(li.total), 14f, LABEL)))
            items.addView(tv("السعر ${fmt(li.unit)}" + (if (li.discount > 0) " · خصم ${fmt(li.discount)}" else ""), 12f, LABEL2),
                LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(6) })
        }
        c.addView(card(items), LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) })

        // Totals as the PDF prints them: whatever the account exceeds the net by is tax.
        val itemsTotal = Money.round(lines.sumOf { Money.round(it.total) })
        // Tax is whatever the account exceeds the discounted item total by, never below zero.
        // Example: items 100, discount 10, account 94.5 gives a net of 90 and a tax of 4.5. An
        // account of 85 gives a tax of 0.
        val tax = Money.round(maxOf(0.0, inv.account - Money.round(maxOf(0.0, itemsTotal - inv.discount))))
        // Only the total and paid rows always appear; discount, tax, change, credit, credit used
        // and remaining show only when positive, and the note only when not blank.
        c.addView(card(*listOfNotNull(
            if (inv.discount > 0) money("الخصم", inv.discount, ORANGE) else null,
            if (tax > 0) money("الضريبة", tax) else null,
            money("الإجمالي", inv.account, BLUE),
            money("المدفوع", inv.paid),
            if (inv.change > 0) money("الباقي للعميل", inv.change) else null,
            if (inv.credit > 0) money("رصيد للعميل", inv.credit, ORANGE) else null,
            if (inv.creditUsed > 0) money("من رصيد العميل", inv.creditUsed) else null,
            if (inv.remaining > 0) money("المتبقي", inv.remaining, RED) else null,
            if (inv.note.isNotBlank()) tv(inv.note, 13f, LABEL2) else null,
        ).toTypedArray()), LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) })

        val rets = engine.returnLines(inv.saleId)
        if (rets.isNotEmpty()) {
            val rb = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
            rb.addView(tv("المرتجع", 15f, LABEL, true), LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(6) })
            rets.forEach { r ->
                rb.addView(row(grow(textCell("${r.name} ×${r.qty}", 13.5f, LABEL)), numCell(fmt(r.total), 13.5f, RED)))
                // Only the first five characters of the return time are shown after its date.
                rb.addView(tv("${r.date} ${r.time.take(5)}", 12f, LABEL2), LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(6) })
            }
            c.addView(card(rb), LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) })
        }

        c.addView(btnPrimary("حفظ الفاتورة PDF") {
            val f = invoicePdfFile(inv)
            // Any exception from building the PDF is caught and its message (or toString) is shown
            // instead of crashing; share runs only when the build succeeded.
            val err = try { InvoicePdf.build(shopProfile(), inv, lines, f); null } catch (e: Exception) { e.message ?: e.toString() }
            AlertDialog.Builder(this)
                .setMessage(if (err == null) "اتحفظت الفاتورة:\n${f.absolutePath}" else "تعذّر حفظ الـ PDF: $err")
                .setPositiveButton("تمام", null).show()
            if (err == null) share(f, "application/pdf")
        }, LinearLayout.LayoutParams(-1, -2))
        // printReceipt supplies the printer width in dots, and the rendered bitmap is scaled to
        // that width with its aspect kept in integer math. Example: 1200×3000 at 384 dots gives
        // 384 × (3000·384/1200) = 384×960.
        c.addView(btnSecondary("طباعة الإيصال") { printReceipt { dots -> InvoicePdf.render(shopProfile(), inv, lines)
            .let { Bitmap.createScaledBitmap(it, dots, it.height * dots / it.width, true) } } },
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
    }
}
