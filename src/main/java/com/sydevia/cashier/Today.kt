/*
 * Builds today's tab for the period from local midnight to now. ShiftCalc supplies sales,
 * invoices, paid, discount, credit and the cash drawer, and the engine supplies the day's returns
 * and expenses. The tab shows three cards, for sales, returns/expenses/credit and cash, then a
 * list of expenses when there are any.
 */
package com.sydevia.cashier

import android.widget.LinearLayout
import java.util.Calendar
import java.util.Date

// ═════════════════ اليوم والخزينة ═════════════════

/**
 * Tab 6: today from local midnight: sales and invoices (ShiftCalc), the returns and expenses of
 * the day, and the cash: collected plus change kept as credit, less the day's expenses.
 */
@Suppress("UNUSED_PARAMETER")
fun MainActivity.todayContent(l: Licence, list: LinearLayout) {
    // A missing or blank currency meta falls back to the default label.
    val cur = db.meta("shop.currency")?.takeIf { it.isNotBlank() } ?: "ج.م"
    // Zeroing the hour, minute, second and millisecond gives today's local midnight.
    val start = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.time
    val r = ShiftCalc.compute(db, start, Date())
    // Returns and expenses are selected by localDay, while ShiftCalc uses the midnight-to-now
    // range.
    val day = localDay()
    val rets = engine.returnsSummary(day)
    val exps = engine.expenses(day)
    val retTotal = Money.round(rets.sumOf { it.total })
    val expTotal = Money.round(exps.sumOf { it.amount })
    // Expenses are taken off the drawer: a drawer of 1000 with 150 in expenses shows 850. A
    // negative result is shown in red.
    val cash = Money.round(r.cashDrawer - expTotal)
    fun line(label: String, v: String, color: Int = LABEL) = row(grow(tv(label, 13.5f, LABEL2)), numCell(v, 15f, color))

    list.addView(card(
        line("مبيعات اليوم", "${fmt(r.sales)} $cur", BLUE),
        line("الفواتير", "${r.invoices}"),
        line("المحصّل", "${fmt(r.paid)} $cur"),
        line("الخصومات", "${fmt(r.discount)} $cur", if (r.discount > 0) ORANGE else LABEL),
    ), LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) })
    // The credit lines are included only when above zero; listOfNotNull drops the nulls.
    list.addView(card(*listOfNotNull(
        line("المرتجعات (${rets.size} فاتورة)", "${fmt(retTotal)} $cur", if (retTotal > 0) RED else LABEL),
        line("المصروفات (${exps.size})", "${fmt(expTotal)} $cur", if (expTotal > 0) RED else LABEL),
        if (r.creditGiven > 0) line("باقي اتحول لرصيد", "${fmt(r.creditGiven)} $cur", ORANGE) else null,
        if (r.creditUsed > 0) line("من أرصدة العملاء", "${fmt(r.creditUsed)} $cur") else null,
    ).toTypedArray()), LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) })
    list.addView(card(line("النقدية في الخزينة", "${fmt(cash)} $cur", if (cash >= 0) GREEN else RED)),
        LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) })

    if (exps.isNotEmpty()) {
        val eb = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        eb.addView(tv("مصروفات اليوم", 15f, LABEL, true), LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(6) })
        // drop(11).take(5) takes the HH:mm part from an ISO stamp of the form yyyy-MM-ddTHH:mm.
        exps.forEach { e ->
            eb.addView(row(grow(textCell(e.reason.ifBlank { "مصروف" }, 14f, LABEL)), tv(e.ts.drop(11).take(5) + "  ", 12f, LABEL2),
                numCell(fmt(e.amount), 14f, RED)))
        }
        list.addView(card(eb), LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) })
    }
}
