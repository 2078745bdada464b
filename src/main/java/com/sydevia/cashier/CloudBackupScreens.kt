/*
 * Builds the cloud-backup screens on MainActivity: a status screen for the single saved backup, a
 * product picker that restores only ticked products, and a confirm-then-restore helper for a whole
 * backup. Both screens draw a placeholder first and start a daemon thread for the network call.
 * The thread stores its result in activity fields (cloudList, cloudListDenied, cloudPayload), then
 * calls the same screen function again on the UI thread, and only while the licence is still the
 * one the screen was opened with. cloudPicked holds the ticked product codes. Rows, the select
 * toggle, the counter and the restore button all read it and repaint from it.
 */
package com.sydevia.cashier

import android.app.AlertDialog
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.text.format.DateFormat
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import org.json.JSONArray
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

/** The single cloud backup: auto-update switch, the saved backup's card,
 *  and the restore / save buttons on a bottom bar. */
fun MainActivity.cloudBackupScreen(l: Licence) {
    val cb = cloud()
    val list = cloudList
    // Sizes from 1 shl 20 bytes (1048576) upward show in MB with one decimal, and smaller ones in
    // whole KB floored to at least 1. For example, 3,500,000 becomes "3.3 MB", 204,800 becomes
    // "200 KB" and 500 becomes "1 KB".
    val kb = { n: Long -> if (n >= 1 shl 20) String.format(Locale.US, "%.1f MB", n / 1048576.0) else "${maxOf(1L, n / 1024)} KB" }
    // The back gesture and the header's back arrow both return to settings, so the two stay
    // consistent.
    backAction = { showSettings(l) }

    val v = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    v.addView(screenHead("نسخة على السحابة", "نسخة واحدة، كل حفظ يكتب فوقها") { showSettings(l) },
        LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

    // The large bottom padding keeps the last card scrollable above the bottom bar, which is
    // overlaid on the content rather than placed below it.
    val content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(6), dp(16), dp(110)) }
    v.addView(ScrollView(this).apply { isVerticalScrollBarEnabled = false; addView(content) },
        LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))

    // Auto-update switch in its own glass strip; tapping the strip flips the switch.
    val togRow = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; layoutDirection = View.LAYOUT_DIRECTION_RTL
        background = glass(20); setPadding(dp(14), dp(8), dp(14), dp(8))
    }
    // Builds the switch and its label into togRow. The click listener on the row flips the switch,
    // which fires the checked-change listener and so calls set exactly once per tap.
    fun toggle(label: String, get: () -> Boolean, set: (Boolean) -> Unit) {
        val sw = Switch(this).apply { isChecked = get() }
        sw.contentDescription = "تحديث تلقائي كل 12 ساعة"
        sw.setOnCheckedChangeListener { _, on -> set(on) }
        togRow.addView(tv(label, 13.5f, LABEL, bold = true), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginEnd = dp(16) })
        togRow.addView(sw, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
        togRow.isClickable = true; togRow.contentDescription = "تحديث تلقائي كل 12 ساعة"
        togRow.setOnClickListener { sw.isChecked = !sw.isChecked }; pressable(togRow)
    }
    // The switch starts from AutoBackup's stored state, and each change is written back at once
    // with a toast describing the new state.
    toggle("حدّث النسخة كل 12 ساعة",
        { AutoBackup.isOn(this) },
        { AutoBackup.set(this, it); toast(if (it) "النسخة هتتحدث لوحدها كل 12 ساعة" else "قفلت التحديث التلقائي") })
    content.addView(togRow, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(12) })

    // The list is taken to be ordered newest first, so its first entry is the one backup the
    // screen shows.
    val last = list?.firstOrNull() // newest first
    // A null cloudList means nothing has been fetched since the last reset. An empty list means
    // the fetch finished and found nothing or failed.
    if (list == null) { // still loading: fetch the list, then redraw
        content.addView(busyBox("بنجيب النسخة المحفوظة…"))
        Thread {
            // A denied read is remembered so the screen doesn't claim nothing is saved.
            val denied = AtomicBoolean(false)
            // Any failure yields null, so the screen falls back to an empty list. Only the Denied
            // exception also sets the flag that switches the empty card to its red "cannot read"
            // wording.
            val got = try { cb.list() } catch (_: Firebase.Denied) { denied.set(true); null } catch (_: Exception) { null }
            // The redraw is skipped if the licence changed meanwhile, so a late result never
            // rebuilds a screen for another licence. The fetched list is still cached either way.
            runOnUiThread { cloudList = got ?: emptyList(); cloudListDenied = denied.get(); if (licence === l) cloudBackupScreen(l) }
        }.apply { isDaemon = true }.start()
    } else if (last == null) { // nothing saved yet
        // The card has two wordings: one when the read was denied and one when there is truly no
        // backup. cloudListDenied picks between them.
        content.addView(card(*arrayOf(
            tv(if (cloudListDenied) "مش قادر أشوف النسخة المحفوظة دلوقتي" else "مفيش نسخة محفوظة لسه",
                16f, if (cloudListDenied) RED else LABEL, bold = true),
            tv(if (cloudListDenied) "جرّب تاني بعد شوية. لو اتكرر، خد نسخة جديدة وكلّم الدعم."
                else "اضغط «خد نسخة دلوقتي» تحت. النسخة دي هي الوحيدة، وكل حفظ بعد كده يكتب فوقها.",
                13f, LABEL2),
        )))
    } else { // the saved backup
        val savedCard = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; background = glass(22); setPadding(dp(16), dp(14), dp(16), dp(14)) }
        savedCard.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; layoutDirection = View.LAYOUT_DIRECTION_RTL
            addView(icon(R.drawable.ic_stock, ORANGE, 22), LinearLayout.LayoutParams(dp(22), dp(22)).apply { marginEnd = dp(10) })
            addView(grow(tv("النسخة المحفوظة", 15f, LABEL, bold = true)))
        })
        // Green only when this record is the last one saved from here and the last auto update didn't fail.
        val fresh = db.meta("backup.cloud.last") == last.createdUtc && db.meta("backup.cloud.auto.ok") != "0"
        savedCard.addView(tv(cardStamp(last.createdUtc), 24f, if (fresh) GREEN else LABEL, bold = true)
            .apply { setPadding(0, dp(8), 0, dp(2)) })
        savedCard.addView(tv("${last.products} صنف · ${last.categories} فئة" +
            (if (last.withImages > 0) " · ${last.withImages} بصور" else "") +
            " · ${kb(last.bytes)}", 13f, LABEL2))
        // The old selection and payload are cleared first, so the picker always fetches a fresh
        // payload and starts with nothing ticked.
        savedCard.setOnClickListener { cloudPicked.clear(); cloudPayload = null; cloudPickScreen(l, cb) }
        content.addView(savedCard, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        // A failed auto update shows when it happened and the stored message.
        val failedAt = db.meta("backup.cloud.auto.at")?.toLongOrNull()
        if (db.meta("backup.cloud.auto.ok") == "0" && failedAt != null) {
            val stamp = DateFormat.format("dd-MM-yyyy HH:mm", failedAt).toString()
            // A missing stored message leaves only the timestamp and separator on the line.
            val said = db.meta("backup.cloud.auto.said")
            content.addView(card(*arrayOf(
                tv("آخر تحديث تلقائي فشل", 14f, RED, bold = true),
                tv("$stamp · ${said ?: ""}", 12.5f, LABEL2),
            )), LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(10) })
        }
    }

    // Bottom bar: restore (only when a backup exists) and save now.
    val bar = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; background = glass(26)
        setPadding(dp(12), dp(10), dp(12), dp(10))
    }
    val buttons = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL; layoutDirection = View.LAYOUT_DIRECTION_RTL
    }
    // The restore button exists only when a backup is listed, and it opens the same picker as
    // tapping the saved card; on a phone with no data yet it restores the whole backup (restoreFromCloud).
    if (last != null) {
        val restoreBtn = FrameLayout(this).apply { background = glass(22); setPadding(dp(16), dp(16), dp(16), dp(16)) }
        restoreBtn.addView(
            tv("استرجع", 16f, LABEL, bold = true).apply { gravity = Gravity.CENTER },
            FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        )
        pressable(restoreBtn)
        restoreBtn.contentDescription = "استرجع"
        restoreBtn.setOnClickListener {
            if (localBackup.databaseEmpty()) restoreFromCloud(cb, last, l)
            else { cloudPicked.clear(); cloudPayload = null; cloudPickScreen(l, cb) }
        }
        buttons.addView(restoreBtn, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginEnd = dp(8) })
    }
    buttons.addView(btnPrimary("خد نسخة دلوقتي") {
        busyOverlay("جارٍ رفع النسخة...")
        // Clearing cloudList after the upload makes the redraw take the loading branch, so the
        // list is fetched again and shows the new backup. The message returned by push is shown as
        // is.
        Thread { val msg = cb.push(); runOnUiThread { toast(msg); cloudList = null; cloudBackupScreen(l) } }.apply { isDaemon = true }.start()
    }, LinearLayout.LayoutParams(0, WRAP_CONTENT, if (last == null) 1f else 1.5f))
    bar.addView(buttons, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

    show(FrameLayout(this).apply {
        addView(v, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        addView(bar, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM)
            .apply { marginStart = dp(16); marginEnd = dp(16); bottomMargin = dp(12) })
    })
}

/**
 * Reformats the output of stampLocal for the backup card.
 */
fun cardStamp(iso: String): String {
    var s = stampLocal(iso)
    // Only the part before the first " · " is treated as a date. Any text after it is reattached
    // unchanged.
    val p = s.split(" · ") // date half flips to day-first order; the time half stays as is
    val dmy = p.getOrNull(0)?.split("-") ?: emptyList()
    // A date part of exactly three dash-separated pieces a-b-c is rewritten as c-b-a. Any other
    // shape leaves the string as stampLocal returned it.
    if (dmy.size == 3) s = "${dmy[2]}-${dmy[1]}-${dmy[0]}${p.getOrNull(1)?.let { " · $it" } ?: ""}"
    // Wrapped in left-to-right isolate marks so it reads correctly inside RTL text.
    return "\u2066$s\u2069"
}

/** Lists the products of the latest cloud backup; the ticked ones are restored. */
fun MainActivity.cloudPickScreen(l: Licence, cb: CloudBackup) {
    backAction = { cloudBackupScreen(l) }
    val payload = cloudPayload
    val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    root.addView(
        screenHead("أصناف النسخة", "اختر اللي يرجع، والباقي يفضل زي ما هو") { cloudBackupScreen(l) },
        LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
    )
    val body = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(4), dp(16), dp(150))
    }
    root.addView(ScrollView(this).apply { isVerticalScrollBarEnabled = false; addView(body) },
        LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
    // With no cached payload, the screen shows a loading box and requests the "latest" backup. The
    // result is stored in cloudPayload before the screen redraws; a failure (null) is told in a
    // toast and goes back to the backup screen instead of fetching again.
    if (payload == null) {
        body.addView(busyBox("بنجيب أصناف النسخة…"))
        Thread {
            val fetched = try { cb.fetch("latest") } catch (_: Exception) { null }
            runOnUiThread {
                cloudPayload = fetched
                if (licence === l) {
                    if (fetched != null) cloudPickScreen(l, cb)
                    else { toast("مش قادر أجيب أصناف النسخة دلوقتي. جرّب تاني بعد شوية."); cloudBackupScreen(l) }
                }
            }
        }.apply { isDaemon = true }.start()
        show(root); return
    }
    val all = ArrayList<Pair<String, String>>() // code, name
    // A missing "products" array is treated as empty. Entries that are not objects, or that have a
    // blank Code, are skipped, so every listed row has a code to tick.
    val arr = payload.optJSONArray("products") ?: JSONArray()
    for (i in 0 until arr.length()) {
        val entry = arr.optJSONObject(i) ?: continue
        val code = entry.optString("Code"); if (code.isBlank()) continue
        all += code to entry.optString("Name")
    }
    // query is the applied filter and shown is the row limit. Both are closure state shared by
    // paint, the search watcher and the "show more" button.
    var query = ""; var shown = 200
    val listBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    val more = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    val count = tv("", 12.5f, LABEL2, bold = true).apply { gravity = Gravity.CENTER }
    // These are filled in after paint first runs (selBtn just before it, pickLbl later), so paint
    // and paintRow use safe calls and skip whatever is still null.
    var pickLbl: TextView? = null // the restore button's label shows the live selection
    var selBtn: TextView? = null // flips between select-all / clear as the filter changes

    // The filter matches the query against the code or the name, ignoring case. A blank query
    // returns the full list without copying it.
    fun visible() = if (query.isBlank()) all else all.filter {
        it.first.contains(query, true) || it.second.contains(query, true) }

    fun countTxt() = "محدد ${cloudPicked.size} من ${all.size}"

    fun rowFor(code: String, name: String): View {
        val row = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            background = glass(16); setPadding(dp(10), dp(8), dp(10), dp(8))
            pressable(this)
            contentDescription = name
        }
        // chosen mirrors membership in cloudPicked. paintRow re-reads the set so the row also
        // reflects changes made by the select-all toggle.
        var chosen = code in cloudPicked
        val mark = tv(if (chosen) "✓" else "", 15f, Color.WHITE, bold = true).apply {
            gravity = Gravity.CENTER
            background = fill(if (chosen) ORANGE else al(LABEL, 0.06f), 9)
            contentDescription = if (chosen) "محدد" else "غير محدد"
        }
        row.addView(mark, LinearLayout.LayoutParams(dp(26), dp(26)).apply { marginEnd = dp(8) })
        fun paintRow() {
            chosen = code in cloudPicked
            mark.text = if (chosen) "✓" else ""
            mark.background = fill(if (chosen) ORANGE else al(LABEL, 0.06f), 9)
            mark.contentDescription = if (chosen) "محدد" else "غير محدد"
            count.text = countTxt(); pickLbl?.text = "استرجع المحدد (${cloudPicked.size})"
            // The select button follows the ticks as paint sets it.
            val vv = visible()
            selBtn?.apply {
                text = if (vv.isNotEmpty() && vv.all { it.first in cloudPicked }) "إلغاء التحديد" else "تحديد الكل"
                contentDescription = text.toString()
            }
        }
        // Name above code.
        row.addView(LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }.apply {
            addView(textCell(name, 14.5f, LABEL, bold = true))
            addView(textCell(code, 11.5f, BLUE, bold = true))
        }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginStart = dp(8) })
        // A tap toggles the code in the shared set, then repaints only this row, the counter and
        // the restore label, not the whole list.
        row.setOnClickListener {
            if (code in cloudPicked) cloudPicked.remove(code) else cloudPicked.add(code)
            paintRow()
        }
        return row
    }

    // Rebuilds the rows from scratch for the current filter and limit. For example, 450 matches
    // with shown at 200 draw 200 rows plus a "200 of 450" line and a button that raises the limit
    // to 400.
    fun paint() {
        listBox.removeAllViews(); more.removeAllViews()
        val v = visible()
        v.take(shown).forEach {
            listBox.addView(rowFor(it.first, it.second),
                LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(6) })
        }
        if (v.isEmpty()) listBox.addView(card(*arrayOf(tv("مفيش نتائج", 15f, LABEL, bold = true),
            tv("جرّب اسماً أو كوداً تاني.", 13f, LABEL2))))
        if (v.size > shown) {
            more.addView(tv("$shown من ${v.size}", 12.5f, LABEL2, bold = true).apply {
                gravity = Gravity.CENTER; setPadding(0, dp(6), 0, dp(6))
            }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            more.addView(gbtn("عرض المزيد", BLUE) { shown += 200; paint() },
                LinearLayout.LayoutParams(MATCH_PARENT, dp(46)))
        }
        count.text = countTxt()
        pickLbl?.text = "استرجع المحدد (${cloudPicked.size})"
        // The select button says "clear" when every visible row is already ticked.
        val vv = visible()
        selBtn?.apply {
            text = if (vv.isNotEmpty() && vv.all { it.first in cloudPicked }) "إلغاء التحديد" else "تحديد الكل"
            contentDescription = text.toString()
        }
    }

    val search = field("بحث بالاسم أو الكود")
    body.addView(search, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
    // Select-all toggle next to the selection count, above the rows.
    body.addView(LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        layoutDirection = View.LAYOUT_DIRECTION_RTL; setPadding(dp(0), dp(8), dp(0), dp(6))
        val sel = tv("تحديد الكل", 14f, ORANGE, bold = true).apply {
            gravity = Gravity.CENTER; setPadding(dp(18), dp(12), dp(18), dp(12))
            minimumHeight = dp(44); background = fill(al(ORANGE, 0.14f), 14)
            contentDescription = "تحديد الكل"; pressable(this)
            setOnClickListener {
                // Toggle by the visible rows: untick all when all are ticked, else tick all.
                val v = visible()
                if (v.isNotEmpty() && v.all { it.first in cloudPicked }) {
                    v.forEach { cloudPicked.remove(it.first) }
                } else {
                    v.forEach { cloudPicked.add(it.first) }
                }
                paint()
            }
        }
        selBtn = sel
        addView(sel, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
        addView(count, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginStart = dp(14) })
    }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
    body.addView(listBox); body.addView(more)
    // handler posts to the main looper, so the delayed filter runs on the UI thread. pending keeps
    // the one scheduled run so a newer keystroke can cancel it.
    val handler = Handler(Looper.getMainLooper()); var pending: Runnable? = null
    search.addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, a: Int) {}
        override fun onTextChanged(s: CharSequence?, st: Int, b: Int, c: Int) {}
        override fun afterTextChanged(e: Editable?) {
            val q = e?.toString() ?: ""
            pending?.let { handler.removeCallbacks(it) } // debounce the filter while typing
            // The filter applies 220 ms after the last keystroke. Each new query resets the limit
            // to 200 rows.
            pending = Runnable { query = q; shown = 200; paint() }.also { handler.postDelayed(it, 220) }
        }
    })
    // The first paint runs before pickLbl is set, so the restore label's initial text is set
    // directly when that label is created.
    paint()

    // Fixed bottom bar with the restore-selected button.
    val bar = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; background = glass(26)
        setPadding(dp(12), dp(10), dp(12), dp(10))
    }
    val pickBtn = FrameLayout(this).apply { background = fill(ORANGE, 22); setPadding(dp(16), dp(16), dp(16), dp(16)) }
    val pickText = tv("استرجع المحدد (${cloudPicked.size})", 16f, Color.WHITE, bold = true).apply { gravity = Gravity.CENTER }
    pickLbl = pickText
    pickBtn.addView(pickText, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
    pressable(pickBtn)
    pickBtn.contentDescription = "استرجع المحدد"
    pickBtn.setOnClickListener {
        // An empty selection only shows a toast and opens no dialog.
        if (cloudPicked.isEmpty()) return@setOnClickListener toast("اختار صنف واحد على الأقل")
        val count = cloudPicked.size
        AlertDialog.Builder(this)
            .setTitle("استرجاع $count صنف")
            .setMessage("هيتم استرجاع $count صنف من النسخة. الصنف اللي موجود بالفعل في المحل هيتكتب فوقه باللي في النسخة - الاسم والسعر والكمية. الفواتير والمبيعات مش بتتأثر.")
            .setPositiveButton("استرجع") { _, _ ->
                Thread {
                    // The worker receives a copy of the selection, because cloudPicked is cleared
                    // on the UI thread once the result arrives. Any exception becomes a fixed
                    // failure message.
                    val msg = try { cb.apply(payload, true, HashSet(cloudPicked)) } catch (_: Exception) { "مش قادر أسترجاع دلوقتي." }
                    // Success is detected by the message prefix. Only then does the app go home,
                    // and the selection is cleared in every case.
                    runOnUiThread { toast(msg); cloudPicked.clear(); if (msg.startsWith("تم استرجاع")) showHome(l) }
                }.apply { isDaemon = true }.start()
            }.setNegativeButton("إلغاء", null).show()
    }
    bar.addView(pickBtn, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
    show(FrameLayout(this).apply {
        addView(root, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        addView(bar, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM)
            .apply { marginStart = dp(16); marginEnd = dp(16); bottomMargin = dp(12) })
    })
}

/** Confirms, then fetches the given cloud backup and applies it in the background. */
fun MainActivity.restoreFromCloud(cb: CloudBackup, e: CloudBackup.Entry, l: Licence) {
    // Whether the local database is empty decides the dialog wording, the button label and the
    // boolean passed to apply.
    val empty = localBackup.databaseEmpty()
    val msg = if (empty)
        "هيتم تحميل ${e.products} صنف و${e.categories} فئة من نسخة ${stampLocal(e.createdUtc)} في المحل."
    else
        "المحل فيه بيانات بالفعل. الاسترجاع هيستبدل كتالوج الأصناف والفئات بالنسخة دي، والفواتير والمبيعات مش بتتأثر. متأكد؟"
    AlertDialog.Builder(this)
        .setTitle("استرجاع من السحابة")
        .setMessage(msg)
        .setPositiveButton(if (empty) "استرجاع" else "استبدل") { _, _ ->
            Thread {
                // A null fetch result is reported as a backup that failed its check or could not
                // be read. In that case apply is never called, so nothing changes.
                val fetched = cb.fetch(e.id)
                val out = if (fetched == null)
                    "النسخة مش مطابقة لبصمتها أو مش مقروءة. مفيش حاجة اتغيرت."
                else
                    cb.apply(fetched, !empty)
                // As in the picker, the returned message is toasted, and the app returns home only
                // when the message starts with the success prefix.
                runOnUiThread { toast(out); if (out.startsWith("تم استرجاع")) showHome(l) }
            }.apply { isDaemon = true }.start()
        }.setNegativeButton("إلغاء", null).show()
}
