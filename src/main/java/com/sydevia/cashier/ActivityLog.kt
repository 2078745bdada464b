/*
 * Builds the activity log screen from four top-level filter variables: actPeriod picks today, this
 * month, a custom range or all days, and actGroup narrows the entries to one group. ActivityQuery
 * fetches the matching entries once per draw, and shell then lays out a period chip strip, a group
 * chip strip, a summary card and one card per entry. Chips change a filter and call showActivity
 * again, or hand off to ActivityPickFrom, ActivityResetGroup or ActivityGroup. Entries with a link
 * target open their invoice or product when tapped.
 */
package com.sydevia.cashier

import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// ═════════════════ سجل النشاط ═════════════════
// The filters live outside the screen, so they survive every redraw; each chip calls
// showActivity again to rebuild the screen from them.
var actGroup = ""          // "" = every group; else a key of ActGroups.all
var actFrom = ""           // custom range, local "yyyy-MM-dd" (actPeriod "custom")
var actTo = ""
var actPeriod = "today"    // "today", "month", "" (every day) or "custom"

fun MainActivity.showActivity(l: Licence) {
    // The local date is formatted in the US locale so the digits stay ASCII, and the month case
    // reuses its first seven characters as the year-month period.
    val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
    val q = ActivityQuery(db)
    // The custom range passes actFrom and actTo exactly as stored, and the empty period filters by
    // group alone.
    val acts = when (actPeriod) {
        "today" -> q.list(from = today, to = today, group = actGroup)
        "month" -> q.list(period = today.take(7), group = actGroup)
        "custom" -> q.list(from = actFrom, to = actTo, group = actGroup)
        else -> q.list(group = actGroup)
    }
    // The subtitle uses the same four cases as the query, so the header always names the period
    // being listed.
    val sub = when (actPeriod) {
        "today" -> "النهارده"; "month" -> "الشهر ده"; "custom" -> "من $actFrom إلى $actTo"; else -> "كل الأيام"
    }
    shell("سجل النشاط", sub, l, back = { showHome(l) }) { col ->
        fun chip(s: String, on: Boolean, tap: () -> Unit): TextView =
            tv(s, 12.5f, if (on) BLUE else LABEL2, true).apply {
                // An active chip gets blue text on an 18% blue fill, and an inactive one gets
                // LABEL2 on a 9% fill.
                background = fill(al(if (on) BLUE else LABEL2, if (on) 0.18f else 0.09f), 18)
                setPadding(dp(12), dp(7), dp(12), dp(7)); pressable(this); setOnClickListener { tap() }
            }
        // -2 is WRAP_CONTENT, and the inner row runs right to left, so the first chip sits at the
        // right edge and the rest scroll off to the left.
        fun strip(vararg v: TextView) = HorizontalScrollView(this).apply {
            isHorizontalScrollBarEnabled = false
            addView(LinearLayout(this@showActivity).apply {
                orientation = LinearLayout.HORIZONTAL; layoutDirection = View.LAYOUT_DIRECTION_RTL
                v.forEach { addView(it, LinearLayout.LayoutParams(-2, -2).apply { marginEnd = dp(6) }) }
            })
        }
        // الفترة
        col.addView(strip(
            chip("النهارده", actPeriod == "today") { actPeriod = "today"; showActivity(l) },
            chip("الشهر", actPeriod == "month") { actPeriod = "month"; showActivity(l) },
            chip("الكل", actPeriod == "") { actPeriod = ""; showActivity(l) },
            chip(if (actPeriod == "custom") "$actFrom ← $actTo" else "فترة…", actPeriod == "custom") { ActivityPickFrom(this, l, today)() }
        ), LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(8) })
        // المجموعة
        val groups = mutableListOf(chip("كل الأنواع", actGroup.isBlank()) { ActivityResetGroup(this, l)() })
        // Each key k of ActGroups.all becomes one chip, and a chip is marked active when k equals
        // actGroup.
        for ((k, label) in ActGroups.all) groups.add(chip(label, actGroup == k) { ActivityGroup(k, this, l)() })
        col.addView(strip(*groups.toTypedArray()), LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) })

        // The count covers every listed entry, but only entries whose action is "sale" add to the
        // total. For example, amounts of 12.5 and 30 give 42.5.
        col.addView(card(row(
            grow(tv("${acts.size} حركة", 13f, LABEL2)),
            numCell(fmt(acts.filter { it.action == "sale" }.sumOf { it.amount }), 15f, LABEL, true),
            tv(" ج.م مبيعات", 12.5f, LABEL2, true)
        )), LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) })

        // Returning from the shell block with no entries leaves only the filters, the summary and
        // this message.
        if (acts.isEmpty()) {
            col.addView(card(tv("لا حركات بالفلاتر دي", 14f, LABEL2)), LinearLayout.LayoutParams(-1, -2))
            return@shell
        }
        // The second line joins the date, the first five characters of the time, the actor, the
        // product name (or its code when the name is blank) and the invoice label, dropping blank
        // parts before joining.
        acts.forEach { a ->
            val line2 = listOf(a.date + " " + a.time.take(5), a.actor,
                a.productName.ifBlank { a.productCode }, if (a.invoice.isNotBlank()) "فاتورة ${a.invoice}" else "")
                .filter { it.isNotBlank() }.joinToString(" · ")
            // A zero amount puts an empty text view in the amount slot, so the row keeps its
            // two-cell layout.
            val v = card(
                row(grow(textCell(ActGroups.ar(a.action), 14.5f, LABEL, true)),
                    if (a.amount != 0.0) numCell(fmt(a.amount), 14f, LABEL, true) else tv("", 12f)),
                tv(line2, 12f, LABEL2))
            if (a.details.isNotBlank()) v.addView(tv(a.details, 12f, LABEL2))
            // A sale or return opens its invoice, a product entry opens the product.
            val target = ActLinks.targetOf(a)
            // Invoice targets are always tappable. Any other target is tappable only with the
            // inventory.edit permission and a full-access licence.
            if (target != null && (target.first == "invoice" || (Permissions.can("inventory.edit") && l.fullAccess))) {
                pressable(v)
                v.setOnClickListener {
                    // A lookup that finds nothing shows a toast instead of opening a screen.
                    if (target.first == "invoice") engine.invoiceByNumber(target.second)?.let { invoiceDetail(it, l) } ?: toast("الفاتورة مش موجودة")
                    else engine.product(target.second)?.let { productDialog(l, it, "") { showActivity(l) } } ?: toast("المنتج مش موجود")
                }
            }
            col.addView(v, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(8) })
        }
    }
}
