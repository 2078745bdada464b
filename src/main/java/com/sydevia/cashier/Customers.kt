/*
 * Builds the customer screens of the cashier activity: a searchable list with total outstanding
 * debt, a customer page with balance and linked invoices, a statement with a running balance, and
 * dialogs to record a payment or debt and to add, edit or delete a customer. The search text is
 * kept in a file-level variable, so it survives every rebuild of the home screen. Navigation
 * passes customer ids rather than objects, and most screens re-read the customer from
 * engine.customers() before drawing. Permissions.can and Permissions.isHidden decide which
 * controls appear and which dock buttons are flagged.
 */
package com.sydevia.cashier

import android.app.AlertDialog
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ScrollView

// ═════════════════ العملاء ═════════════════
private var customerQuery = ""

/**
 * Fills list with the search bar, a total-debt card and one card per customer matching
 * customerQuery, and replaces dockItems with a single add button. A typed query is applied only
 * when the editor action fires: it is stored, and showHome rebuilds everything.
 */
fun MainActivity.customersContent(l: Licence, list: LinearLayout) {
    val bar = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
    }
    // The field is re-created on each rebuild and refilled from customerQuery, so the last
    // submitted search stays visible.
    val qIn = field("بحث بالاسم أو الهاتف")
    qIn.setText(customerQuery)
    qIn.setOnEditorActionListener { _, _, _ ->
        customerQuery = qIn.text.toString(); showHome(l); true
    }
    // If search is hidden, the field is not added, but the stored customerQuery is still passed to
    // engine.customers below.
    if (!Permissions.isHidden("customers.search"))
        // Width 0 with weight 1f makes the field take all free space in the bar.
        bar.addView(qIn, LinearLayout.LayoutParams(0, -2, 1f))
    list.addView(bar, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) })
    run {
        // canAdd needs both the grant and the action not being hidden; its negation goes to
        // DockBtn's fourth argument.
        val canAdd = Permissions.can("customers.add") && !Permissions.isHidden("customers.add")
        dockItems = listOf(
            DockBtn("إضافة عميل", R.drawable.ic_people, true, !canAdd) {
                customerForm(l, null)
            },
        )
    }
    val cust = engine.customers(customerQuery)
    // The empty message depends on whether a query is set, and the early return also skips the
    // total-debt card.
    if (cust.isEmpty()) {
        list.addView(card(tv(if (customerQuery.isBlank()) "لا عملاء بعد. أضف أول عميل من الزر بالأعلى."
        else "لا نتائج لـ «$customerQuery»", 14f, LABEL2)),
            LinearLayout.LayoutParams(-1, -2)); return
    }
    // Only positive balances count as debt. Balances 150, -40 and 0 give a total of 150, not 110.
    val debtors = cust.filter { it.balance > 0 }
    val totalDebt = debtors.sumOf { it.balance }
    list.addView(card(row(
        grow(tv("إجمالي الديون", 13f, LABEL2)),
        numCell(fmt(totalDebt), 16f, if (totalDebt > 0) RED else LABEL),
        tv(" ج.م", 13f, LABEL2, true)
    )), LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) })
    cust.forEach { c ->
        list.addView(card(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(row(
                grow(textCell(c.name, 15.5f, LABEL, true)),
                numCell(fmt(c.balance), 14.5f, if (c.balance > 0) RED else LABEL2, true)
            ))
            // Blank phone or address is dropped before joining, so there is no dangling separator.
            // If both are blank, no subtitle line is added.
            val sub = listOf(c.phone, c.address).filter { it.isNotBlank() }.joinToString(" · ")
            if (sub.isNotBlank()) addView(tv(sub, 12.5f, LABEL2), LinearLayout.LayoutParams(-1, -2)
                .apply { topMargin = dp(3) })
        }).apply {
            // The click passes only the id, so showCustomer re-reads current data instead of this
            // snapshot.
            pressable(this); setOnClickListener { showCustomer(l, c.id) }
        }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(8) })
    }
}

// صفحة العميل داخل التطبيق — الرصيد والحركات وفواتيره في مكان واحد
fun MainActivity.showCustomer(l: Licence, id: String) {
    // If the customer no longer exists, for example after deletion, the home screen is shown
    // instead.
    val c = engine.customers().firstOrNull { it.id == id } ?: run { showHome(l); return }
    val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    // The system back action and the header's back arrow both set tab to 5 and rebuild home.
    backAction = { tab = 5; showHome(l) }
    root.addView(screenHead(c.name, listOf(c.phone, c.address).filter { it.isNotBlank() }.joinToString(" · "),
        back = { tab = 5; showHome(l) }), LinearLayout.LayoutParams(-1, -2))

    val pad = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(6), dp(16), dp(100))
    }
    pad.addView(card(row(
        grow(tv("الرصيد (عليه)", 13f, LABEL2)),
        numCell(fmt(c.balance), 22f, if (c.balance > 0) RED else GREEN),
        tv(" ج.م", 14f, LABEL2, true)
    )), LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) })
    // Tapping this entry and the dock's first button both open the same statement.
    pad.addView(entry(R.drawable.ic_stock, "كشف حساب",
        "كل حركات العميل بالترتيب، والرصيد بعد كل حركة") {
        customerStatement(l, id)
    }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) })

    // الفواتير المرتبطة (بالهاتف أو بالاسم)
    val invs = engine.invoices(if (c.phone.isNotBlank()) c.phone else c.name, 100)
    pad.addView(card(LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        addView(tv("الفواتير (${invs.size})", 15f, LABEL, true),
            LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(8) })
        if (invs.isEmpty()) addView(tv("لا فواتير لهذا العميل", 13f, LABEL2))
        invs.forEach { inv ->
            addView(LinearLayout(this@showCustomer).apply {
                orientation = LinearLayout.VERTICAL
                pressable(this); setOnClickListener { invoiceDetail(inv, l) }
                addView(row(
                    grow(textCell("فاتورة ${inv.number}", 14f, LABEL, true)),
                    numCell(fmt(inv.account), 14f, BLUE)
                ))
                // An invoice whose remaining is zero or negative is labelled paid; otherwise the
                // remaining amount is shown in red.
                addView(row(
                    grow(tv(InvoicePdf.dateText(inv.ts), 12f, LABEL2)),
                    if (inv.remaining > 0)
                        row(tv("متبقي ", 12f, RED, true),
                            numCell(fmt(inv.remaining), 12f, RED, true, Gravity.CENTER, Cols.MONEY_MIN_DP))
                    else tv("مدفوعة", 12f, GREEN, true)
                ), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(3) })
            }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) })
        }
    }), LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) })

    // Height 0 with weight 1f lets the scroll area fill the space under the header.
    root.addView(ScrollView(this).apply {
        isVerticalScrollBarEnabled = false; addView(pad)
    }, LinearLayout.LayoutParams(-1, 0, 1f))

    // New transaction is flagged only when the user has neither customers.add nor
    // customers.settleDebt; edit depends on customers.add alone.
    val canCust = Permissions.can("customers.add")
    showWithDock(root, listOf(
        DockBtn("كشف حساب", R.drawable.ic_stock, true, false) { customerStatement(l, id) },
        DockBtn("حركة جديدة", R.drawable.ic_activity, false, !canCust && !Permissions.can("customers.settleDebt")) {
            customerTxForm(l, c.id)
        },
        DockBtn("تعديل", R.drawable.ic_tag, false, !canCust) { customerForm(l, c) },
    ))
}

// ═════════════════ كشف حساب العميل ═════════════════
// كل حركات العميل (فواتير / دفعات / تسديدات) بالترتيب، والرصيد بعد كل حركة،
// وإجمالي عليه وإجمالي له. الفاتورة تفتح عند الضغط عليها.
fun MainActivity.customerStatement(l: Licence, id: String) {
    // Same id lookup as showCustomer, falling back to home if the customer is gone.
    val cust = engine.customers().firstOrNull { it.id == id } ?: run { showHome(l); return }
    val entries = engine.customerStatement(cust)
    // The lambda given to shell returns to the customer page, and "statement:$id" is passed per
    // customer.
    shell("كشف حساب", cust.name + (if (cust.phone.isNotBlank()) " · " + cust.phone else ""),
        l, { showCustomer(l, id) }, "statement:$id") { body ->
        // بطاقة الرصيد الحالي
        body.addView(card(row(
            grow(tv("الرصيد الحالي (عليه)", 13f, LABEL2)),
            numCell(fmt(cust.balance), 22f, if (cust.balance > 0) RED else GREEN),
            tv(" ج.م", 14f, LABEL2, true))),
            LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) })
        // إجماليات
        val totalDebt = entries.sumOf { it.debit }
        // Both totals cover every entry, so totalDebt minus totalPaid equals the last running
        // balance shown below.
        val totalPaid = entries.sumOf { it.credit }
        body.addView(card(
            row(grow(tv("إجمالي عليه", 13f, LABEL2)), numCell(fmt(totalDebt) + " ج.م", 15f, RED, true)),
            row(grow(tv("إجمالي له", 13f, LABEL2)), numCell(fmt(totalPaid) + " ج.م", 15f, GREEN, true))
        ), LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) })

        if (entries.isEmpty()) {
            body.addView(card(tv("لا حركات لهذا العميل بعد", 14f, LABEL2)),
                LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) })
        } else {
            // الحركات، والرصيد بعد كل حركة
            val container = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
            // Starts at zero and adds debit minus credit per entry. Entries debit 500, credit 200,
            // debit 100 show balances 500, 300 and 400.
            var runningBalance = 0.0   // الرصيد التراكمي
            entries.forEach { ent ->
                runningBalance += ent.debit - ent.credit
                val entryRow = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
                // The sign and colour follow debit > 0: a debit shows "+amount" in red, otherwise
                // the credit shows "-amount" in green. An entry with both shows only the debit.
                entryRow.addView(row(
                    grow(textCell(ent.label, 14f, LABEL, true)),
                    numCell((if (ent.debit > 0) "+" else "-") + fmt(if (ent.debit > 0) ent.debit else ent.credit),
                        14f, if (ent.debit > 0) RED else GREEN, true, Gravity.CENTER, Cols.MONEY_MIN_DP)
                ))
                entryRow.addView(row(
                    grow(tv(InvoicePdf.dateTextOf(ent.epoch) + (ent.note.takeIf { it.isNotBlank() }?.let { " · $it" } ?: ""), 12f, LABEL2)),
                    tv("الرصيد: ${fmt(runningBalance)}", 12f, LABEL2)
                ), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(3) })
                // توجد فاتورة مرتبطة بهذه الحركة (الوصف يبدأ بـ فاتورة) → اضغط لتفاصيلها بالأصناف
                val invNumber = ent.label.removePrefix("فاتورة ").takeIf { ent.label.startsWith("فاتورة ") }
                // A number is taken only from labels starting with the invoice prefix; "فاتورة
                // 1024" gives "1024". If no invoice matches, the row stays plain and cannot be
                // tapped.
                val linkedInv = invNumber?.let { engine.invoiceByNumber(it) }
                if (linkedInv != null) {
                    pressable(entryRow)
                    entryRow.contentDescription = "فتح الفاتورة $invNumber"
                    entryRow.setOnClickListener { invoiceDetail(linkedInv, l) }
                    entryRow.addView(tv("اضغط لعرض الأصناف", 11f, LABEL2).apply {
                        setPadding(0, dp(3), 0, 0)
                    })
                }
                container.addView(entryRow, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) })
            }
            body.addView(card(container), LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) })
        }
    }
}

// حركة سريعة لعميل: دفعة (يسدد دينه) أو إضافة دين يدوي
fun MainActivity.customerTxForm(l: Licence, id: String) {
    // Unlike the screens above, a missing customer just closes nothing and returns.
    val c = engine.customers().firstOrNull { it.id == id } ?: return
    formDialog("حركة على ${c.name}",
        listOf("النوع" to "دفعة", "المبلغ" to "", "ملاحظة" to ""),
        "حفظ", numeric = setOf(1),
        // الخيارات المتاحة حسب صلاحية التسديد/إضافة الدين
        combos = mapOf(0 to ComboSpec({ listOfNotNull(
            if (!Permissions.isHidden("customers.settleDebt")) "دفعة" else null,
            if (!Permissions.isHidden("customers.addDebt")) "دين" else null
        ).ifEmpty { listOf("دفعة") } })),
        onSave = { v ->
        val kind = v[0].trim(); val amt = v[1].toDoubleOrNull()
        when {
            // Hidden flags are checked again on save. When both options are hidden, the combo
            // still falls back to offering a payment, and this branch rejects it.
            kind == "دفعة" && Permissions.isHidden("customers.settleDebt") ->
                "تسديد الدين مقفول من الإعدادات"
            kind == "دين" && Permissions.isHidden("customers.addDebt") ->
                "إضافة الدين مقفولة من الإعدادات"
            kind != "دفعة" && kind != "دين" -> "اختر دفعة أو دين"
            // A non-numeric amount gives null; zero and negative amounts are rejected too.
            amt == null || amt <= 0 -> "مبلغ غير صحيح"
            else -> {
                if (kind == "دفعة") {
                    // A payment cannot exceed the balance read when the dialog opened: with a
                    // balance of 300, a payment of 350 returns a message instead of saving.
                    if (amt > c.balance) "أكبر من الدين (${fmt(c.balance)})"
                    else { engine.customerPayment(id, amt, v[2].trim()); showCustomer(l, id); null }
                } else { engine.customerAddDebt(id, amt, v[2].trim()); showCustomer(l, id); null }
            }
        }
    })
}

/**
 * When onSaved is given, it receives the saved customer and home is not rebuilt; otherwise
 * showHome runs after saving.
 */
fun MainActivity.customerForm(l: Licence, c: Engine.Cust?, onSaved: ((Engine.Cust) -> Unit)? = null) {
    formDialog(if (c == null) "عميل جديد" else "تعديل عميل",
        listOf("الاسم" to (c?.name ?: ""), "الهاتف" to (c?.phone ?: ""), "العنوان" to (c?.address ?: "")),
        "حفظ",
        onDelete = if (c != null) "حذف" to {
            // The confirmation adds the outstanding debt to its message only when the balance is
            // positive.
            AlertDialog.Builder(this).setMessage("حذف العميل «${c.name}»؟" +
                    (if (c.balance > 0) " عليه دين ${fmt(c.balance)} ج.م." else ""))
                .setPositiveButton("حذف") { _, _ -> engine.deleteCustomer(c.id); showHome(l) }
                .setNegativeButton("إلغاء", null).show()
        } else null,
        onSave = { v ->
            when {
                v[0].isBlank() -> "الاسم مطلوب"
                // Only digits are counted, so "010-123" has 6 digits and is rejected, while a
                // blank phone is allowed.
                v[1].isNotBlank() && v[1].filter { it.isDigit() }.length < 8 -> "رقم الهاتف غير صحيح"
                // The duplicate-phone check applies only to new customers, not to edits.
                c == null && v[1].isNotBlank() && engine.customerByPhone(v[1]) != null ->
                    "يوجد عميل بهذا الرقم"
                else -> {
                    // An empty id is passed for a new customer, and saveCustomer's returned id is
                    // used to find the stored record.
                    val newId = engine.saveCustomer(c?.id ?: "", v[0], v[1], v[2])
                    if (onSaved != null) {
                        // أعد جلب العميل المحفوظ من القائمة بعد الحفظ
                        val saved = engine.customers("").firstOrNull { it.id == newId }
                        // The callback is posted to ui, so it runs after this save handler has
                        // returned.
                        ui.post { onSaved(saved!!) }
                    }
                    else showHome(l); null
                }
            }
        })
}
