package com.sydevia.cashier

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Calendar
import java.util.Locale

// The invoice book: every stored invoice, with a day and a customer filter and the
// total of what the filters leave in view.

var invFilterDay = ""      // "" = every day; else one ISO day
/**
 * Both filters live outside the screen, so they survive every redraw; each chip or filter change
 * calls invoicesReport again to rebuild the screen from them.
 */
var invFilterCust = ""     // free-text filter over name, phone and number

/**
 * The note shows only on the call that passes it. Redraws from chips or the filter field pass
 * none, so the note disappears.
 */
fun MainActivity.invoicesReport(l: Licence, note: String = "") {
    shell("كل الفواتير", "", l, back = { showReports(l) }) { c ->
        val all = engine.invoices("", 2000)

        // One day at a time and/or one customer.
        val q = invFilterCust.trim()
        // Filters run over the at most 2000 rows fetched. The day test compares the invoice's local
        // day, "YYYY-MM-DD", the day its row shows. The customer text matches name,
        // phone or number, ignoring case.
        val inv = all.filter { r ->
            (invFilterDay.isBlank() || (Fmt.parse(r.ts)?.let(::localDay) ?: r.ts.take(10)) == invFilterDay) &&
                (q.isBlank() || r.customer.contains(q, true) ||
                    r.phone.contains(q, true) || r.number.contains(q, true))
        }
        if (note.isNotBlank()) {
            c.addView(tv(note, 14f, LABEL, true).apply { setPadding(dp(2), 0, dp(2), dp(10)) })
        }

        // Totals over the shown invoices only.
        val totalAll = inv.sumOf { it.account }
        c.addView(card(row(
            grow(tv(if (inv.size == 1) "فاتورة واحدة" else "${inv.size} فاتورة", 14f, LABEL2)),
            numCell(fmt(totalAll) + " ج.م", 18f, LABEL, true))),
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { bottomMargin = dp(10) })

        // Today's local date as an ISO day.
        val today = Calendar.getInstance().let {
            // Locale.US keeps ASCII digits, so the string can equal the invoices' local days under an
            // Arabic locale. MONTH is 0-based, hence +1.
            String.format(Locale.US, "%04d-%02d-%02d",
                it[Calendar.YEAR], it[Calendar.MONTH] + 1,
                it[Calendar.DAY_OF_MONTH])
        }
        fun chip(s: String, on: Boolean, tap: () -> Unit): TextView =
            tv(s, 12.5f, if (on) BLUE else LABEL2, true).apply {
                background = fill(al(if (on) BLUE else LABEL2,
                    if (on) (if (night) 0.26f else 0.16f) else (if (night) 0.14f else 0.09f)), 18)
                setPadding(dp(12), dp(7), dp(12), dp(7))
                pressable(this)
                setOnClickListener { tap() }
            }
        c.addView(
            LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                // Right-to-left order, so the first chip sits at the right edge.
                layoutDirection = View.LAYOUT_DIRECTION_RTL
                // Clearing the day leaves the customer filter as it is.
                addView(chip("كل الأيام", invFilterDay.isBlank()) { invFilterDay = ""; invoicesReport(l) })
                addView(View(this@invoicesReport), LinearLayout.LayoutParams(dp(6), 1))
                // Tapping "today" while it is active clears the day filter.
                addView(chip("النهارده", invFilterDay == today) {
                    invFilterDay = if (invFilterDay == today) "" else today
                    invoicesReport(l)
                })
                if (q.isNotBlank()) {
                    addView(View(this@invoicesReport), LinearLayout.LayoutParams(dp(6), 1))
                    // The label shows at most 14 characters of the query; tapping clears only the
                    // customer filter.
                    addView(chip("العميل: ${q.take(14)} ✕", true) { invFilterCust = ""; invoicesReport(l) })
                }
            },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { bottomMargin = dp(10) })

        c.addView(field("فلتر بالعميل: اسمه أو تليفونه").apply {
            setText(q); tag = "invCustFilter"
            // Any editor action commits the trimmed text and consumes the event.
            setOnEditorActionListener { _, _, _ -> invFilterCust = text.toString().trim(); invoicesReport(l); true }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { bottomMargin = dp(12) })

        // Separates "no invoices at all" from "none pass the filters".
        if (inv.isEmpty()) {
            c.addView(card(tv(if (all.isEmpty()) "مفيش فواتير لسه." else
                "مفيش فواتير بالفلاتر دي.", 14f, LABEL2)),
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        } else {
            c.addView(card(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                for (r in inv) {
                    addView(LinearLayout(this@invoicesReport).apply {
                        orientation = LinearLayout.VERTICAL; pressable(this)
                        setOnClickListener { invoiceDetail(r, l) }
                        addView(row(
                            grow(textCell("فاتورة ${r.number}", 14f, LABEL, true)),
                            numCell(fmt(r.account), 15f, LABEL, true)))
                        addView(row(
                            grow(tv(InvoicePdf.dateText(r.ts) + " · " +
                                r.customer.ifBlank { "من غير عميل" }, 12f, LABEL2)),
                            if (r.remaining > 0.0)
                                numCell("متبقي " + fmt(r.remaining), 12f, RED, true)
                            else tv("مدفوعة", 12f, GREEN, true)).also {
                                it.layoutParams = LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                                ).apply { topMargin = dp(3) }
                            })
                        layoutParams = LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                        ).apply { bottomMargin = dp(12) }
                    })
                }
            }), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { bottomMargin = dp(10) })
        }
    }
}
