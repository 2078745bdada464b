/*
 * Builds a report screen for the last 12 hours of sales. It asks ShiftCalc.compute for totals over
 * a window that ends now. It then lays out the results inside a scroll view under a header: stat
 * cards, optional tax and credit sections, sold-item rows and price edits. Profit figures and the
 * profit note appear only when Permissions.hideProfit() returns false. Both the header button and
 * backAction return to the home screen with the same licence.
 */
package com.sydevia.cashier

import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ScrollView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Locale.US keeps the digits Latin whatever the device locale is, and each call creates a new
 * formatter.
 */
private fun formatHourMinute(d: Date): String = SimpleDateFormat("HH:mm", Locale.US).format(d)

private fun formatDayMonthTime(d: Date): String = SimpleDateFormat("dd/MM HH:mm", Locale.US).format(d)

/** تقرير الوردية (آخر 12 ساعة) */
fun MainActivity.showShiftReport() {
        // With no licence the method returns before building or showing anything, so the current
        // screen stays.
        val lic = licence ?: return
        val to = Date()
        // 12 * 3600_000L is 43,200,000 ms, all in Long arithmetic, so if it is 20:00 now the
        // window starts at 08:00 the same day.
        val from = Date(to.time - 12 * 3600_000L)
        val r = ShiftCalc.compute(db, from, to)
        // A null or blank shop.currency meta value falls back to the built-in currency label used
        // after every amount.
        val cur = db.meta("shop.currency").takeUnless { it.isNullOrBlank() } ?: "ج.م"
        val showProfit = !Permissions.hideProfit()
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // It is set before show, so the system back action leads to the same home screen as the
        // header button.
        backAction = { showHome(lic) }
        root.addView(screenHead("تقرير الوردية", "آخر 12 ساعة · من ${formatDayMonthTime(from)} إلى ${formatHourMinute(to)}") { showHome(lic) }, LinearLayout.LayoutParams(-1, -2))

        val scroll = ScrollView(this).apply { isVerticalScrollBarEnabled = false }
        val body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }.also { it.setPadding(dp(16), dp(6), dp(16), dp(24)) }

        // This local helper puts a small grey label over a large full-width number inside one
        // card. Each row below reuses it with equal weights.
        fun stat(label: String, value: String, color: Int = LABEL): LinearLayout {
                val labelView = fitLabel(label, 12f, LABEL2)
                val v = numCell(value, 22f, color)
                v.layoutParams = LinearLayout.LayoutParams(-1, -2)
                v.fitOneLine()
                return card(labelView, v)
        }

        // الصف الأول
        val s1 = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        // Width 0 with weight 1f splits each row evenly between its cards. When profit is hidden,
        // the sales card alone fills the row but keeps its end margin.
        s1.addView(stat("المبيعات", "${fmt(r.sales)} $cur", BLUE), LinearLayout.LayoutParams(0, -2, 1f).apply { marginEnd = dp(10) })
        // A profit of exactly zero is shown green, and only negative profit is red.
        if (showProfit) s1.addView(stat("الربح", "${fmt(r.profit)} $cur", if (r.profit >= 0) GREEN else RED), LinearLayout.LayoutParams(0, -2, 1f))
        body.addView(s1, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) })

        // الصف الثاني
        val s2 = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        s2.addView(stat("الفواتير", "${r.invoices}"), LinearLayout.LayoutParams(0, -2, 1f).apply { marginEnd = dp(10) })
        s2.addView(stat("المدفوع", "${fmt(r.paid)} $cur"), LinearLayout.LayoutParams(0, -2, 1f).apply { marginEnd = dp(10) })
        // The discount turns orange only when it is above zero.
        s2.addView(stat("الخصومات", "${fmt(r.discount)} $cur", if (r.discount > 0) ORANGE else LABEL), LinearLayout.LayoutParams(0, -2, 1f))
        body.addView(s2, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) })

        // الصف الثالث
        val s3 = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        s3.addView(stat("النقدية في الدرج", "${fmt(r.cashDrawer)} $cur", GREEN), LinearLayout.LayoutParams(0, -2, 1f).apply { marginEnd = dp(10) })
        s3.addView(stat("أرصدة العملاء", "${fmt(r.creditOwed)} $cur", if (r.creditOwed > 0) ORANGE else LABEL), LinearLayout.LayoutParams(0, -2, 1f))
        body.addView(s3, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) })

        // The tax row is added only for positive tax, so shifts without tax skip both the tax and
        // pre-tax figures.
        if (r.tax > 0) {
                val s4 = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
                s4.addView(stat("الضريبة المحصلة", "${fmt(r.tax)} $cur", ORANGE), LinearLayout.LayoutParams(0, -2, 1f).apply { marginEnd = dp(10) })
                s4.addView(stat("المبيعات قبل الضريبة", "${fmt(r.net)} $cur"), LinearLayout.LayoutParams(0, -2, 1f))
                body.addView(s4, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) })
        }
        // The credit card appears when either amount is positive and shows both lines even if one
        // of them is zero.
        if (r.creditGiven > 0 || r.creditUsed > 0) {
                val crd = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
                crd.addView(row(
                        grow(tv("باقي اتحول لرصيد في الوردية", 13f, LABEL2)),
                        numCell("${fmt(r.creditGiven)} $cur", 13f, ORANGE, bold = true),
                ))
                crd.addView(row(
                        grow(tv("رصيد اتحسب في فواتير الوردية", 13f, LABEL2)),
                        numCell("${fmt(r.creditUsed)} $cur", 13f, BLUE, bold = true),
                ))
                body.addView(card(crd), LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) })
        }

        // الأصناف المباعة
        val items = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // The header count sums qty over every line, so an empty period shows 0 above the no-sales
        // message.
        val totalQty = r.lines.sumOf { it.qty }
        items.addView(tv("الأصناف المباعة (${totalQty} قطعة)", 15f, LABEL, bold = true), LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(8) })
        if (r.lines.isEmpty()) items.addView(tv("لا مبيعات في هذه الفترة", 13.5f, LABEL2))
        for (l in r.lines) {
                val rr = row(
                        grow(textCell(l.name, 14f, LABEL, bold = true)),
                        numCell("×${l.qty}", 13f, LABEL2, bold = false, align = Gravity.CENTER, minDp = Cols.QTY_MIN_DP),
                        numCell("${fmt(l.amount)} $cur", 14f, BLUE),
                )
                // Each sold line is one row: the name takes the spare width, then the quantity
                // centred with a minimum width, then the amount.
                items.addView(rr, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(6) })
        }
        body.addView(card(items), LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) })

        val priceEditsBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        priceEditsBox.addView(tv("تعديلات الأسعار", 15f, LABEL, bold = true), LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(8) })
        if (r.priceEdits.isEmpty()) priceEditsBox.addView(tv("لا تعديلات أسعار في هذه الفترة", 13.5f, LABEL2))
        for (edit in r.priceEdits) {
                val block = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
                block.addView(row(
                        grow(textCell(edit.name, 14f, LABEL, bold = true)),
                        tv(edit.time, 12f, LABEL2),
                ))
                // A separator and the actor are appended only when the actor is not blank,
                // otherwise only the details show.
                block.addView(tv(edit.details + if (edit.actor.isNotBlank()) " · ${edit.actor}" else "", 12.5f, LABEL2), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(2) })
                priceEditsBox.addView(block, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(8) })
        }
        body.addView(card(priceEditsBox), LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) })

        if (showProfit) {
                val note = tv(buildString {
                        // Lines with no recorded cost make the shown profit too high, so the
                        // warning and the orange colour appear only when linesNoCost is above
                        // zero.
                        if (r.linesNoCost > 0) append("تنبيه: ${r.linesNoCost} سطر بسعر شراء غير مسجل، فالربح الظاهر أعلى من الحقيقي. ")
                        append("الربح = المبيعات بعد الخصم، ناقص الضريبة اللي جواها، ناقص سعر الشراء المسجل وقت البيع.")
                }, 12f, if (r.linesNoCost > 0) ORANGE else LABEL2)
                body.addView(note, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(14) })
        }
        // Height 0 with weight 1f lets the scroll view take all the height left under the header.
        scroll.addView(body); root.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
        show(root)
}
