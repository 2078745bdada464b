/*
 * Shows a two-step product import screen: a chosen file is checked in a dry run and previewed, and
 * only the import button writes through ProductImport.commit. The picker reads the file's bytes
 * and hands them to load, which runs ProductImport.dryRun on a worker thread and passes the result
 * to showPreview on the UI thread. showPreview stores that result in dry and rebuilds the preview
 * cards, and a changed column mapping reruns the dry run on the kept bytes. runImport commits
 * whatever dry and policy hold when it is clicked. onCreate must run first, because every other
 * method uses the views, engine and file fields it sets.
 */
package com.sydevia.cashier

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

import java.io.File

/**
 * Screen for importing products from another app.
 *
 * Two steps, dry run first: pick a file, see the counts and a column
 * mapping. Only the "استيراد" button commits.
 */
class ImportActivity : AppCompatActivity() {

    /**
     * Built in onCreate from the branch database, the Android id and the short device code, and
     * shared by every dry run and the commit.
     */
    private lateinit var engine: Engine
    private lateinit var body: LinearLayout
    private lateinit var status: TextView
    private lateinit var importBtn: Button
    /**
     * Path of the open branch database, passed to ProductImport.commit along with the dry run.
     */
    private lateinit var dbFile: File
    private var deviceCode = ""
    /**
     * Latest dry run on screen; it stays null until a file has been read, and runImport does
     * nothing while it is null.
     */
    internal var dry: ProductImport.DryRun? = null
    /**
     * Duplicate-policy key, always one of the radio button tags; it survives preview redraws, so
     * the same button is checked again after the mapping changes.
     */
    private var policy = "skip"
    /** The loaded file's name and bytes, read again when the column mapping changes. */
    private var file: Pair<String, ByteArray>? = null

    /**
     * GetContent gives null when the user backs out of the picker, and then nothing changes on
     * screen.
     */
    private val picker = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@registerForActivityResult
        runCatching {
            // A provider that returns no stream yields an empty array, which still goes through
            // the dry run rather than stopping here.
            val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: ByteArray(0)
            // Keeps only the text after the last slash of the last path segment, and falls back to
            // "import" when the uri has no path.
            val name = uri.lastPathSegment?.substringAfterLast('/') ?: "import"
            load(name, bytes)
        }.onFailure { status.text = "تعذر قراءة الملف: ${it.message ?: ""}" }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ctx = this
        // Without an active branch the screen closes before any view or field is set up.
        val branch = Branches.ensureActive(ctx) ?: run { finish(); return }
        val db = Db(ctx, branch)
        val androidId = android.provider.Settings.Secure.getString(
            contentResolver, android.provider.Settings.Secure.ANDROID_ID) ?: ""
        // Folds the id's hash into four base-36 characters: the value is taken modulo 36^4 =
        // 1679616, and a result of 35 becomes "z", then "Z", then "000Z" after padding.
        val code = Math.abs(androidId.hashCode().toLong()).mod(36L * 36 * 36 * 36)
            .toString(36).uppercase().padStart(4, '0')
        deviceCode = code
        engine = Engine(db, androidId, code)
        // Uses the path SQLite reports for the open database, and asks Branches for the branch's
        // file only when that path is null.
        dbFile = db.writableDatabase.path?.let { File(it) } ?: Branches.dbFile(ctx, db.branchId)

        val scroll = ScrollView(ctx)
        body = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            layoutDirection = LinearLayout.LAYOUT_DIRECTION_RTL
            setPadding(dp(18), dp(18), dp(18), dp(28))
            setBackgroundColor(Color.parseColor("#F5F6F8"))
        }
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the column fills the width and grows
        // with its content.
        scroll.addView(body, LinearLayout.LayoutParams(-1, -2))
        setContentView(scroll)

        body.addView(tv("استيراد منتجات من تطبيق آخر", 20f, Color.parseColor("#101014"), bold = true))
        body.addView(tv(
            "CSV أو TXT أو TSV بترميز UTF-8 أو UTF-16 أو Windows-1256." +
            " لا يُكتب أي شيء قبل الضغط على «استيراد».",
            12.5f, Color.parseColor("#5A5A66")
        ).apply { setPadding(0, dp(6), 0, dp(12)) })

        body.addView(Button(ctx).apply {
            text = "اختيار ملف"; textSize = 15f
            setTextColor(Color.WHITE)
            background = GradientDrawable().apply {
                cornerRadius = dp(14).toFloat(); setColor(Color.parseColor("#FF7A1A"))
            }
            setOnClickListener { picker.launch("*/*") }
        }, LinearLayout.LayoutParams(-1, dp(48)))
        status = tv("لم يتم اختيار ملف بعد", 13f, Color.parseColor("#5A5A66")).apply {
            setPadding(0, dp(10), 0, dp(6))
        }
        body.addView(status)

        importBtn = Button(ctx).apply {
            text = "استيراد"; textSize = 15f; isEnabled = false
            setTextColor(Color.WHITE)
            background = GradientDrawable().apply {
                cornerRadius = dp(14).toFloat()
                // isEnabled was set to false just above, so the button starts grey; showPreview
                // swaps in the green background once rows are accepted.
                setColor(Color.parseColor(if (isEnabled) "#2FA84F" else "#B9BCC4"))
            }
            setOnClickListener { runImport() }
        }
        body.addView(importBtn, LinearLayout.LayoutParams(-1, dp(48)).apply { topMargin = dp(12) })
    }

    /**
     * Converts dp to pixels and truncates, so dp(18) is 36 px at density 2.0 and 47 px at density
     * 2.625.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    private fun tv(t: String, size: Float, color: Int, bold: Boolean = false) =
        TextView(this).apply {
            text = t; textSize = size; setTextColor(color)
            if (bold) setTypeface(typeface, android.graphics.Typeface.BOLD)
            layoutDirection = LinearLayout.LAYOUT_DIRECTION_RTL
        }

    private fun card(): LinearLayout = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        layoutDirection = LinearLayout.LAYOUT_DIRECTION_RTL
        setPadding(dp(12), dp(10), dp(12), dp(10))
        background = GradientDrawable().apply { cornerRadius = dp(16).toFloat(); setColor(Color.WHITE) }
    }

    internal fun load(fileName: String, bytes: ByteArray) {
        file = fileName to bytes
        // A large file takes a while to check, so the dry run runs off the UI thread and the
        // preview is shown back on it.
        Thread {
            val d = runCatching { ProductImport.dryRun(fileName, bytes, ProductImport.EngineExisting(engine)) }
            runOnUiThread {
                d.onSuccess { showPreview(it) }.onFailure { status.text = "تعذر قراءة الملف: ${it.message ?: ""}" }
            }
        }.start()
    }

    internal fun showPreview(d: ProductImport.DryRun) {
        dry = d
        // Rebuild everything below the header from a clean slate.
        body.removeViews(4, body.childCount - 4)
        status.text = "${d.fileName} — قرأنا ${d.read} صفاً"

        // Counts.
        body.addView(card().apply {
            addView(tv(
                "جديدة ${d.newCount}" +
                "   ·   موجودة ${d.matched}" +
                "   ·   مرفوضة ${d.rejections.size}" +
                if (d.ignored > 0) "   ·   متجاهلة ${d.ignored}" else "",
                15f, Color.parseColor("#101014"), bold = true
            ))
            addView(tv("المقبول ${d.valid} من ${d.read}", 12.5f, Color.parseColor("#5A5A66"))
                .apply { setPadding(0, dp(4), 0, 0) })
        }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) })

        // Warning about lossy barcodes, if any.
        d.lossyBarcodeNotice()?.let { notice ->
            body.addView(card().apply {
                addView(tv(notice, 12.5f, Color.parseColor("#8A5A00")))
            }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) })
        }

        // Column mapping, editable.
        body.addView(card().apply {
            addView(tv("ربط الأعمدة", 14f, Color.parseColor("#101014"), bold = true))
            // Index 0 means no column and header i sits at index i + 1, so spinner positions and
            // stored column indexes differ by one.
            val options = listOf("بدون") + d.headers
            // The unit field gets no mapping row here, so its mapping stays as the dry run chose
            // it.
            ProductImport.FIELDS.filter { it != "unit" }.forEach { field ->
                addView(LinearLayout(this@ImportActivity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    layoutDirection = LinearLayout.LAYOUT_DIRECTION_RTL
                    setPadding(0, dp(4), 0, 0)
                    addView(tv(labelOf(field), 12.5f, Color.parseColor("#5A5A66")),
                        LinearLayout.LayoutParams(0, -2, 1f))
                    val spin = Spinner(this@ImportActivity).apply {
                        adapter = ArrayAdapter(this@ImportActivity,
                            android.R.layout.simple_spinner_dropdown_item, options)
                        // A field mapped to column 2 selects position 3; an unmapped field gives
                        // 0, and any index beyond the headers also falls back to 0.
                        val current = (d.map[field] ?: -1) + 1
                        setSelection(if (current in options.indices) current else 0)
                        onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                                // Every redraw builds new spinners, and the callback that follows
                                // their initial selection would otherwise start another dry run
                                // and redraw again; the equality check below stops that.
                                val cur = dry ?: return
                                // pos 0 stores -1, meaning no column. A changed mapping runs the dry
                                // run of the same file again with it, off the UI thread as in load,
                                // and redraws the preview.
                                if (pos - 1 == (cur.map[field] ?: -1)) return
                                val (name, bytes) = file ?: return
                                Thread {
                                    // Adding the pair replaces only this field's entry in a new
                                    // map, so every other column keeps its current mapping.
                                    val nd = ProductImport.dryRun(name, bytes, ProductImport.EngineExisting(engine),
                                        cur.map + (field to pos - 1))
                                    runOnUiThread { showPreview(nd) }
                                }.start()
                            }
                            override fun onNothingSelected(p: AdapterView<*>?) {}
                        }
                    }
                    addView(spin, LinearLayout.LayoutParams(0, -2, 1.4f))
                })
            }
        }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) })

        // Duplicate policy.
        body.addView(card().apply {
            addView(tv("المنتجات الموجودة", 14f, Color.parseColor("#101014"), bold = true))
            val group = RadioGroup(this@ImportActivity).apply {
                orientation = RadioGroup.VERTICAL
                layoutDirection = LinearLayout.LAYOUT_DIRECTION_RTL
            }
            listOf(
                "skip" to "تجاهلها (الافتراضي)",
                "priceOnly" to "تحديث الأسعار فقط — بدون مخزون",
                "addStock" to "إضافة الكمية إلى المخزون",
                "setStock" to "تعيين المخزون إلى الكمية",
            ).forEach { (key, label) ->
                group.addView(RadioButton(this@ImportActivity).apply {
                    text = label; textSize = 13.5f
                    setTextColor(Color.parseColor("#101014"))
                    id = View.generateViewId()
                    tag = key
                    // Each button's tag carries its policy key, and the saved policy decides which
                    // one starts checked.
                    isChecked = key == policy
                })
            }
            // The checked button's tag becomes the policy, and "skip" is used when no tagged
            // button is found.
            group.setOnCheckedChangeListener { _, id ->
                policy = (group.findViewById<RadioButton>(id)?.tag as? String)
                    ?: "skip"
            }
            addView(group)
        }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) })

        // The first 60 accepted rows, not the whole file.
        body.addView(card().apply {
            addView(tv("الصفوف المقبولة", 14f, Color.parseColor("#101014"), bold = true))
            // Rows with no matchedCode are new and shown in green; matched ones are shown in
            // amber, and the quantity appears only when it is not zero.
            d.rows.take(60).forEach { r ->
                addView(tv(
                    "${r.name} — ${if (r.matchedCode == null) "جديد" else "موجود"}" +
                    " — ${r.price.toPlainString()}" +
                    if (r.qty != 0) " — كمية ${r.qty}" else "",
                    12.5f,
                    if (r.matchedCode == null) Color.parseColor("#1F7A34")
                    else Color.parseColor("#8A5A00")
                ).apply { setPadding(0, dp(3), 0, 0) })
            }
            if (d.rows.size > 60)
                addView(tv("… و${d.rows.size - 60} صفاً آخر", 12f, Color.parseColor("#5A5A66")))
        }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) })

        if (d.rejections.isNotEmpty()) {
            body.addView(card().apply {
                addView(tv("مرفوضة (${d.rejections.size})", 14f,
                    Color.parseColor("#B3261E"), bold = true))
                // Only the first seven rejections are listed, each with its source line and
                // reason; a missing name shows as a dash.
                d.rejections.take(7).forEach { r ->
                    addView(tv("سطر ${r.row}: ${r.name.ifEmpty { "—" }} — ${r.reason}",
                        12.5f, Color.parseColor("#B3261E"))
                        .apply { setPadding(0, dp(3), 0, 0) })
                }
                if (d.rejections.size > 7)
                    addView(tv("… و${d.rejections.size - 7} صفاً مرفوضاً آخر", 12f,
                        Color.parseColor("#5A5A66")))
            }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) })
        }

        // A file whose rows are all rejected leaves the import button disabled and grey.
        importBtn.isEnabled = d.valid > 0
        importBtn.background = GradientDrawable().apply {
            cornerRadius = dp(14).toFloat()
            setColor(Color.parseColor(if (d.valid > 0) "#2FA84F" else "#B9BCC4"))
        }
        // Added last so the button always ends the page below every card.
        body.addView(importBtn, LinearLayout.LayoutParams(-1, dp(48)))
    }

    private fun labelOf(f: String) = when (f) {
        "code" -> "الكود"; "barcode" -> "الباركود"; "name" -> "الاسم"
        "price" -> "سعر البيع"; "cost" -> "سعر الشراء"; "unit" -> "الوحدة"
        "category" -> "التصنيف"; "quantity" -> "الكمية"; "alertQuantity" -> "حد التنبيه"
        "maxDiscount" -> "أقصى خصم"; else -> f
    }

    private fun runImport() {
        // Commits exactly the dry run on screen, including any mapping the user changed.
        val d = dry ?: return
        importBtn.isEnabled = false
        status.text = "جارٍ الاستيراد…"
        // The loader goes below the import button and is hidden when the result arrives; a later
        // showPreview removes it together with the cards.
        val spinner = AppLoader(this, 44)
        body.addView(spinner, LinearLayout.LayoutParams(dp(44), dp(44)).apply {
            gravity = Gravity.CENTER_HORIZONTAL; bottomMargin = dp(10)
        })
        // On failure the button comes back so the same dry run can be retried. On success it stays
        // disabled until another file is loaded, so one preview cannot be committed twice from
        // this screen. The safety copy and the writes run off the UI thread, so the spinner shows
        // meanwhile; the result is shown back on the UI thread.
        val pol = policy
        // pol was read on the UI thread before this worker starts, so switching the radio button
        // during the commit does not change what is written.
        Thread {
            val r = ProductImport.commit(engine, d, pol, dbFile, device = deviceCode)
            runOnUiThread {
                spinner.visibility = View.GONE
                // A non-empty error means the commit failed, and the counts below are not shown.
                if (r.error.isNotEmpty()) {
                    importBtn.isEnabled = true
                    status.text = r.error
                    return@runOnUiThread
                }
                // The safety-copy line is added only when the result names a copy.
                status.text = "تم: جديد ${r.inserted} · محدّث ${r.updated}" +
                    " · متجاهل ${r.skipped} · تصنيفات ${r.categoriesCreated}" +
                    if (r.safetyCopy.isNotEmpty()) "\nنسخة أمان: ${r.safetyCopy}" else ""
                importBtn.text = "تم الاستيراد"
            }
        }.start()
    }
}
