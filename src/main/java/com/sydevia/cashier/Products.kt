package com.sydevia.cashier

import android.app.AlertDialog
import android.content.Intent
import android.graphics.BitmapFactory
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

// ═════════════════ المنتجات والمخزون (تبويب 1) ═════════════════
private var productLowOnly = false   // شريحة «نواقص»: المخزون عند حد التنبيه أو أقل

/** Low stock: an alert quantity is set and the stock is at or below it. */
private fun Engine.Prod.low(): Boolean = alertQty != null && qty <= alertQty

/** A number as an edit field shows it: whole values without ".0". */
private fun plain(v: Double): String = if (v % 1.0 == 0.0) v.toLong().toString() else v.toString()

/** Shows the bitmap from [bmpOf] in [pic], or the first letter of [name] when there is no picture. */
internal fun MainActivity.picInto(pic: FrameLayout, bmpOf: () -> android.graphics.Bitmap?, name: String, sizeDp: Int) {
    pic.removeAllViews()
    pic.background = fill(al(BLUE, 0.12f), 12)
    val bmp = bmpOf()
    if (bmp != null) pic.addView(ImageView(this).apply {
        setImageBitmap(bmp); scaleType = ImageView.ScaleType.CENTER_CROP; clipToOutline = true
    }, FrameLayout.LayoutParams(dp(sizeDp), dp(sizeDp)))
    else pic.addView(tv(name.trim().take(1).ifEmpty { "؟" }, sizeDp * 0.4f, BLUE, true).apply { gravity = Gravity.CENTER },
        FrameLayout.LayoutParams(dp(sizeDp), dp(sizeDp)))
}

/** The product's photo (cached thumbnail) in [pic]. */
internal fun MainActivity.productPic(pic: FrameLayout, code: String, name: String, sizeDp: Int) =
    picInto(pic, { if (code.isBlank()) null else Thumbs.get(code, engine.imageVersion(code), dp(sizeDp)) { engine.image(code) } }, name, sizeDp)

fun MainActivity.productsContent(l: Licence, list: LinearLayout) {
    val canEdit = Permissions.can("inventory.edit") && l.fullAccess
    val qIn = field("بحث بالاسم أو الكود")
    qIn.setText(productQuery)
    qIn.setOnEditorActionListener { _, _, _ -> productQuery = qIn.text.toString().trim(); showHome(l); true }
    list.addView(qIn, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) })

    // شرائح: الكل، النواقص، ثم التصنيفات
    fun chip(s: String, on: Boolean, tap: () -> Unit): TextView =
        tv(s, 12.5f, if (on) BLUE else LABEL2, true).apply {
            background = fill(al(if (on) BLUE else LABEL2, if (on) 0.18f else 0.09f), 18)
            setPadding(dp(12), dp(7), dp(12), dp(7)); pressable(this); setOnClickListener { tap() }
        }
    val chips = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; layoutDirection = View.LAYOUT_DIRECTION_RTL }
    fun addChip(v: TextView) = chips.addView(v, LinearLayout.LayoutParams(-2, -2).apply { marginEnd = dp(6) })
    addChip(chip("الكل", productCat == null && !productLowOnly) { productCat = null; productLowOnly = false; showHome(l) })
    addChip(chip("نواقص", productLowOnly) { productLowOnly = !productLowOnly; showHome(l) })
    for (c in engine.categories()) addChip(chip(c, productCat == c) { productCat = if (productCat == c) null else c; showHome(l) })
    list.addView(HorizontalScrollView(this).apply { isHorizontalScrollBarEnabled = false; addView(chips) },
        LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) })

    dockItems = listOf(
        DockBtn("منتج جديد", R.drawable.ic_box, true, !canEdit) { productDialog(l, null, "") },
        DockBtn("التصنيفات", R.drawable.ic_tag, false, !canEdit) { showCategoriesForm(l) },
        DockBtn("استيراد", R.drawable.ic_inbox, false, !canEdit) { startActivity(Intent(this, ImportActivity::class.java)) },
    )

    val q = productQuery.trim(); val cat = productCat
    var prods = if (cat != null) engine.productsInCategory(cat, 1000, 0).filter {
        q.isBlank() || it.name.contains(q, true) || it.code.contains(q, true) } else engine.products(q, 300)
    if (productLowOnly) prods = prods.filter { it.low() }
    if (prods.isEmpty()) {
        list.addView(card(tv(if (q.isBlank() && cat == null && !productLowOnly) "لا منتجات بعد. أضف أول منتج من الزر بالأسفل."
            else "لا نتائج", 14f, LABEL2)), LinearLayout.LayoutParams(-1, -2)); return
    }
    val lowCount = prods.count { it.low() }
    list.addView(card(row(
        grow(tv("${prods.size} منتج", 13f, LABEL2)),
        tv(if (lowCount > 0) "نواقص: $lowCount" else "", 13f, RED, true)
    )), LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) })

    fun build(): ProductsContentRow {
        productRowBuilds++
        val pic = FrameLayout(this)
        val name = textCell("", 15f, LABEL, true)
        val code = tv("", 12f, LABEL2)
        val chipViews = listOf(
            ProductsContentChip(tv("", 12.5f, LABEL2, true)) { p -> "البيع ${fmt(p.sale)}" to BLUE },
            ProductsContentChip(tv("", 12.5f, LABEL2, true)) { p -> "المخزون ${fmt(p.qty)}" to (if (p.low()) RED else LABEL2) },
        )
        val info = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(name); addView(code)
            addView(LinearLayout(this@productsContent).apply {
                orientation = LinearLayout.HORIZONTAL
                chipViews.forEach { addView(it.view, LinearLayout.LayoutParams(-2, -2).apply { marginEnd = dp(10) }) }
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(3) })
        }
        val c = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            addView(pic, LinearLayout.LayoutParams(dp(48), dp(48)).apply { marginEnd = dp(12) })
            addView(info, LinearLayout.LayoutParams(0, -2, 1f))
        }
        return ProductsContentRow(c, pic, name, code, chipViews)
    }
    prods.forEach { p ->
        val r = build()
        r.name.text = p.name
        r.code.text = listOf(p.code, p.type).filter { it.isNotBlank() }.joinToString(" · ")
        r.chips.forEach { ch -> val (t, col) = ch.pick(p); ch.view.text = t; ch.view.setTextColor(col) }
        productPic(r.pic, p.code, p.name, 48)
        list.addView(card(r.root).apply {
            if (canEdit) { pressable(this); setOnClickListener { productDialog(l, p, "") } }
        }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(8) })
    }
}

/**
 * Adds ([p] null, [code] prefilled or the next free code) or edits a product, with its photo from
 * the gallery or the camera. Edit mode offers delete. [onDone] redraws the screen behind.
 */
fun MainActivity.productDialog(l: Licence, p: Engine.Prod?, code: String, onDone: () -> Unit = { showHome(l) }) {
    var img: ByteArray? = null
    val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(8), dp(20), dp(8)) }
    val pic = FrameLayout(this)
    productPic(pic, p?.code ?: "", p?.name ?: "", 72)
    col.addView(row(pic, View(this).apply { layoutParams = LinearLayout.LayoutParams(dp(12), 1) },
        gbtn("صورة من المعرض أو الكاميرا", null) {
            onImagePicked = { b -> img = b; picInto(pic, { BitmapFactory.decodeByteArray(b, 0, b.size) }, "", 72) }
            pickImageOrCamera()
        }.apply { layoutParams = LinearLayout.LayoutParams(0, -2, 1f) }), LinearLayout.LayoutParams(-1, -2))
    fun input(label: String, value: String, numeric: Boolean = false): EditText {
        col.addView(tv(label, 13f, LABEL2, true), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8); bottomMargin = dp(4) })
        return field(label).apply {
            setText(value)
            if (numeric) inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        }
    }
    val codeIn = input("الكود", p?.code ?: code.ifBlank { engine.nextProductCode() }).apply { isEnabled = p == null }
    col.addView(codeIn, LinearLayout.LayoutParams(-1, -2))
    val nameIn = input("الاسم", p?.name ?: "").also { col.addView(it, LinearLayout.LayoutParams(-1, -2)) }
    val costIn = input("سعر الشراء", p?.let { plain(it.wholesale) } ?: "", true).also { col.addView(it, LinearLayout.LayoutParams(-1, -2)) }
    val priceIn = input("سعر البيع", p?.let { plain(it.sale) } ?: "", true).also { col.addView(it, LinearLayout.LayoutParams(-1, -2)) }
    val catIn = input("التصنيف", p?.type ?: (productCat ?: ""))
    col.addView(row(grow(catIn), tv("▾", 18f, BLUE, true).apply {
        layoutParams = LinearLayout.LayoutParams(dp(44), dp(44)); gravity = Gravity.CENTER
        contentDescription = "اختيار التصنيف"; pressable(this)
        setOnClickListener { categoryManager(l, CategoryPicker(catIn)) }
    }), LinearLayout.LayoutParams(-1, -2))
    val alertIn = input("حد التنبيه (كمية)", p?.alertQty?.toString() ?: "", true).also { col.addView(it, LinearLayout.LayoutParams(-1, -2)) }
    val err = tv("", 13f, RED, true).apply { visibility = View.GONE; setPadding(0, dp(10), 0, 0) }
    col.addView(err, LinearLayout.LayoutParams(-1, -2))

    val b = AlertDialog.Builder(this).setTitle(if (p == null) "منتج جديد" else "تعديل منتج")
        .setView(ScrollView(this).apply { addView(col) })
        .setPositiveButton("حفظ", null).setNegativeButton("إلغاء", null)
    if (p != null) b.setNeutralButton("حذف") { _, _ ->
        AlertDialog.Builder(this).setMessage("حذف المنتج «${p.name}»؟")
            .setPositiveButton("حذف") { _, _ -> engine.deleteProduct(p.code); onDone() }
            .setNegativeButton("إلغاء", null).show()
    }
    val dlg = b.create()
    dlg.setOnDismissListener { onImagePicked = null }
    dlg.show()
    dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
        val c = codeIn.text.toString().trim(); val name = nameIn.text.toString().trim()
        val cost = costIn.text.toString().trim().ifEmpty { "0" }.toDoubleOrNull()
        val price = priceIn.text.toString().trim().toDoubleOrNull()
        val alertTxt = alertIn.text.toString().trim()
        val e = when {
            c.isEmpty() -> "الكود مطلوب"
            name.isEmpty() -> "الاسم مطلوب"
            price == null || price < 0 -> "سعر البيع غير صحيح"
            cost == null || cost < 0 -> "سعر الشراء غير صحيح"
            alertTxt.isNotEmpty() && alertTxt.toIntOrNull() == null -> "حد التنبيه غير صحيح"
            p == null && engine.product(c) != null -> "يوجد منتج بهذا الكود"
            else -> null
        }
        if (e != null) { err.text = e; err.visibility = View.VISIBLE; return@setOnClickListener }
        engine.saveProduct(c, name, cost!!, price!!, catIn.text.toString().trim(), alertTxt.toIntOrNull(),
            p?.maxDiscount, img, p?.supplier ?: "", p?.expirationDate ?: "", p?.expirationAlertDays)
        dlg.dismiss(); onDone()
    }
}
