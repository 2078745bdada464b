/*
 * Builds the monthly reports screen: a header, a card linking to all invoices, a row of tab chips
 * filtered by permissions, one table for the selected tab inside a vertical scroll, and a dock for
 * moving between months. Two file-level variables hold the selected tab and how many months back
 * to show. Every tab or month tap changes them and calls showReports again, which rebuilds the
 * whole screen. Tables are drawn by headerRow and dataRow, which share one rule: a width of 0
 * makes a stretching text column, and a positive width makes a fixed-dp numeric column.
 */
package com.sydevia.cashier

import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import java.util.Calendar
import java.util.Date
import java.util.Locale

// ─── التقارير: شاشة نظيفة — اختر تبويباً تظهر جداوله ───
private var repKind = "sales"
/**
 * Months before the current one; 0 is the current month. It never goes negative because the
 * next-month button only decrements above 0, and leaving the screen resets it to 0.
 */
private var repMonthBack = 0

fun MainActivity.showReports(l: Licence) {
    val cal = Calendar.getInstance(); cal.add(Calendar.MONTH, -repMonthBack)
    // Calendar.MONTH is zero-based, hence +1; MONTH=2 yields "-03". The key is compared with
    // substr(Timestamp,1,7), so it only matches timestamps that begin with "YYYY-MM".
    val monthKey = String.format(Locale.US, "%04d-%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1)
    // Range start: the first day of the target month at 00:00:00.000. Only the "best" tab uses
    // from/to; the other tabs filter by monthKey.
    val monthCal = Calendar.getInstance()
    monthCal.add(Calendar.MONTH, -repMonthBack)
    monthCal.set(Calendar.DAY_OF_MONTH, 1)
    monthCal.set(Calendar.HOUR_OF_DAY, 0); monthCal.set(Calendar.MINUTE, 0)
    monthCal.set(Calendar.SECOND, 0); monthCal.set(Calendar.MILLISECOND, 0)
    val from = monthCal.time                      // بداية الشهر 00:00
    val to: Date = if (repMonthBack == 0) Date()  // الشهر الحالي: حتى الآن
    else {                                        // شهر مضى: حتى نهايته
        // Moves to the first day of the month after the target, then steps back one day to reach
        // its last day. With repMonthBack=2, adding -1 month and going back one day lands on the
        // last day of the month two back.
        val e = Calendar.getInstance(); e.add(Calendar.MONTH, 1 - repMonthBack); e.set(Calendar.DAY_OF_MONTH, 1)
        e.add(Calendar.DAY_OF_MONTH, -1); e.set(Calendar.HOUR_OF_DAY, 23); e.set(Calendar.MINUTE, 59); e.set(Calendar.SECOND, 59)
        e.time
    }
    // Falls back to the default currency label when the setting is missing or blank.
    val cur = db.meta("shop.currency")?.takeIf { it.isNotBlank() } ?: "ج.م"
    val showProfit = !Permissions.hideProfit()   // الربح: إسقاط لكل مستخدِم

    // تظهر فقط التبويبات المسموحة وغير المخفية؛ بلا أي تبويب نعود للرئيسية.
    val tabDefs = listOf(
        Triple("sales", "المبيعات", Permissions.can("reports.daily") && !Permissions.isHidden("reports.daily")),
        Triple("best", "الأكثر مبيعا", Permissions.can("reports.stock") && !Permissions.isHidden("reports.stock")),
        Triple("removed", "المحذوفات", Permissions.can("reports.daily") && !Permissions.isHidden("reports.daily")),
        Triple("expenses", "المصروفات", Permissions.can("reports.expenses") && !Permissions.isHidden("reports.expenses"))
    )
    // With no tab allowed, the screen is never built and control returns home.
    if (tabDefs.none { it.third }) { showHome(l); return }
    // A remembered tab that is now hidden is replaced by the first visible one. "removed" shares
    // the reports.daily permission with "sales".
    if (tabDefs.none { it.third && it.first == repKind }) repKind = tabDefs.first { it.third }.first

    val screen = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    // Both back paths reset the month offset, so the next visit opens on the current month.
    backAction = { repMonthBack = 0; showHome(l) }
    screen.addView(screenHead("التقارير", "شهر $monthKey") { repMonthBack = 0; showHome(l) },
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

    val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL
        setPadding(dp(16), dp(6), dp(16), dp(100)) }
    // بطاقة الفواتير → شاشة كل الفواتير
    val invAll = engine.invoices("", 2000)
    // The count and the sum of account cover exactly the list engine.invoices returns for these
    // arguments.
    col.addView(entry(R.drawable.ic_stock, "كل الفواتير", "${invAll.size} فاتورة · إجمالي ${fmt(invAll.sumOf { it.account })} $cur") {
        invoicesReport(l)
    })

    val tabs = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
    for ((code, label, enabled) in tabDefs) {
        if (!enabled) continue
        // The selected chip shows white text on solid blue; the others show blue text on a tinted
        // fill.
        tabs.addView(tv(label, 13f, if (repKind == code) Color.WHITE else BLUE, true).apply {
            setPadding(dp(14), dp(7), dp(14), dp(7))
            background = fill(if (repKind == code) BLUE else al(BLUE, 0.14f), 20)
            pressable(this)
            // Only the tab changes here; the month offset is kept across the rebuild.
            setOnClickListener { repKind = code; showReports(l) }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            marginEnd = dp(8) })
    }
    col.addView(HorizontalScrollView(this).apply { isHorizontalScrollBarEnabled = false; addView(tabs) },
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            bottomMargin = dp(10) })

    when (repKind) {
        "sales" -> {
            // Header widths must match the cells built below, or the columns will not line up.
            val heads = mutableListOf("اليوم" to 0, "الفواتير" to 40, "المبيعات" to 72)
            if (showProfit) heads.add("الربح" to 72)
            headerRow(this, col, *heads.toTypedArray())
            val rdb = db.readableDatabase
            // عدد الفواتير وإجمالي المبيعات لكل يوم من الشهر
            val byDay = rdb.rawQuery(
                "SELECT substr(Timestamp,1,10), COUNT(*), ROUND(SUM(AccountValue),2) FROM Sales WHERE OperationType='Sale' AND substr(Timestamp,1,7)=? GROUP BY 1 ORDER BY 1 DESC",
                arrayOf(monthKey)
            ).use { cr ->
                val rows = linkedMapOf<String, Triple<Int, Double, Double>>()
                // The linked map keeps the SQL's newest-first order. The third slot is a 0.0
                // placeholder that the profit query fills.
                while (cr.moveToNext()) rows[cr.getString(0)] = Triple(cr.getInt(1), cr.getDouble(2), 0.0)
                rows
            }
            // ربح كل يوم: صافي البيع ناقص تكلفة الجملة
            if (showProfit) rdb.rawQuery(
                "SELECT substr(s.Timestamp,1,10), ROUND(SUM(ROUND(i.Quantity*i.UnitPrice-i.Discount,2)),2) - ROUND(SUM(ROUND(i.Quantity*COALESCE(i.UnitFactor,1)*COALESCE(i.WholesalePrice,0),2)),2) FROM SaleItems i JOIN Sales s ON i.SaleId=s.SaleId WHERE s.OperationType='Sale' AND substr(s.Timestamp,1,7)=? GROUP BY 1",
                arrayOf(monthKey)
            ).use { cr ->
                while (cr.moveToNext()) byDay[cr.getString(0)]?.let {
                    // Profit is only set for days the sales query already returned. Example:
                    // quantity 2, price 10, discount 1 gives 19; factor 1 and wholesale 6 give
                    // cost 12; profit is 7. A missing factor counts as 1 and a missing wholesale
                    // price as 0.
                    byDay[cr.getString(0)] = it.copy(third = cr.getDouble(1))
                }
            }
            if (byDay.isEmpty()) col.addView(card(tv("لا مبيعات هذا الشهر", 14f, LABEL2)),
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            for ((day, agg) in byDay) {
                // takeLast(5) turns "YYYY-MM-DD" into "MM-DD".
                val cells = mutableListOf(day.takeLast(5) to 0, "${agg.first}" to 40, fmt(agg.second) to 72)
                if (showProfit) cells.add(fmt(agg.third) to 72)
                dataRow(this, col, *cells.toTypedArray())
            }
        }
        "best" -> {
            headerRow(this, col, "الصنف" to 0, "القطع" to 40, "المبيعات" to 72)
            // Rows appear in the order ShiftCalc.compute returns them for the from..to range.
            val rep = ShiftCalc.compute(db, from, to)
            if (rep.lines.isEmpty()) col.addView(card(tv("لا مبيعات هذا الشهر", 14f, LABEL2)),
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            for (ln in rep.lines)
                dataRow(this, col, ln.name to 0, "${ln.qty}" to 40, fmt(ln.amount) to 72)
        }
        "expenses" -> {
            headerRow(this, col, "البيان" to 0, "اليوم" to 52, "المبلغ" to 72)
            var monthSpend = 0.0; var anyExp = false
            db.readableDatabase.rawQuery(
                "SELECT Reason, substr(Ts,1,10), Amount FROM Expenses WHERE substr(Ts,1,7)=? ORDER BY Ts DESC",
                arrayOf(monthKey)).use { cr ->
                while (cr.moveToNext()) {
                    // The total is summed while the rows are drawn; anyExp tells an empty month
                    // apart from a month whose total is zero.
                    monthSpend += cr.getDouble(2); anyExp = true
                    dataRow(this, col, (cr.getString(0) ?: "") to 0, cr.getString(1).takeLast(5) to 52,
                        fmt(cr.getDouble(2)) to 72)
                }
            }
            if (!anyExp) col.addView(card(tv("لا مصروفات هذا الشهر", 14f, LABEL2)),
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            else col.addView(card(
                row(grow(tv("إجمالي مصروفات الشهر", 13f, LABEL2)),
                    numCell(fmt(monthSpend), 16f, RED), tv(" $cur", 13f, LABEL2, true))
            ), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(6) })
        }
        "removed" -> {
            // المحذوفات المسجلة في سجل النشاط لهذا الشهر
            headerRow(this, col, "الحدث" to 0, "الوقت" to 52, "القيمة" to 72)
            // Asks ActivityQuery for "deleted" entries in monthKey, passing 200 as the last
            // argument.
            val list = ActivityQuery(db).list(monthKey, "", "", "", "deleted", "", "", 200)
            if (list.isEmpty()) col.addView(card(tv("لا محذوفات هذا الشهر", 14f, LABEL2)),
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            for (act in list) {
                val detail = if (act.productName.isBlank()) "" else ": " + act.productName
                dataRow(this, col, (ActGroups.ar(act.action) + detail) to 0,
                    (act.date.takeLast(5) + " " + act.time.take(5)) to 52,
                    (if (act.amount == 0.0) "-" else fmt(act.amount)) to 72)
            }
        }
    }
    val sc = ScrollView(this).apply { isVerticalScrollBarEnabled = false; addView(col) }
    // Height 0 with weight 1 lets the scroll view fill the space left under the header.
    screen.addView(sc, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
    // التنقل بين الشهور (لا شهر بعد الحالي)
    showWithDock(screen, listOf(
        DockBtn("الشهر السابق", R.drawable.ic_chev, true, false) { repMonthBack++; showReports(l) },
        DockBtn("الشهر التالي", R.drawable.ic_chev, false, repMonthBack == 0) { if (repMonthBack > 0) repMonthBack--; showReports(l) }))
}

/** صف رأس الجدول: عمود نص يتمدد (عرض 0) + أعمدة رقمية بعرض ثابت بالـ dp. */
private fun headerRow(a: MainActivity, col: LinearLayout, vararg f: Pair<String, Int>) {
    val row = LinearLayout(a).apply { orientation = LinearLayout.HORIZONTAL
        setPadding(a.dp(4), a.dp(6), a.dp(4), a.dp(6)); background = a.fill(a.c("#E5E5EA", "#2C2C2E"), 4) }
    // A width of 0 or less gives a single-line, start-aligned label with weight 1. Any other width
    // gives a numHead of that many dp. The row background is chosen by a.c from a light and a dark
    // color.
    for (pair in f) {
        val label = pair.first; val w = pair.second
        if (w <= 0) row.addView(a.tv(label, 12f, a.LABEL2, true).apply { isSingleLine = true
            gravity = Gravity.START or Gravity.CENTER_VERTICAL },
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        else row.addView(a.numHead(label, 0f, w), LinearLayout.LayoutParams(a.dp(w), ViewGroup.LayoutParams.WRAP_CONTENT))
    }
    col.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
}

/** صف بيانات بنفس بناء الرأس: عمود نص يتمدد + أعمدة رقمية عرضية. */
private fun dataRow(a: MainActivity, col: LinearLayout, vararg f: Pair<String, Int>) {
    val row = LinearLayout(a).apply { orientation = LinearLayout.HORIZONTAL
        setPadding(a.dp(4), a.dp(7), a.dp(4), a.dp(7)) }
    for (pair in f) {
        val text = pair.first; val w = pair.second
        // These width rules mirror headerRow, so data cells stay aligned under the header as long
        // as callers pass the same widths.
        if (w <= 0) row.addView(a.textCell(text, 13f, a.LABEL),
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        else row.addView(a.numCell(text, 13f, a.LABEL, false, Gravity.CENTER, w), LinearLayout.LayoutParams(a.dp(w), ViewGroup.LayoutParams.WRAP_CONTENT))
    }
    col.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
}
