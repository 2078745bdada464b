/*
 * Builds the expenses screen inside shell: a button opens a form that checks the amount and
 * reason, records the expense through engine.addExpense and rebuilds the whole screen by calling
 * showExpenses again. Below it are a card with today's total and a list of up to 100 recent
 * expenses. Nothing is updated in place; every change redraws from the engine's data.
 */
package com.sydevia.cashier

import android.widget.LinearLayout
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// ═════════════════ المصروفات ═════════════════

/** Expenses: record one (amount and reason), today's total, and the latest ones. */
fun MainActivity.showExpenses(l: Licence): Unit = shell("المصروفات", "مصروفات من غير بضاعة", l, back = { showHome(l) }, key = "expenses") { col ->
    col.addView(btnPrimary("إضافة مصروف") {
        // numeric = setOf(0) applies only to the amount field; onSave returns a message string for
        // bad input and null once the expense is saved.
        formDialog("مصروف جديد", listOf("المبلغ" to "", "البيان" to ""), "حفظ", numeric = setOf(0), onSave = { v ->
            val amt = v[0].trim().toDoubleOrNull()
            when {
                // Text that does not parse, zero and negative amounts are all rejected here, so
                // "abc", "0" and "-5" never reach the engine.
                amt == null || amt <= 0 -> "مبلغ غير صحيح"
                v[1].isBlank() -> "اكتب البيان"
                else -> { engine.addExpense(amt, v[1].trim()); showExpenses(l); null }
            }
        })
    }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) })

    // Expense stamps are local "yyyy-MM-ddTHH:mm:ss", so today is the local date.
    val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
    // Expenses are fetched by the local date string and their amounts summed; a zero total is
    // drawn in LABEL and any positive total in RED.
    val todayTotal = engine.expenses(today).sumOf { it.amount }
    col.addView(card(row(
        grow(tv("مصروفات النهارده", 13f, LABEL2)),
        numCell(fmt(todayTotal), 16f, if (todayTotal > 0) RED else LABEL),
        tv(" ج.م", 13f, LABEL2, true)
    )), LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) })

    val recent = engine.recentExpenses(100)
    if (recent.isEmpty()) {
        col.addView(card(tv("لا مصروفات بعد", 14f, LABEL2)), LinearLayout.LayoutParams(-1, -2))
        // return@shell leaves only the builder lambda, so the screen keeps the add button and the
        // total card above this empty-state card.
        return@shell
    }
    col.addView(sectionHead("آخر المصروفات"))
    col.addView(card(LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        recent.forEach { e ->
            addView(row(
                grow(textCell(e.reason.ifBlank { "—" }, 14f, LABEL, true)),
                numCell(fmt(e.amount), 14f, RED, true)
            ))
            // The 'T' in the stamp becomes a space and take(16) keeps "yyyy-MM-dd HH:mm", dropping
            // the seconds.
            addView(tv(e.ts.replace('T', ' ').take(16), 12f, LABEL2),
                LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) })
        }
    }), LinearLayout.LayoutParams(-1, -2))
}
