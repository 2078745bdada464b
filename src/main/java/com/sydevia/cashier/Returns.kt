/*
 * Builds the returns tab: a field for an invoice number, that invoice's lines each with its own
 * return button and a button to return the whole invoice, then the returns for a chosen day. The
 * query is kept in the file-level returnsQuery, and every change redraws the screen through
 * showHome, which rebuilds the tab from that value. Every return passes through runReturn. It runs
 * the engine call, turns a ReturnLineMissing into a message, and redraws only when the call
 * succeeds. returnLineDialog asks for a quantity and returns the matching share of the line's
 * discount.
 */
package com.sydevia.cashier

import android.app.AlertDialog
import android.view.Gravity
import android.widget.LinearLayout
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// ═════════════════ المرتجعات ═════════════════
// The invoice number being returned from; kept outside the screen so it survives redraws.
private var returnsQuery = ""

/** Local "yyyy-MM-dd", the key Returns.ReturnDate and Expenses.Ts are stored under. */
internal fun localDay(d: Date = Date()): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(d)

/**
 * Tab 3 (the caller lets only canReturn() in): find an invoice by number, return one line or all
 * of it; below, the invoices with returns on [MainActivity.returnsDate] (today when blank).
 */
fun MainActivity.returnsContent(l: Licence, list: LinearLayout) {
    val qIn = field("رقم الفاتورة")
    qIn.setText(returnsQuery)
    // Enter saves the trimmed text and redraws the whole home screen, so the invoice card appears
    // on the next draw rather than being updated in place.
    qIn.setOnEditorActionListener { _, _, _ -> returnsQuery = qIn.text.toString().trim(); showHome(l); true }
    list.addView(qIn, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) })

    // A blank query skips the invoice lookup, so only the day's returns are shown.
    if (returnsQuery.isNotBlank()) {
        val inv = engine.invoiceByNumber(returnsQuery)
        if (inv == null) {
            list.addView(card(tv("لا فاتورة بالرقم «$returnsQuery»", 14f, LABEL2)),
                LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) })
        } else {
            val lines = engine.invoiceLines(inv.saleId)
            val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
            box.addView(row(grow(textCell("فاتورة ${inv.number}", 15f, LABEL, true)), numCell(fmt(inv.account), 15f, BLUE)))
            box.addView(tv(InvoicePdf.dateText(inv.ts) + " · " + inv.customer.ifBlank { "من غير عميل" }, 12f, LABEL2),
                LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(8) })
            // An empty line list shows this message, and the return-all button below is left out
            // for the same case.
            if (lines.isEmpty()) box.addView(tv("كل أصناف الفاتورة دي اترجعت.", 13.5f, LABEL2))
            lines.forEach { line ->
                box.addView(row(
                    grow(textCell(line.name, 14f, LABEL, true)),
                    numCell("×${fmt(line.qty)}", 13f, LABEL2, false, Gravity.CENTER, Cols.QTY_MIN_DP),
                    numCell(fmt(line.total), 13.5f, LABEL),
                    gbtn("إرجاع", ORANGE) { returnLineDialog(l, inv, line) }.apply {
                        contentDescription = "إرجاع ${line.name}"; setPadding(dp(14), 0, dp(14), 0)
                    },
                ), LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(6) })
            }
            // Once confirmed, runReturn redraws on success. A non-null message from a refused line
            // is shown in its own dialog instead.
            if (lines.isNotEmpty()) box.addView(gbtn("إرجاع الفاتورة كلها", RED) {
                AlertDialog.Builder(this).setMessage("إرجاع كل أصناف الفاتورة ${inv.number}؟")
                    .setPositiveButton("إرجاع") { _, _ ->
                        runReturn(l) { engine.returnAll(inv.saleId) }
                            ?.let { AlertDialog.Builder(this).setMessage(it).setPositiveButton("تمام", null).show() }
                    }
                    .setNegativeButton("إلغاء", null).show()
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(6) })
            list.addView(card(box), LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) })
        }
    }

    // مرتجعات اليوم المختار
    val today = localDay()
    // A blank returnsDate means today, and the heading below compares the day against today to
    // pick its wording.
    val day = returnsDate.ifBlank { today }
    val sums = engine.returnsSummary(day)
    list.addView(row(
        grow(tv(if (day == today) "مرتجعات النهارده" else "مرتجعات $day", 15f, LABEL, true)),
        tv("تغيير اليوم", 13f, BLUE, true).apply {
            setPadding(dp(10), dp(6), dp(10), dp(6)); pressable(this)
            setOnClickListener { pickDate(today, this@returnsContent, day) { returnsDate = it; showHome(l) } }
        }), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(6); bottomMargin = dp(8) })
    // With no returns the function ends here, so no total card or invoice cards are added.
    if (sums.isEmpty()) {
        list.addView(card(tv("لا مرتجعات في اليوم ده", 14f, LABEL2)), LinearLayout.LayoutParams(-1, -2)); return
    }
    // The invoice totals are added up first and then rounded once with Money.round.
    list.addView(card(row(grow(tv("إجمالي المرتجع", 13f, LABEL2)), numCell(fmt(Money.round(sums.sumOf { it.total })), 16f, RED))),
        LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) })
    sums.forEach { s ->
        list.addView(card(
            row(grow(textCell("فاتورة ${s.number}", 14.5f, LABEL, true)), numCell(fmt(s.total), 14.5f, RED)),
            tv(listOf(s.customer, s.phone).filter { it.isNotBlank() }.joinToString(" · ").ifBlank { "من غير عميل" }, 12.5f, LABEL2),
        ).apply {
            pressable(this)
            setOnClickListener {
                // Return lines are fetched only when a card is tapped. The take(5) trims the time,
                // for example "14:30:12" becomes "14:30".
                val rl = engine.returnLines(s.saleId)
                AlertDialog.Builder(this@returnsContent).setTitle("مرتجع فاتورة ${s.number}")
                    .setMessage(rl.joinToString("\n") { "${it.name} ×${it.qty} · ${fmt(it.total)} · ${it.date} ${it.time.take(5)}" })
                    .setPositiveButton("تمام", null).show()
            }
        }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(8) })
    }
}

/** How many pieces of one invoice line come back; the discount returned is its share of the line's. */
private fun MainActivity.returnLineDialog(l: Licence, inv: Engine.Inv, line: Engine.InvLine) {
    // The quantity is prefilled with the full line quantity without trailing zeros, so 2.50 shows
    // as "2.5". It is accepted only when it is above 0 and at most line.qty. The discount returned
    // is line.discount × q / line.qty, rounded: a discount of 6 on a quantity of 4, returning 1,
    // gives 1.5.
    formDialog("إرجاع ${line.name}", listOf("الكمية" to java.math.BigDecimal.valueOf(line.qty).stripTrailingZeros().toPlainString()),
        "إرجاع", numeric = setOf(0), onSave = { v ->
            val q = parseD(v[0])
            if (q == null || q <= 0 || q > line.qty) "الكمية من 1 لـ ${fmt(line.qty)}"
            else runReturn(l) { engine.returnItem(inv.saleId, line.code, line.name, line.unit, q, Money.round(line.discount * q / line.qty)) }
        })
}

/** Runs a return and redraws; a refused line gives its message instead. */
private fun MainActivity.runReturn(l: Licence, job: () -> Unit): String? {
    // Only ReturnLineMissing is caught, and alreadyReturned chooses between the two messages. Any
    // other exception passes on to the caller.
    val err = try { job(); null } catch (e: ReturnLineMissing) {
        if (e.alreadyReturned) "البند ده اترجع قبل كده من الفاتورة دي" else "البند ده مش على الفاتورة"
    }
    // The screen is redrawn only on success, and the error text is returned for the caller to
    // show.
    if (err == null) showHome(l)
    return err
}
