/*
 * Builds the connection and sync status screen as an extension on MainActivity. It reads the live
 * companion sync state, the pending queue size, stored meta values and the account email, then
 * adds cards, a sync button and navigation entries to the list that shell provides. The screen is
 * a snapshot with no state of its own: the sync button calls serverScreen again to redraw it with
 * fresh values. The entries open lanScreen or storeLinkDialog, the back action returns to
 * showHome, and all of them pass on the same Licence.
 */
package com.sydevia.cashier

import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.Toast

fun MainActivity.serverScreen(l: Licence) {
    // While a sync is running, the state shown is forced to BUSY whatever the stored state is, so
    // a stale result is never labelled mid-run.
    val live = companionSync; val st = if (live.running) CompanionSync.State.BUSY else live.state
    // If pending() throws, the count falls back to 0 so the screen still builds.
    val qn = runCatching { engine.pending().size }.getOrDefault(0)
    // label turns the state, queue size, pulled and pushed counts, last success time and error
    // into a headline and a detail line, destructured here.
    val (head, detail) = CompanionSync.label(st, qn, live.pulled, live.pushed, live.lastOkMs, live.err)
    shell("حالة الاتصال", "الاتصال والمزامنة", l, { showHome(l) }) { list ->
        list.addView(card(LinearLayout(this).apply { orientation = LinearLayout.VERTICAL
            addView(tv("الكمبيوتر على نفس الشبكة", 15f, LABEL, bold = true))
            addView(tv(head, 14f, LABEL), LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(4) })
            addView(tv(detail, 12.5f, LABEL2), LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(2) })
        }), LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(10) })
        // After the forced tick and the settings notice, the screen is rebuilt, which reads
        // running again; if the tick is still in progress at that moment, it shows BUSY.
        list.addView(gbtn("زامن الآن", ACCENT) { companionSync.tick(true); SalePushHost.onServerSettingsChanged(this, db); Toast.makeText(this, "بيزامن…", Toast.LENGTH_SHORT).show(); serverScreen(l) },
            LinearLayout.LayoutParams(MATCH_PARENT, dp(48)).apply { bottomMargin = dp(10) })
        // A missing key becomes an empty string, so both missing and blank keys count as no linked
        // store.
        val pk = db.meta("store.publicKey") ?: ""
        list.addView(card(LinearLayout(this).apply { orientation = LinearLayout.VERTICAL
            addView(tv("المتجر على الإنترنت", 15f, LABEL, bold = true))
            addView(tv(if (pk.isNotBlank()) "متصل بمتجرك على الموقع" else "مفيش متجر مرتبط بالحساب ده", 13f,
                if (pk.isNotBlank()) GREEN else LABEL2), LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(4) })
            // A blank email shows the not-registered fallback text.
            val who = cfg.email
            addView(tv("الحساب: " + (who.ifBlank { "غير مسجل" }), 12.5f, LABEL2), LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(2) })
        }), LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(10) })
        list.addView(card(LinearLayout(this).apply { orientation = LinearLayout.VERTICAL
            addView(tv("رفع المبيعات للموقع", 15f, LABEL, bold = true))
            // The push counts and last outcome appear only when srv.baseUrl is non-blank;
            // otherwise a single notice line is shown.
            val baseUrl = db.meta("srv.baseUrl") ?: ""
            if (baseUrl.isBlank()) {
                addView(tv("الرفع المباشر للموقع مش مفعّل على الجهاز ده بعد", 13f, LABEL2),
                    LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(4) })
            } else {
                // this@serverScreen is needed because inside apply, this is the LinearLayout, not
                // the activity.
                val pending = SalePushHost.pendingCount(this@serverScreen, db)
                val rejected = SalePushHost.rejectedCount(this@serverScreen, db)
                // Orange when anything is pending or rejected, green only when both are zero.
                addView(tv("مستني يرفع: " + pending + " · مرفوض: " + rejected, 13f,
                    if (pending + rejected > 0) ORANGE else GREEN),
                    LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(4) })
                // Outcome and detail are stored as "|"-separated fields.
                val outcome = db.meta("srv.lastOutcome") ?: ""
                if (outcome.isNotBlank()) {
                    val parts = outcome.split("|")
                    // A missing or non-numeric timestamp becomes 0, which drops the time suffix.
                    val at = (db.meta("srv.lastOutcomeAt") ?: "").toLongOrNull() ?: 0L
                    val when_ = if (at > 0L) " · " + CompanionSync.clock(at) else ""
                    // Shows the third field when present, else the first: "a|b|c" shows "c", "a|b"
                    // shows "a".
                    addView(tv("آخر نتيجة: " + parts.getOrElse(2) { parts[0] } + when_, 12.5f, LABEL2),
                        LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(2) })
                    val outcomeDetail = db.meta("srv.lastOutcomeDetail") ?: ""
                    if (outcomeDetail.isNotBlank()) {
                        val detailParts = outcomeDetail.split("|")
                        // Shows the second field, else the whole string: "x|E42" gives "E42", and
                        // "E42" stays "E42".
                        addView(tv("كود الرفض: " + detailParts.getOrElse(1) { outcomeDetail }, 12f, LABEL2),
                            LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(2) })
                    }
                }
            }
            // The skip line is shown in red even when srv.baseUrl is blank, using the second field
            // or else the whole value.
            val skip = db.meta("srv.lastSkip") ?: ""
            if (skip.isNotBlank()) {
                val skipParts = skip.split("|")
                addView(tv("آخر فاتورة ما اترفعتش: " + skipParts.getOrElse(1) { skip }, 12.5f, RED),
                    LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(2) })
            }
        }), LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(10) })
        // Pairing with the branch server (ServerClaim): its address and the code on its pairing screen;
        // the claim keeps the device key and pulls the catalogue, then queued sales are drained.
        list.addView(entry(R.drawable.ic_link, "الربط بالموقع", "عنوان الموقع والكود اللي على شاشة الربط في الكمبيوتر", on = {
            formDialog("الربط بالموقع", listOf("عنوان الموقع" to (db.meta("srv.baseUrl") ?: ""), "الكود" to ""), "ربط", numeric = setOf(1)) { v ->
                Thread { val o = ServerClaim(this).claim(v[0], v[1])
                    runOnUiThread { toast(o.sentence); if (o.ok) SalePushHost.onServerSettingsChanged(this, db); if (licence === l) serverScreen(l) }
                }.apply { isDaemon = true }.start(); null } }),
            LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(8) })
        if ((db.meta("srv.baseUrl") ?: "").isNotBlank()) list.addView(entry(R.drawable.ic_link, "فك الربط بالموقع",
            "التليفون يبطل يرفع المبيعات للموقع ده", RED) { ServerClaim(this).unpair(); toast(ServerClaim.UNPAIRED); serverScreen(l) },
            LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(8) })
        list.addView(card(tv("الفرع", 15f, LABEL, bold = true), tv("الفرع الرئيسي", 13f, LABEL2)),
            LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(10) })
        // Both entries below share the same icon and pass the licence through to their target.
        list.addView(entry(R.drawable.ic_link, "الربط على نفس الشبكة",
            "بدون إنترنت وبدون حساب جوجل: امسح رمز الكمبيوتر والتليفون ياخد البيانات منه", on = { lanScreen(l) }),
            LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(8) })
        list.addView(entry(R.drawable.ic_link, "ربط المتجر بالحساب",
            "خطوة واحدة: تخلّي التليفون يقدر يحدّث المرتجعات والطلبات في متجرك",
            on = { storeLinkDialog(l) }),
            LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(8) })
    }
}
