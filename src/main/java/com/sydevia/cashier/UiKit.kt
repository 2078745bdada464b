package com.sydevia.cashier

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Intent
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.core.content.FileProvider
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** Small shared builders the screens call: rows, list entries, the screen shell,
 *  the form dialog, the search bar, date helpers and the share sheet. */

/** Money text, as the assistant prints it (whole values without decimals). */
fun fmt(v: Double): String = com.sydevia.assistant.fmt(v)

/** A horizontal, vertically centred row of the given views. */
fun MainActivity.row(vararg v: View): LinearLayout = LinearLayout(this).apply {
    orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
    v.forEach { addView(it) }
}

/** Lets [v] take the width left over in its row (width 0, weight 1). */
fun MainActivity.grow(v: View): View = v.apply {
    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
}

/** A tappable list row: tinted icon, title and an optional subtitle. */
fun MainActivity.entry(ic: Int, title: String, sub: String, color: Int = BLUE, on: () -> Unit): View =
    LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        background = glass(22); setPadding(dp(16), dp(14), dp(16), dp(14))
        addView(FrameLayout(this@entry).apply {
            background = fill(al(color, 0.14f), 12)
            addView(icon(ic, color, 22), FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER))
        }, LinearLayout.LayoutParams(dp(40), dp(40)).apply { marginEnd = dp(12) })
        addView(LinearLayout(this@entry).apply {
            orientation = LinearLayout.VERTICAL
            addView(tv(title, 15.5f, LABEL, bold = true))
            // A blank subtitle adds no view.
            if (sub.isNotBlank()) addView(tv(sub, 12.5f, LABEL2))
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        pressable(this); contentDescription = title; setOnClickListener { on() }
    }

/**
 * A full screen: the header (back control, title, subtitle) above a scrolling column that [body]
 * fills. Back (control or system) runs [back]. With a [key] the scroll position is remembered
 * under it and restored when the screen is drawn again.
 */
@Suppress("UNUSED_PARAMETER")
fun MainActivity.shell(title: String, sub: String, l: Licence, back: () -> Unit, key: String? = null,
                       body: (LinearLayout) -> Unit) {
    val (root, col) = screenBody(screenHead(title, sub, back))
    backAction = back
    body(col)
    screenKey = key
    show(root)
    if (key != null) restoreScroll(key, col.parent as ScrollView)
}

/**
 * A dialog of labelled text fields. OK runs [validate] then [onSave] with the field values; a
 * returned message is shown in the dialog and keeps it open, null closes it. [numeric],
 * [password] and [bigFields] are field indices; fields in [combo] or [combos] get a list to pick
 * from. A form closed without saving keeps its draft (values and scroll) in formMemory, restored
 * when the same form is opened again.
 */
fun MainActivity.formDialog(
    title: String, fields: List<Pair<String, String>>, okLabel: String,
    onDelete: Pair<String, () -> Unit>? = null, numeric: Set<Int>? = null, password: Set<Int>? = null,
    combo: Set<Int>? = null, combos: Map<Int, ComboSpec>? = null, bigFields: Set<Int>? = null,
    validate: ((List<String>) -> String?)? = null, onSave: ((List<String>) -> String?)? = null
) {
    val memoKey = title + "\u0000" + fields.joinToString("\u0000") { it.first + "=" + it.second }
    val memo = formMemory[memoKey]
    val col = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(8), dp(20), dp(8))
    }
    val edits = fields.mapIndexed { i, (label, value) ->
        col.addView(tv(label, 13f, LABEL2, true), LinearLayout.LayoutParams(-1, -2).apply {
            topMargin = dp(8); bottomMargin = dp(4) })
        val et = field(label, password?.contains(i) == true).apply {
            setText(memo?.values?.getOrNull(i) ?: value)
            if (numeric?.contains(i) == true) inputType = InputType.TYPE_CLASS_NUMBER or
                InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED
            if (bigFields?.contains(i) == true) { textSize = 20f * tScale; minimumHeight = dp(56) }
        }
        if (combo?.contains(i) == true || combos?.containsKey(i) == true) {
            val spec = combos?.get(i)
            val pick = tv("▾", 18f, BLUE, true).apply {
                layoutParams = LinearLayout.LayoutParams(dp(44), dp(44))
                gravity = Gravity.CENTER; contentDescription = "اختيار $label"; pressable(this)
                setOnClickListener {
                    val items = spec?.items?.invoke() ?: emptyList()
                    val b = AlertDialog.Builder(this@formDialog).setTitle(label)
                        .setAdapter(ComboFieldAdapter(this@formDialog, items)) { _, k -> et.setText(items[k]) }
                        .setNegativeButton("إلغاء", null)
                    spec?.manageLabel?.let { m -> b.setNeutralButton(m) { _, _ -> spec?.onManage?.invoke(et) } }
                    b.show()
                }
            }
            col.addView(row(grow(et), pick), LinearLayout.LayoutParams(-1, -2))
        } else col.addView(et, LinearLayout.LayoutParams(-1, -2))
        et
    }
    val err = tv("", 13f, RED, true).apply { visibility = View.GONE; setPadding(0, dp(10), 0, 0) }
    col.addView(err, LinearLayout.LayoutParams(-1, -2))
    val scroll = ScrollView(this).apply { addView(col) }
    var saved = false
    val b = AlertDialog.Builder(this).setTitle(title).setView(scroll)
        .setPositiveButton(okLabel, null).setNegativeButton("إلغاء", null)
    onDelete?.let { (t, f) -> b.setNeutralButton(t) { _, _ -> saved = true; f() } }
    val dlg = b.create()
    dlg.setOnDismissListener {
        val values = edits.map { it.text.toString() }
        if (saved || values == fields.map { it.second }) formMemory.remove(memoKey)
        else formMemory[memoKey] = FormMemo(scroll.scrollY, values)
    }
    dlg.show()
    memo?.let { m -> scroll.post { scroll.scrollTo(0, m.scroll) } }
    // Set after show() so a returned message keeps the dialog open.
    dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
        val v = edits.map { it.text.toString() }
        val e = validate?.invoke(v) ?: onSave?.invoke(v)
        if (e != null) { err.text = e; err.visibility = View.VISIBLE }
        else { saved = true; dlg.dismiss() }
    }
}

/** A search field in a row; [onChange] gets the text after every edit. Returns (bar, field). */
fun MainActivity.searchBar(hint: String, initial: String, onChange: (String) -> Unit): Pair<View, EditText> {
    val input = field(hint).apply { setText(initial); setSelection(text.length) }
    input.addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(s: Editable?) { onChange(s?.toString() ?: "") }
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    })
    val bar = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        addView(input, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
    }
    return bar to input
}

/** Date picker opening on [initial] (or [today] when blank); [onPick] gets "yyyy-MM-dd". */
fun pickDate(today: String, a: MainActivity, initial: String, onPick: (String) -> Unit) {
    val cal = Calendar.getInstance()
    val p = initial.ifBlank { today }.take(10).split("-").mapNotNull { it.toIntOrNull() }
    if (p.size == 3) cal.set(p[0], p[1] - 1, p[2])
    DatePickerDialog(a, { _, y, m, d -> onPick(String.format(Locale.US, "%04d-%02d-%02d", y, m + 1, d)) },
        cal[Calendar.YEAR], cal[Calendar.MONTH], cal[Calendar.DAY_OF_MONTH]).show()
}

/** A UTC ISO stamp as local "yyyy-MM-dd · HH:mm"; unparseable text is returned as is. */
fun stampLocal(iso: String): String {
    val d = Fmt.parse(iso) ?: return iso
    return SimpleDateFormat("yyyy-MM-dd · HH:mm", Locale.US).format(d)
}

/** Hands [f] to the system share sheet through the app's FileProvider (res/xml/shared_files.xml lists the folders). */
fun MainActivity.share(f: File, type: String) {
    val uri = FileProvider.getUriForFile(this, "$packageName.files", f)
    startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), null))
}
