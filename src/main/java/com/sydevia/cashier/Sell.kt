package com.sydevia.cashier

import android.app.AlertDialog
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView

// ═════════════════ نقطة البيع ═════════════════
// The code box of the POS screen on show; sellContentSubmit hands a code with no product back to it.
private var sellBox: EditText? = null

/** The cart total the way Engine.sell computes it: rounded line totals, then tax. */
private fun MainActivity.cartTotal(): Double =
    Tax.total(Money.round(cart.sumOf { Money.round(it.total) }), engine.taxRate())

/** A number as the form fields prefill it: exact, without trailing zeros (fmt truncates). */
private fun plain(v: Double): String = java.math.BigDecimal.valueOf(v).stripTrailingZeros().toPlainString()

private fun MainActivity.currency(): String = db.meta("shop.currency")?.takeIf { it.isNotBlank() } ?: "ج.م"

/**
 * Tab 0: code entry (typed or scanned), the matches of a code that is not one product, the
 * customer, the cart with quantity, price and line discount, and the dock (pay, deferred, hold).
 */
fun MainActivity.sellContent(l: Licence, host: FrameLayout) {
    val cur = currency()
    val col = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(6), dp(16), 0)
    }
    val submit = SellContentSubmitAction(this, l)
    val q = field("كود الصنف أو اسمه").apply {
        setText(sellQuery); setSelection(text.length); imeOptions = EditorInfo.IME_ACTION_SEARCH
    }
    sellBox = q
    q.setOnEditorActionListener { _, _, _ -> submit(q.text.toString()); true }
    val scan = gbtn("كاميرا", null) { scanBarcode { code -> ScanCodeAction(q).invoke(code); submit(code) } }
    scan.contentDescription = "مسح الباركود بالكاميرا"
    col.addView(row(grow(q), scan.apply {
        layoutParams = LinearLayout.LayoutParams(-2, -2).apply { marginStart = dp(8) }
        setPadding(dp(16), 0, dp(16), 0)
    }), LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) })

    val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(0, 0, 0, dp(150)) }

    // A code that matched no single product: its matches, to pick one.
    if (sellQuery.isNotBlank()) {
        val found = engine.products(sellQuery, 30)
        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        box.addView(row(
            grow(tv(if (found.isEmpty()) "لا صنف بالكود «$sellQuery»" else "نتائج «$sellQuery»", 13f, LABEL2, true)),
            tv("✕", 16f, LABEL2, true).apply {
                setPadding(dp(10), dp(4), dp(10), dp(4)); contentDescription = "مسح البحث"
                pressable(this); setOnClickListener { sellQuery = ""; showHome(l) }
            }))
        found.forEach { p ->
            box.addView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL; setPadding(0, dp(8), 0, dp(4))
                addView(row(grow(textCell(p.name, 14.5f, LABEL, true)), numCell(fmt(p.sale), 14f, BLUE)))
                addView(tv("${p.code} · المخزون ${fmt(p.qty)}", 12f, LABEL2))
                pressable(this); contentDescription = p.name
                setOnClickListener { addToCart(p, 1); sellQuery = ""; showHome(l) }
            }, LinearLayout.LayoutParams(-1, -2))
        }
        list.addView(card(box), LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) })
    }

    // العميل
    list.addView(card(row(
        grow(tv(if (sellCustName.isBlank() && sellCustPhone.isBlank()) "من غير عميل · اضغط لإضافة عميل"
            else "العميل: " + listOf(sellCustName, sellCustPhone).filter { it.isNotBlank() }.joinToString(" · "), 14f, LABEL)),
    )).apply {
        pressable(this); contentDescription = "عميل الفاتورة"
        setOnClickListener {
            formDialog("عميل الفاتورة", listOf("الاسم" to sellCustName, "الهاتف" to sellCustPhone), "حفظ",
                onSave = SellContentCustomerAction(this@sellContent, l))
        }
    }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) })

    // السلة
    if (cart.isEmpty()) {
        list.addView(card(tv("السلة فاضية. اكتب كود الصنف أو امسحه بالكاميرا.", 14f, LABEL2)),
            LinearLayout.LayoutParams(-1, -2))
    } else {
        val lines = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        cart.toList().forEach { line ->
            lines.addView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL; setPadding(0, dp(6), 0, dp(6))
                addView(row(
                    grow(textCell(line.name, 14.5f, LABEL, true)),
                    numCell("×${fmt(line.qty)}", 13.5f, LABEL2, true, minDp = 44),
                    numCell(fmt(line.total), 14.5f, BLUE)))
                addView(tv("السعر ${fmt(line.unit)}" + (if (line.discount > 0) " · خصم ${fmt(line.discount)}" else ""), 12f, LABEL2))
                pressable(this); contentDescription = "تعديل ${line.name}"
                setOnClickListener { cartLineDialog(l, line) }
            }, LinearLayout.LayoutParams(-1, -2))
        }
        list.addView(card(lines), LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) })
        val total = cartTotal()
        list.addView(card(
            row(grow(tv("الإجمالي (${cart.size} صنف)", 14f, LABEL2)), numCell("${fmt(total)} $cur", 20f, LABEL)),
            tv("مسح السلة", 13f, RED, true).apply {
                pressable(this); contentDescription = "مسح السلة"
                setOnClickListener {
                    AlertDialog.Builder(this@sellContent).setMessage("مسح كل الأصناف من السلة؟")
                        .setPositiveButton("مسح") { _, _ ->
                            engine.logCartCleared(cart.size, cartTotal())
                            cart.clear(); sellCustName = ""; sellCustPhone = ""; showHome(l)
                        }
                        .setNegativeButton("إلغاء", null).show()
                }
            }
        ), LinearLayout.LayoutParams(-1, -2))
    }
    col.addView(ScrollView(this).apply { isVerticalScrollBarEnabled = false; addView(list) },
        LinearLayout.LayoutParams(-1, 0, 1f))
    host.addView(col, FrameLayout.LayoutParams(-1, -1))
    q.requestFocus()

    val empty = cart.isEmpty()
    dockItems = listOf(
        DockBtn("دفع", R.drawable.ic_cart, true, empty) { payDialog(l, false) },
        DockBtn("أجل", R.drawable.ic_clock, false, empty) { payDialog(l, true) },
        DockBtn("تعليق", R.drawable.ic_inbox, false, empty) {
            formDialog("تعليق الفاتورة", listOf("اسم العميل" to sellCustName), "تعليق", onSave = SellContentHoldAction(this, l))
        },
    )
}

/** A typed or scanned code: one product (exact code, or the only match) goes into the cart; else
 *  the matches are listed and a code with no product at all may become a new product. */
fun MainActivity.sellContentSubmit(l: Licence, c: String) {
    val code = c.trim()
    if (code.isEmpty()) return
    val found = engine.products(code)
    val p = found.firstOrNull { it.code == code } ?: found.singleOrNull()
    if (p != null) { addToCart(p, 1); sellQuery = ""; showHome(l); return }
    sellQuery = code; showHome(l)
    sellBox?.let { box -> ProductCodeEntered({ box }, this, Permissions.can("inventory.edit"), l).invoke(code) }
}

/** Quantity, unit price and line discount of one cart line; the discount stays within DiscountCap. */
private fun MainActivity.cartLineDialog(l: Licence, line: CartLine) {
    val pct = DiscountCap.percent(db)
    formDialog(line.name,
        listOf("الكمية" to plain(line.qty), "سعر الوحدة" to plain(line.unit), "الخصم على البند" to plain(line.discount)),
        "حفظ", numeric = setOf(0, 1, 2),
        onDelete = "حذف من السلة" to {
            engine.logCartItemRemoved(line.code, line.name, line.qty, line.total)
            cart.remove(line); showHome(l)
        },
        onSave = { v ->
            val qty = parseD(v[0]); val price = parseD(v[1]); val typed = parseD(v[2])
            when {
                qty == null || qty <= 0 -> "الكمية غير صحيحة"
                price == null || price < 0 -> "السعر غير صحيح"
                typed == null || typed < 0 -> "الخصم غير صحيح"
                // A discount on an item the cap allows none says what to fix; one over the cap is clamped to it.
                typed > 0 && DiscountCap.reason(price, line.wholesale, line.maxDiscount, pct) != null ->
                    DiscountCap.reason(price, line.wholesale, line.maxDiscount, pct)
                else -> {
                    val disc = DiscountCap.fitDiscount(typed, price, qty, line.wholesale, line.maxDiscount, pct)
                    if (qty != line.qty) engine.logQtyChanged(line.code, line.name, line.qty, qty, Money.round(qty * price - disc))
                    if (price != line.unit) engine.logPriceChanged(line.code, line.name, qty, line.unit, price)
                    line.qty = qty; line.unit = price; line.discount = disc
                    showHome(l); null
                }
            }
        })
}

/** The pay form: amount paid, customer name and phone; PayFormSubmit checks and sells. */
private fun MainActivity.payDialog(l: Licence, deferred: Boolean) {
    if (cart.isEmpty()) { toast("السلة فاضية. أضف صنف الأول."); return }
    val cur = currency()
    val total = cartTotal()
    payMethod = if (deferred) "أجل" else "كاش"
    formDialog(if (deferred) "بيع آجل · ${fmt(total)} $cur" else "الدفع · ${fmt(total)} $cur",
        listOf("المدفوع" to (if (deferred) "0" else plain(total)), "اسم العميل" to sellCustName, "الهاتف" to sellCustPhone),
        "إتمام البيع", numeric = setOf(0), bigFields = setOf(0),
        onSave = PayFormSubmit(deferred, this, total, cur, l))
}
