/*
 * Manages product categories through three views: a full screen with an add field and one row per
 * category, a picker dialog that returns the chosen name through onPick, and a paged dialog
 * listing a category's products. Every refresh function clears its container and rebuilds it from
 * the engine, so the engine holds the only state and callers simply refresh after each change.
 * Picture changes store a callback object in onImagePicked before calling pickImageOrCamera. The
 * paged dialog shares one Ref.IntRef counter between the page loader, the row click handlers and
 * the "more" button.
 */
package com.sydevia.cashier

import android.app.AlertDialog
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import kotlin.jvm.internal.Ref

// ═════════════════ التصنيفات ═════════════════

/** The category's picture in [pic], or its first letter. */
internal fun MainActivity.categoryPic(pic: FrameLayout, name: String, sizeDp: Int) =
    picInto(pic, { engine.categoryImage(name)?.let { Thumbs.sample(it, dp(sizeDp)) } }, name, sizeDp)

/** Categories screen: add, rename, picture, delete, and the products of each category. */
fun MainActivity.showCategoriesForm(l: Licence): Unit =
    shell("التصنيفات", "إضافة وتسمية وصور التصنيفات ومنتجاتها", l, back = { tab = 1; showHome(l) }) { col ->
        val rows = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val addIn = field("اسم تصنيف جديد")
        // Set once the rows exist; the field's editor action and the button share it.
        var addNow: () -> Unit = NoOpAddNow
        // The listener reads addNow when the action fires, not when it is attached, so it runs the
        // lambda assigned further down. Returning true consumes the editor action.
        addIn.setOnEditorActionListener { _, _, _ -> addNow(); true }
        // The field takes the spare width, an 8dp spacer separates it from the button, and the
        // button is fixed at 96dp.
        col.addView(row(grow(addIn), View(this).apply { layoutParams = LinearLayout.LayoutParams(dp(8), 1) },
            gbtn("إضافة", BLUE) { addNow() }.apply { layoutParams = LinearLayout.LayoutParams(dp(96), -2) }),
            LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(12) })
        // On success the field is cleared and only the rows container is rebuilt. On failure the
        // message from saveCategory is toasted and the typed name stays in the field.
        addNow = {
            // A blank name is refused by saveCategory with its own message.
            val e = engine.saveCategory(addIn.text.toString())
            if (e != null) toast(e) else { addIn.setText(""); showCategoriesFormRefresh(rows, this, l) }
        }
        col.addView(rows, LinearLayout.LayoutParams(-1, -2))
        showCategoriesFormRefresh(rows, this, l)
    }

/** Rebuilds the category rows of the categories screen. */
fun showCategoriesFormRefresh(rows: LinearLayout, a: MainActivity, l: Licence) {
    // Clearing first lets every change call this function again without duplicating rows.
    rows.removeAllViews()
    val cats = a.engine.categories()
    if (cats.isEmpty()) {
        rows.addView(a.card(a.tv("لا تصنيفات بعد. اكتب اسم تصنيف واضغط إضافة.", 14f, a.LABEL2)), LinearLayout.LayoutParams(-1, -2))
        return
    }
    // The engine is asked for each category's product count separately, once per row on every
    // refresh.
    for (name in cats) {
        val pic = FrameLayout(a)
        a.categoryPic(pic, name, 40)
        val r = a.card(a.row(pic, View(a).apply { layoutParams = LinearLayout.LayoutParams(a.dp(12), 1) },
            a.grow(a.textCell(name, 15f, a.LABEL, true)),
            a.tv("${a.engine.productsInCategoryCount(name)} منتج", 12.5f, a.LABEL2)))
        // The rows container is passed along so each action can rebuild this list after it changes
        // a category.
        a.pressable(r); r.setOnClickListener { a.categoryActions(l, name, rows) }
        rows.addView(r, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = a.dp(8) })
    }
}

/** What can be done with one category. */
private fun MainActivity.categoryActions(l: Licence, name: String, rows: LinearLayout) {
    // The item order must match the when branches: 0 products, 1 add product, 2 picture, 3 rename,
    // and any other index deletes.
    AlertDialog.Builder(this).setTitle(name)
        .setItems(arrayOf("المنتجات", "إضافة منتج", "تغيير الصورة", "إعادة تسمية", "حذف")) { _, w ->
            when (w) {
                // Saving an edited product reopens the whole categories screen, not just the rows.
                0 -> categoryProductsDialog(l, name) { p -> productDialog(l, p, "") { showCategoriesForm(l) } }
                1 -> formDialog("إضافة منتج إلى «$name»", listOf("المنتج (الاسم أو الكود)" to ""), "إضافة",
                    combos = mapOf(0 to ComboSpec({
                        // Suggestions are the names of up to 300 products whose type differs from
                        // this category, ignoring case and surrounding spaces.
                        engine.products("", 300).filter { !it.type.trim().equals(name.trim(), true) }.map { it.name } })),
                    onSave = { v ->
                        val q = v[0].trim()
                        val p = if (q.isEmpty()) null else engine.products(q, 300).firstOrNull { it.code.equals(q, true) || it.name == q }
                        when {
                            // formDialog receives a message string for a blank entry or an unknown
                            // product, and null after the product has been assigned and the rows
                            // refreshed.
                            q.isEmpty() -> "اختر المنتج"
                            p == null -> "المنتج غير موجود"
                            else -> { engine.setProductCategory(p.code, name); showCategoriesFormRefresh(rows, this, l); null }
                        }
                    })
                // The callback is stored before the picker opens, so it is in place when the
                // picked bytes arrive.
                2 -> { onImagePicked = CategoryBytesAction(this, name, rows, l); pickImageOrCamera() }
                // renameCategory returns an error message or null. Only a null result refreshes
                // the rows, and that null is then passed back to formDialog.
                3 -> formDialog("إعادة تسمية التصنيف", listOf("الاسم" to name), "حفظ", onSave = { v ->
                    engine.renameCategory(name, v[0]) ?: run { showCategoriesFormRefresh(rows, this, l); null }
                })
                else -> AlertDialog.Builder(this).setMessage("حذف التصنيف «$name»؟ منتجاته تفضل من غير تصنيف.")
                    .setPositiveButton("حذف") { _, _ -> engine.deleteCategory(name); showCategoriesFormRefresh(rows, this, l) }
                    .setNegativeButton("إلغاء", null).show()
            }
        }.show()
}

/** Category picker (from the product dialog): tap a category to pick it, add one, or set its picture. */
internal fun MainActivity.categoryManager(l: Licence, onPick: (String) -> Unit) {
    val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(8), dp(20), dp(8)) }
    val listCol = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    val addIn = field("تصنيف جديد")
    // The dialog is created but not shown yet, so the list rows can capture it and dismiss it
    // after a pick.
    val dlg = AlertDialog.Builder(this).setTitle("التصنيفات")
        .setView(ScrollView(this).apply { addView(col) }).setNegativeButton("إغلاق", null).create()
    col.addView(row(grow(addIn), View(this).apply { layoutParams = LinearLayout.LayoutParams(dp(8), 1) },
        gbtn("إضافة", BLUE) {
            val e = engine.saveCategory(addIn.text.toString())
            // The add path refreshes the dialog's list with the same dialog and onPick, so a newly
            // added category can be picked at once.
            if (e != null) toast(e) else { addIn.setText(""); categoryManagerRefresh(listCol, this, onPick, dlg, l) }
        }.apply { layoutParams = LinearLayout.LayoutParams(dp(96), -2) }),
        LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) })
    col.addView(listCol, LinearLayout.LayoutParams(-1, -2))
    // The list is filled before show, so the dialog opens with its rows already present.
    categoryManagerRefresh(listCol, this, onPick, dlg, l)
    dlg.show()
}

/** Rebuilds the category picker's list. */
fun categoryManagerRefresh(listCol: LinearLayout, a: MainActivity, onPick: (String) -> Unit, dlg: AlertDialog, l: Licence) {
    listCol.removeAllViews()
    val cats = a.engine.categories()
    // An empty list adds the message and the loop below runs zero times.
    if (cats.isEmpty()) listCol.addView(a.tv("لا تصنيفات بعد", 13f, a.LABEL2))
    for (name in cats) {
        val pic = FrameLayout(a)
        a.categoryPic(pic, name, 36)
        val r = a.row(pic, View(a).apply { layoutParams = LinearLayout.LayoutParams(a.dp(10), 1) },
            a.grow(a.textCell(name, 15f, a.LABEL, true)),
            a.tv("صورة", 13f, a.BLUE, true).apply {
                setPadding(a.dp(10), a.dp(8), a.dp(10), a.dp(8)); a.pressable(this)
                // This label has its own click listener, which stores a CategoryManagerImagePicked
                // for this name and opens the image picker.
                setOnClickListener { a.onImagePicked = CategoryManagerImagePicked(a, name, listCol, onPick, dlg, l); a.pickImageOrCamera() }
            })
        r.setPadding(0, a.dp(6), 0, a.dp(6)); a.pressable(r)
        // Picking passes the name to onPick and then closes the picker.
        r.setOnClickListener { onPick(name); dlg.dismiss() }
        listCol.addView(r, LinearLayout.LayoutParams(-1, -2))
    }
}

/** The products of one category, a page at a time; tapping one offers edit or removal from the category. */
internal fun MainActivity.categoryProductsDialog(l: Licence, cat: String, onProduct: (Engine.Prod) -> Unit) {
    val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(8), dp(20), dp(8)) }
    val dlg = AlertDialog.Builder(this).setTitle(cat)
        .setView(ScrollView(this).apply { addView(col) }).setNegativeButton("إغلاق", null).create()
    // The counter starts at 0 and the total is read once when the dialog opens, and both are
    // shared by every later page load.
    categoryProductsDialogRefresh(col, this, cat, Ref.IntRef(), engine.productsInCategoryCount(cat), onProduct, dlg, l)
    dlg.show()
}

/** Appends the next page of [cat]'s products to [col]; [shown] counts the rows already listed. */
fun categoryProductsDialogRefresh(col: LinearLayout, a: MainActivity, cat: String, shown: Ref.IntRef, total: Int,
                                  onProduct: (Engine.Prod) -> Unit, dlg: AlertDialog, l: Licence) {
    // The old "more" button is found by its tag and removed, so the next page appends after the
    // last row and the button is added back at the end.
    col.findViewWithTag<View>("more")?.let { col.removeView(it) }
    // Up to 50 products are loaded, starting at the offset given by the rows already shown.
    val page = a.engine.productsInCategory(cat, 50, shown.element)
    // The empty message appears only when the very first page is empty.
    if (shown.element == 0 && page.isEmpty()) { col.addView(a.tv("لا منتجات في هذا التصنيف", 13f, a.LABEL2)); return }
    page.forEachIndexed { i, p ->
        val r = a.row(a.grow(a.textCell(p.name, 14.5f, a.LABEL, true)), a.numCell(fmt(p.sale), 13f, a.LABEL2))
        r.setPadding(0, a.dp(8), 0, a.dp(8)); a.pressable(r)
        // Each row keeps its absolute position: on the second page, i = 3 gives index 53, because
        // shown is only advanced after the loop.
        r.setOnClickListener(CategoryProductRowClick(a, p, cat, col, shown, shown.element + i, onProduct, dlg, l))
        col.addView(r, LinearLayout.LayoutParams(-1, -2))
    }
    shown.element += page.size
    // With a total of 120, pages of 50, 50 and 20 are loaded; after the first page the button
    // reads 70, and once shown reaches 120 no button is added.
    if (page.isNotEmpty() && shown.element < total) {
        val more = CategoryProductsRefresh(col, a, cat, shown, total, onProduct, dlg, l)
        col.addView(a.tv("عرض المزيد (${total - shown.element})", 13.5f, a.BLUE, true).apply {
            tag = "more"; setPadding(0, a.dp(10), 0, a.dp(10)); a.pressable(this); setOnClickListener { more() }
        }, LinearLayout.LayoutParams(-1, -2))
    }
}

/** A product row tapped in the category's product list: edit it, or take it out of category [name]. */
@Suppress("UNUSED_PARAMETER")
fun MainActivity.categoryProductActions(prod: Engine.Prod, name: String, layout: LinearLayout, shown: Ref.IntRef, index: Int,
                                 onPick: (Engine.Prod) -> Unit, dialog: AlertDialog, l: Licence, v: View?) {
    // Choosing edit closes the products dialog before handing the product to onPick. Choosing
    // remove sets the product's category to an empty string.
    AlertDialog.Builder(this).setTitle(prod.name)
        .setItems(arrayOf("تعديل المنتج", "إخراج من التصنيف")) { _, w ->
            if (w == 0) { dialog.dismiss(); onPick(prod) }
            else {
                engine.setProductCategory(prod.code, "")
                // One row fewer in the category, so the next page starts one earlier.
                if (v != null) layout.removeView(v); shown.element -= 1
            }
        }.show()
}
