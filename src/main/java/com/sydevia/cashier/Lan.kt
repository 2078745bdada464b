/*
 * Draws the screen that links the phone to the shop computer on the local network, and runs join
 * and pull off the UI thread. When linked, lanScreen shows the link's details with pull, sync and
 * forget entries. Otherwise it offers scanning or typing the address. runJoin goes on to runPull
 * after a successful join. Both report by toast on the UI thread and redraw lanScreen only if the
 * same licence object is still current.
 */
package com.sydevia.cashier

import android.os.Build
import android.view.View
import android.widget.LinearLayout

/** .NET DateTime.Ticks of epoch-ms. */
fun ticksOf(epochMs: Long): Long = (epochMs + 62_135_596_800_000L) * 10_000L

// ═════════════════ الربط بالكمبيوتر على نفس الشبكة ═════════════════

/** The LAN link with the shop computer: its state, and scan / type / pull / sync / forget. */
fun MainActivity.lanScreen(l: Licence) {
    // A new LanSync is built on each draw and handed to every action below, so they all share this
    // one instance.
    val lan = LanSync(this)
    shell("الربط على نفس الشبكة", "تطبيق الكمبيوتر في المحل", l, back = { serverScreen(l) }) { col ->
        fun add(v: View) = col.addView(v, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(8) })
        if (lan.joined) {
            add(card(tv("مربوط بالكمبيوتر", 15f, GREEN, true),
                tv(lan.serverName.ifBlank { "الكمبيوتر" } + " · ${lan.host}:${lan.port}", 13f, LABEL2),
                tv("الفرع: ${lan.branchId.ifBlank { "—" }} · الجهاز: ${lan.deviceCode}", 12.5f, LABEL2)))
            add(entry(R.drawable.ic_inbox, "اسحب البيانات من الكمبيوتر", "الأصناف والعملاء والفواتير الجديدة", on = LanPullAction(this, lan, l)))
            add(entry(R.drawable.ic_send, "زامن الآن", "ابعت اللي على التليفون واسحب الجديد") {
                // The toast is shown as soon as tick(true) returns.
                companionSync.tick(true); toast("بيزامن مع الكمبيوتر…") })
            add(entry(R.drawable.ic_link, "فك الربط", "التليفون يبطل يزامن مع الكمبيوتر ده", RED, LanForgetAction(lan, this, l)))
        } else {
            add(card(tv("مش مربوط بالكمبيوتر", 15f, LABEL, true),
                tv("افتح شاشة الربط على الكمبيوتر، وامسح الرمز أو اكتب الـ IP والكود.", 13f, LABEL2)))
            add(entry(R.drawable.ic_link, "امسح رمز الكمبيوتر", "بالكاميرا", on = LanScanAction(this, lan, l)))
            add(entry(R.drawable.ic_tag, "اكتب العنوان والكود", "IP الكمبيوتر والمنفذ والكود", on = LanJoinAction(this, lan, l)))
        }
    }
}

/** Joins the computer on a worker thread; on success pulls its data, else says why. */
fun MainActivity.runJoin(lan: LanSync, l: Licence, host: String, port: Int, code: String) {
    toast("بيربط بالكمبيوتر…")
    // The stored device name is used first, then the phone model, then "Android" when the model is
    // null.
    val name = db.meta("device.name").orEmpty().ifBlank { Build.MODEL ?: "Android" }
    Thread {
        // null means success; any exception becomes its message, or "join" when it has none.
        val err = try { lan.join(host, port, code, name); null } catch (e: Exception) { e.message ?: "join" }
        runOnUiThread {
            if (err == null) { toast("اتربط بـ " + lan.serverName.ifBlank { "الكمبيوتر" }); runPull(lan, l) }
            else { toast("ما اتربطش: $err"); if (licence === l) lanScreen(l) }
        }
    }.apply { isDaemon = true }.start()
}

/** Pulls the computer's new events on a worker thread, then says what came in and redraws. */
fun MainActivity.runPull(lan: LanSync, l: Licence) {
    Thread {
        val msg = try {
            val r = lan.pullResult()
            // A non-blank lastError after the pull is shown in place of the counts.
            lan.lastError.ifBlank { "استقبل ${r.applied} · عندك ${r.products} صنف، ${r.customers} عميل، ${r.invoices} فاتورة" }
        } catch (_: LanSync.StaleKey) { "المفتاح قديم: امسح رمز الكمبيوتر تاني" }
        catch (e: Exception) { "الكمبيوتر مش موجود على الشبكة: ${e.message ?: ""}" }
        // Uses the same identity check as runJoin before redrawing.
        runOnUiThread { toast(msg); if (licence === l) lanScreen(l) }
    }.apply { isDaemon = true }.start()
}
