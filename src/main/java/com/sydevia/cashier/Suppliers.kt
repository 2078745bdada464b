/*
 * Supplier screen: a total of what is owed, then one card per supplier with its thumbnail, name,
 * company or phone, and balance. Tapping a card opens a menu for a payment or debt movement,
 * editing (with delete), or a new photo. Every save path ends by calling showSuppliers again, so
 * the list is rebuilt from engine.suppliers() and not patched in place. A balance above zero is
 * shown in red as owed to the supplier.
 */
package com.sydevia.cashier

import android.app.AlertDialog
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout

// ═════════════════ الموردين ═════════════════

/** Suppliers: the list with the total owed, add, edit, photo, payment, debt and delete. */
fun MainActivity.showSuppliers(l: Licence): Unit = shell("الموردين", "الموردين والمستحق لهم", l, back = { showHome(l) }, key = "suppliers") { col ->
    col.addView(btnPrimary("إضافة مورد") { supplierForm(l, null) },
        LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) })
    val all = engine.suppliers()
    if (all.isEmpty()) {
        col.addView(card(tv("لا موردين بعد. أضف أول مورد من الزر بالأعلى.", 14f, LABEL2)), LinearLayout.LayoutParams(-1, -2))
        // With no suppliers only the hint card shows, with no total.
        return@shell
    }
    // Only positive balances count: balances of 300, -50 and 0 give 300.
    val owed = all.filter { it.balance > 0 }.sumOf { it.balance }
    col.addView(card(row(
        grow(tv("إجمالي المستحق للموردين", 13f, LABEL2)),
        numCell(fmt(owed), 16f, if (owed > 0) RED else LABEL),
        tv(" ج.م", 13f, LABEL2, true)
    )), LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) })
    all.forEach { s ->
        val pic = FrameLayout(this)
        // The loader lambda reads the stored image and samples it to 44dp. The name is passed to
        // picInto along with it.
        picInto(pic, { engine.supplierImage(s.id)?.let { Thumbs.sample(it, dp(44)) } }, s.name, 44)
        val info = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(textCell(s.name, 15.5f, LABEL, true))
            // Blank company or phone is dropped. With neither one, no subtitle view is added.
            val sub = listOf(s.company, s.phone).filter { it.isNotBlank() }.joinToString(" · ")
            if (sub.isNotBlank()) addView(tv(sub, 12.5f, LABEL2))
        }
        col.addView(card(row(pic, View(this).apply { layoutParams = LinearLayout.LayoutParams(dp(12), 1) },
            grow(info), numCell(fmt(s.balance), 14.5f, if (s.balance > 0) RED else LABEL2, true))).apply {
            // The card captures this supplier's snapshot s, which the menu and forms reuse.
            pressable(this); setOnClickListener { supplierActions(l, s) }
        }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(8) })
    }
}

private fun MainActivity.supplierActions(l: Licence, s: Engine.Supp) {
    AlertDialog.Builder(this).setTitle(s.name)
        .setItems(arrayOf("دفعة / دين", "تعديل", "الصورة")) { _, w ->
            when (w) {
                0 -> supplierTxForm(l, s)
                1 -> supplierForm(l, s)
                else -> {
                    // The picked bytes are saved inside a transaction, then the list is redrawn to
                    // show the new thumbnail.
                    onImagePicked = { b -> engine.inTransaction(SaveSupplierImageAction(s.id, engine, b)); showSuppliers(l) }
                    pickImageOrCamera()
                }
            }
        }.show()
}

/**
 * One form for both adding and editing. With s null, SaveSupplierAction gets an empty id and no
 * delete button is offered.
 */
private fun MainActivity.supplierForm(l: Licence, s: Engine.Supp?) {
    formDialog(if (s == null) "مورد جديد" else "تعديل مورد",
        listOf("الاسم" to (s?.name ?: ""), "الهاتف" to (s?.phone ?: ""), "الشركة" to (s?.company ?: "")),
        "حفظ",
        onDelete = if (s != null) "حذف" to {
            // The confirm text mentions the amount still owed only when the balance is above zero.
            AlertDialog.Builder(this).setMessage("حذف المورد «${s.name}»؟" +
                    (if (s.balance > 0) " له ${fmt(s.balance)} ج.م." else ""))
                .setPositiveButton("حذف") { _, _ -> engine.deleteSupplier(s.id); showSuppliers(l) }
                .setNegativeButton("إلغاء", null).show()
        } else null,
        onSave = { v ->
            if (v[0].isBlank()) "الاسم مطلوب"
            else { engine.inTransaction(SaveSupplierAction(s?.id ?: "", engine, v[0], v[1], v[2])); showSuppliers(l); null }
        })
}

// حركة على مورد: دفعة له (تنقص المستحق) أو دين عليه لنا (تزيد المستحق)
private fun MainActivity.supplierTxForm(l: Licence, s: Engine.Supp) {
    formDialog("حركة على ${s.name}",
        listOf("النوع" to "دفعة", "المبلغ" to "", "ملاحظة" to ""),
        "حفظ", numeric = setOf(1),
        combos = mapOf(0 to ComboSpec({ listOf("دفعة", "دين") })),
        onSave = { v ->
            val kind = v[0].trim(); val amt = v[1].trim().toDoubleOrNull()
            when {
                // The type field is editable text as well as a pick list, so only the two exact
                // labels are accepted.
                kind != "دفعة" && kind != "دين" -> "اختر دفعة أو دين"
                // A missing, unparsable, zero or negative amount keeps the form open with an
                // error.
                amt == null || amt <= 0 -> "مبلغ غير صحيح"
                else -> {
                    if (kind == "دفعة") engine.supplierPayment(s.id, amt, v[2].trim())
                    else engine.supplierAddDebt(s.id, amt, v[2].trim())
                    // Reached only after a valid movement is recorded. Returning null closes the
                    // dialog.
                    showSuppliers(l); null
                }
            }
        })
}
