/*
 * Fills the held-invoices tab with one card per invoice from engine.held(): customer name, rounded
 * total, line count and held time from engine.heldAt(), plus resume and delete buttons. Resuming
 * copies the lines into the shared cart, sets the sale's customer fields, removes the invoice from
 * the held list and switches to tab 0. Deleting asks first, then calls engine.unhold and rebuilds
 * home. The cart, sellCustName, sellCustPhone and tab are shared MainActivity state read by the
 * point of sale.
 */
package com.sydevia.cashier

import android.app.AlertDialog
import android.widget.LinearLayout

// ═════════════════ الفواتير المعلّقة ═════════════════

/** Tab 2: the held invoices, oldest first; one resumes into the cart (and leaves the list) or is dropped. */
fun MainActivity.heldContent(l: Licence, list: LinearLayout) {
    val held = engine.held()
    val at = engine.heldAt()
    if (held.isEmpty()) {
        list.addView(card(tv("لا فواتير معلّقة. علّق فاتورة من نقطة البيع.", 14f, LABEL2)),
            LinearLayout.LayoutParams(-1, -2)); return
    }
    held.forEach { (number, customer, lines) ->
        val total = Money.round(lines.sumOf { Money.round(it.total) })
        list.addView(card(
            row(grow(textCell(customer.ifBlank { "فاتورة معلّقة" }, 15.5f, LABEL, true)), numCell(fmt(total), 15f, BLUE)),
            tv("${lines.size} صنف · " + (at[number]?.takeIf { it > 0 }?.let { InvoicePdf.dateTextOf(it) } ?: number), 12.5f, LABEL2),
            row(
                grow(gbtn("استكمال", ACCENT) { resumeHeld(l, number, customer, lines) }.apply { contentDescription = "استكمال $number" }),
                gbtn("حذف", null) {
                    AlertDialog.Builder(this).setMessage("حذف الفاتورة المعلّقة؟")
                        .setPositiveButton("حذف") { _, _ -> engine.unhold(number); showHome(l) }
                        .setNegativeButton("إلغاء", null).show()
                }.apply { contentDescription = "حذف $number"; layoutParams = LinearLayout.LayoutParams(-2, -2).apply { marginStart = dp(8) }; setPadding(dp(18), 0, dp(18), 0) },
            ),
        ), LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) })
    }
}

/** Puts the held lines in the cart (replacing what is there, after asking) and opens the point of sale. */
private fun MainActivity.resumeHeld(l: Licence, number: String, customer: String, lines: List<SaleLine>) {
    // go clears the cart before refilling it, so old items never mix with the resumed ones.
    // maxDiscount is read from the current product and is null when engine.product finds none. The
    // phone is cleared because held invoices carry only a name.
    val go = {
        cart.clear()
        lines.forEach { cart.add(CartLine(it.code, it.name, it.qty, it.unitPrice, it.wholesale, it.discount, engine.product(it.code)?.maxDiscount)) }
        sellCustName = customer; sellCustPhone = ""
        engine.unhold(number)
        tab = 0; showHome(l)
    }
    // An empty cart resumes at once; otherwise the user must confirm before its items are
    // replaced.
    if (cart.isEmpty()) go()
    else AlertDialog.Builder(this).setMessage("في أصناف في السلة دلوقتي، هتتشال ويحل محلها أصناف الفاتورة المعلّقة. أكمل؟")
        .setPositiveButton("أكمل") { _, _ -> go() }
        .setNegativeButton("إلغاء", null).show()
}
