/*
 * Builds the staff salary screen and its edit dialog as extensions on MainActivity. showSalaries
 * joins engine.salaryRows(), keyed by lowercased username, with the UserStore user list, so every
 * listed user gets a row even without a saved salary. It shows totals cards and then either a
 * column table or one card per user, depending on screen width. Tapping a row opens salaryDialog,
 * which checks the input, calls engine.saveSalary and then rebuilds the whole screen through
 * showSalaries. The private helpers stat and amount build the summary cards and the labelled money
 * values.
 */
package com.sydevia.cashier

import android.app.AlertDialog
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

/** One summary card: a small label over a single-line value. */
private fun MainActivity.stat(label: String, value: String, tint: Int, numeric: Boolean = true): LinearLayout =
    card(fitLabel(label, 12f, LABEL2),
        (if (numeric) numCell(value, 19f, tint) else textCell(value, 19f, tint, true))
            .apply { layoutParams = LinearLayout.LayoutParams(-1, -2); fitOneLine() })

/**
 * One labelled money value (a little heading, then the number). When stacked the label
 * takes the remaining width so the numbers line up on one side.
 */
private fun MainActivity.amount(stacked: Boolean, label: String, value: Double, tint: Int, bold: Boolean = false): LinearLayout =
    LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        // When stacked, the label gets weight 1f with zero width, so it fills the free space and
        // pushes every number to the same edge. Otherwise the label only wraps its text.
        addView(tv(label, 11.5f, LABEL2), if (stacked) LinearLayout.LayoutParams(0, -2, 1f) else LinearLayout.LayoutParams(-2, -2))
        addView(numCell(fmt(value), 12.5f, tint, bold))
    }

/**
 * Basic salary, deductions and net for every staff account on this till, with totals on top.
 * Screens narrower than 400dp get one card per staff member instead of the column table.
 */
fun MainActivity.showSalaries(l: Licence) = shell("رواتب الموظفين", "الأساسي والخصومات لكل موظف، والصافي بيتحسب", l, back = { showSettings(l) }) { col ->
    val rows = engine.salaryRows(); val users = UserStore(this).list()
    // Users are looked up by lowercased name. A user with no engine row gets a zero record marked
    // unpaid. Engine rows whose name matches no listed user are never shown.
    val display = users.map { rows[it.username.lowercase()] ?: Engine.Sal(it.username, 0.0, 0.0, false, "", "") }
    val totalBase = display.sumOf { it.basic }
    val totalDeducted = display.sumOf { it.deductions }
    // Counts the users marked paid, for the "paid X of N" card.
    val settled = display.count { it.isPaid }
    col.addView(LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        // All three cards have weight 1f and zero width, so they share the row equally. Only the
        // first two get an end margin, which leaves gaps between cards and none at the edge.
        addView(stat("إجمالي الرواتب", fmt(totalBase), LABEL), LinearLayout.LayoutParams(0, -2, 1f).apply { marginEnd = dp(8) })
        addView(stat("الاستقطاعات", fmt(totalDeducted), ORANGE), LinearLayout.LayoutParams(0, -2, 1f).apply { marginEnd = dp(8) })
        // Passes numeric = false because this value mixes digits and Arabic words, so it goes
        // through textCell rather than numCell.
        addView(stat("اتصرف", "$settled من ${display.size}", GREEN, numeric = false), LinearLayout.LayoutParams(0, -2, 1f))
    }.also { it.layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(12) } })
    col.addView(tv("كشف الرواتب", 15f, LABEL, true).apply { setPadding(dp(4), dp(2), dp(4), dp(8)) })
    // With no users, a hint card is shown and the block returns early, so neither the table nor
    // the footer hint is added.
    if (display.isEmpty()) {
        col.addView(card(
            tv("مفيش موظفين لسه", 15f, LABEL, true),
            tv("أي مستخدم نشط على الكاشير بيظهر هنا تلقائياً، وتقدر تحدد له الأساسي والخصومات.", 12.5f, LABEL2)
        ))
        return@shell
    }
    // A 360dp phone gets per-user cards, while a 411dp or wider screen gets the table.
    val narrow = resources.configuration.screenWidthDp < 400
    // The header is always built but only added in table mode. Its fixed dp(72) columns match the
    // numeric cells on each row, so headings stay above their numbers.
    val head = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        setPadding(dp(14), dp(6), dp(14), dp(6))
        addView(tv("الموظف", 11.5f, LABEL2, true).also { it.gravity = Gravity.CENTER },
            LinearLayout.LayoutParams(0, -2, 1f))
        listOf("الأساسي", "الخصومات", "الصافي").forEach { heading ->
            addView(tv(heading, 11.5f, LABEL2, true).also {
                it.gravity = Gravity.CENTER; it.isSingleLine = true; it.maxLines = 1
            }, LinearLayout.LayoutParams(dp(72), -2))
        }
    }
    if (!narrow) col.addView(head)
    display.forEach { rec ->
        col.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            background = cardOutline(18); setPadding(dp(14), dp(12), dp(14), dp(12)); pressable(this)
            val base = rec.basic; val cut = rec.deductions
            contentDescription = "راتب: ${rec.username}"
            // The dialog receives the displayed record, so a user with no saved row opens with
            // zeros.
            setOnClickListener { salaryDialog(l, rec) }
            val nameCol = LinearLayout(this@showSalaries).apply {
                orientation = LinearLayout.VERTICAL
                addView(textCell(rec.username, 13.5f, LABEL, true))
                if (rec.isPaid) addView(tv("اتصرف ✓", 10.5f, GREEN, true))
            }
            if (narrow) {
                // Switches the row to vertical after it was set horizontal above, so in narrow
                // mode the name sits over the amounts.
                orientation = LinearLayout.VERTICAL
                addView(nameCol, LinearLayout.LayoutParams(-1, -2))
                // A font scale of 1.3 or more stacks the three amounts vertically at full width,
                // so large text does not crowd one line.
                val largeFont = resources.configuration.fontScale >= 1.3f
                addView(LinearLayout(this@showSalaries).apply {
                    orientation = if (largeFont) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
                    setPadding(0, dp(6), 0, 0)
                    addView(amount(largeFont, "أساسي", base, LABEL2),
                        if (largeFont) LinearLayout.LayoutParams(-1, -2) else LinearLayout.LayoutParams(0, -2, 1f))
                    addView(amount(largeFont, "خصم", cut, ORANGE),
                        if (largeFont) LinearLayout.LayoutParams(-1, -2) else LinearLayout.LayoutParams(0, -2, 1f))
                    addView(amount(largeFont, "صافي", rec.net, ACCENT, bold = true),
                        if (largeFont) LinearLayout.LayoutParams(-1, -2) else LinearLayout.LayoutParams(0, -2, 1f))
                }, LinearLayout.LayoutParams(-1, -2))
            } else {
                addView(nameCol, LinearLayout.LayoutParams(0, -2, 1f))
                addView(numCell(fmt(base), 12.5f, LABEL2, false, Gravity.CENTER, 72), LinearLayout.LayoutParams(dp(72), -2))
                addView(numCell(fmt(cut), 12.5f, ORANGE, false, Gravity.CENTER, 72), LinearLayout.LayoutParams(dp(72), -2))
                addView(numCell(fmt(rec.net), 13.5f, ACCENT, true, Gravity.CENTER, 72), LinearLayout.LayoutParams(dp(72), -2))
            }
        }.also { it.layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(8) } })
    }
    col.addView(tv("دوس على أي موظف لتعديل الأساسي والخصومات. الصافي = الأساسي − الخصومات.", 11.5f, LABEL2).apply { setPadding(dp(4), dp(8), dp(4), dp(4)) })
}

/** Dialog to set one staff member's basic salary, deductions and paid state. */
private fun MainActivity.salaryDialog(l: Licence, r: Engine.Sal) {
    val wrap = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(8), dp(20), 0) }
    val basicBox = field("الأساسي").apply {
        inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        // A zero value is shown as an empty field. An empty field is read back as 0.0 on save, so
        // untouched zeros stay zero.
        setText(if (r.basic == 0.0) "" else fmt(r.basic))
    }
    val dedBox = field("الخصومات").apply {
        inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        setText(if (r.deductions == 0.0) "" else fmt(r.deductions))
    }
    wrap.addView(tv(r.username, 16f, LABEL, true).also { it.layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) } })
    wrap.addView(tv("الأساسي", 12f, LABEL2).also { it.layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(4) } })
    wrap.addView(basicBox, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) })
    wrap.addView(tv("الخصومات", 12f, LABEL2).also { it.layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(4) } })
    wrap.addView(dedBox, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) })
    // Whether this staff member has been paid — a labelled toggle button.
    var paid = r.isPaid
    lateinit var paidBtn: TextView
    // The empty lambda handed to gbtn is replaced by the listener set right below. Only the label
    // text follows the toggle afterwards.
    paidBtn = gbtn(if (paid) "متصرف ✓ (دوس للعكس)" else "لسه ما اتصرفش (دوس للتصريف)", if (paid) GREEN else null) {}.apply {
        setOnClickListener {
            // Only the local flag changes here. It reaches the engine only on save, so cancelling
            // discards the toggle.
            paid = !paid
            text = if (paid) "متصرف ✓ (دوس للعكس)" else "لسه ما اتصرفش (دوس للتصريف)"
        }
    }
    wrap.addView(paidBtn, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(4) })
    val warn = tv("الخصومات أكبر من الأساسي. راجع الأرقام قبل الحفظ.", 12.5f, RED, true).apply { visibility = View.GONE; setPadding(dp(2), dp(2), dp(2), dp(6)) }
    wrap.addView(warn)

    // The positive button is given a null listener and rewired in the show listener. This keeps
    // the dialog open when validation fails, because the builder's own handler would dismiss it.
    val dialog = AlertDialog.Builder(this).setTitle("راتب ${r.username}").setView(wrap)
        .setPositiveButton("حفظ", null)
        .setNegativeButton("إلغاء", null)
        .create()
    dialog.setOnShowListener {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ACCENT)
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(LABEL2)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // Blank or unparseable text such as "abc" becomes 0.0 rather than failing.
            val newBasic = basicBox.text.toString().trim().toDoubleOrNull() ?: 0.0
            val newDed = dedBox.text.toString().trim().toDoubleOrNull() ?: 0.0
            // Basic 3000 with deductions 3500 shows the warning and keeps the dialog open. Equal
            // values, such as 3000 and 3000, pass the check.
            if (newDed > newBasic) { warn.visibility = View.VISIBLE; return@setOnClickListener }
            // The dialog is dismissed before saving. The screen is then rebuilt so the totals and
            // rows reflect the new values.
            dialog.dismiss()
            engine.saveSalary(r.username, newBasic, newDed, paid)
            showSalaries(l)
        }
    }
    // Uses a rounded, solid background chosen by the night flag. Setting it before show() applies
    // it to the dialog window.
    dialog.window?.setBackgroundDrawable(fill(if (night) 0xFF1C1C22.toInt() else 0xFFFFFFFF.toInt(), 28))
    dialog.show()
}
