/*
 * Store management dialogs reached from the site screen: the return requests in the
 * storefrontReturns tree and the answers to them, the return policy and social links forms,
 * closing and reopening the store, deleting it, and linking a store key to the account. Network
 * reads and writes run on daemon threads, then return through runOnUiThread to show a toast and
 * redraw a screen. Most actions take the key from the store.publicKey meta and fall back to the
 * claim key. The returns screen uses the claim key only, and only while the claim is LIVE. The
 * open or closed state is published only when the claim is LIVE.
 */
package com.sydevia.cashier

import android.app.AlertDialog
import android.widget.LinearLayout
import org.json.JSONObject
import java.util.Date

// ═════════════════ المتجر: المرتجعات، السياسة، الروابط، الإيقاف، الحذف، الربط ═════════════════

/** The store's return requests as the site writes them: `storefrontReturns/{publicKey}/{id}` =
 *  `{code, orderId, phone, customerName, items:[{code, name, qty}], reason, status, storeNote,
 *  createdAtUtc}`. Newest first. */
private fun storeReturns(fb: FbStore, key: String): List<StoreReturn> {
    // A missing node gives an empty list. Exceptions are left to the caller, which treats them as
    // no connection.
    val all = fb.get("storefrontReturns/$key") ?: return emptyList()
    return all.keys().asSequence().mapNotNull { id ->
        val o = all.optJSONObject(id) ?: return@mapNotNull null
        // When items is absent, the range is 0 until 0, so the !! below is reached only when items
        // is non-null.
        val items = o.optJSONArray("items")
        // A missing status reads as "New", so the request counts as unanswered. The sort compares
        // createdUtc as text, which orders ISO stamps of one format by time.
        StoreReturn(id, o.optString("code"), o.optString("orderId"), o.optString("phone"), o.optString("customerName"),
            (0 until (items?.length() ?: 0)).mapNotNull { i ->
                items!!.optJSONObject(i)?.let { Triple(it.optString("code"), it.optString("name"), it.optInt("qty")) }
            },
            o.optString("reason"), o.optString("status", "New"), o.optString("storeNote"), o.optString("createdAtUtc"))
    }.sortedByDescending { it.createdUtc }.toList()
}

/** The return requests; a tap shows one and lets the store accept or refuse it with a note. */
fun MainActivity.storeReturnsScreen(l: Licence, fbOverride: FbStore? = null) {
    // The claim is read once, when the screen is built. Answering a request redraws the screen and
    // so reads it again.
    val claim = db.claimState()
    // Like the orders: only a LIVE claim may read and answer them.
    val key = if (claim.phase == ClaimPhase.LIVE) claim.key else null
    val store = fbOverride ?: fb
    shell("طلبات الاسترجاع", "العملاء اللي طالبين يرجّعوا حاجة", l, { siteScreen(l, fbOverride) }) { list ->
        val lp = SiteScreenParams(this)
        // Without a LIVE claim only a note is shown and nothing is fetched.
        if (key == null) {
            list.addView(card(tv("المتجر لسه ما اتفعّلش، مفيش طلبات تظهر دلوقتي.", 13f, ORANGE, true)), lp())
            return@shell
        }
        val holder = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        list.addView(holder, lp())
        holder.addView(tv("بيحمّل…", 13f, LABEL2))
        Thread {
            // null marks a failed fetch, which is kept apart from an empty list so the two get
            // different messages.
            val rets = try { storeReturns(store, key) } catch (e: Exception) { null }
            runOnUiThread {
                holder.removeAllViews()
                if (rets == null) {
                    holder.addView(card(tv("مفيش اتصال، مش قادر أجيب طلبات الاسترجاع.", 13f, ORANGE, true)), lp()); return@runOnUiThread
                }
                if (rets.isEmpty()) holder.addView(card(tv("لسه مفيش طلبات استرجاع.", 13f, LABEL2)), lp())
                rets.forEach { r ->
                    val isNew = r.status.equals("New", ignoreCase = true)
                    // The count sums each item's qty: items of 2 and 1 show "3 قطعة". The stamp
                    // keeps its first 16 characters, the date and hours:minutes, with the T turned
                    // into a space.
                    holder.addView(entry(R.drawable.ic_return,
                        "${if (isNew) "● " else ""}${r.customer.ifBlank { "عميل" }} · ${r.items.sumOf { it.third }} قطعة",
                        "${r.createdUtc.take(16).replace('T', ' ')} · ${r.code} · ${r.status}",
                        if (isNew) ORANGE else BLUE) { answerReturn(l, fbOverride, store, key, r) }, lp())
                }
            }
        }.apply { isDaemon = true }.start()
    }
}

/** One request in full, with a note for the customer: accept, refuse, or close. */
private fun MainActivity.answerReturn(l: Licence, fbOverride: FbStore?, store: FbStore, key: String, r: StoreReturn) {
    // Prefilled with any note already sent, so a second answer starts from it.
    val note = field("ملاحظة للعميل").apply { setText(r.storeNote) }
    val col = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(8), dp(20), dp(8))
        addView(tv(buildString {
            appendLine("رقم الطلب: ${r.orderId.ifBlank { "-" }}")
            appendLine("التليفون: ${r.phone.ifBlank { "-" }}")
            appendLine("السبب: ${r.reason.ifBlank { "-" }}")
            append(r.items.joinToString("\n") { "${it.second} × ${it.third}" })
        }, 14f, LABEL))
        addView(note, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) })
    }
    fun answer(status: String) {
        val path = "storefrontReturns/$key/${r.id}"
        // The note text is read on the UI thread before the worker thread starts.
        val text = note.text.toString().trim()
        Thread {
            val ok = try {
                // The status and note are written as JSON string values through putRaw, status
                // first.
                store.putRaw("$path/status", JSONObject.quote(status))
                // A blank note is removed rather than written as an empty string.
                if (text.isBlank()) NoteRemover(store)("$path/storeNote") else store.putRaw("$path/storeNote", JSONObject.quote(text))
                true
            } catch (e: Exception) { false }
            runOnUiThread {
                toast(if (ok) "اتبعت الرد للعميل" else "مفيش اتصال، الرد ما اتبعتش.")
                // The list is reloaded whether or not the write succeeded.
                storeReturnsScreen(l, fbOverride)
            }
        }.apply { isDaemon = true }.start()
    }
    // The neutral button closes the dialog without writing anything.
    AlertDialog.Builder(this).setTitle(r.customer.ifBlank { "عميل" }).setView(col)
        .setPositiveButton("قبول") { _, _ -> answer("Approved") }
        .setNegativeButton("رفض") { _, _ -> answer("Rejected") }
        .setNeutralButton("إغلاق", null).show()
}

/** Return policy (saved and synced by Engine.saveReturnPolicy). */
@Suppress("UNUSED_PARAMETER")
fun MainActivity.returnPolicyDialog(l: Licence) {
    // May be null. The fields then default to disabled, 14 days, no conditions and no partial
    // returns.
    val p = engine.returnPolicy()
    val yesNo = ComboSpec({ listOf("نعم", "لا") })
    formDialog("سياسة الاسترجاع", listOf(
        "الاسترجاع متاح" to if (p?.optBoolean("enabled", false) == true) "نعم" else "لا",
        "عدد الأيام" to (p?.optInt("days", 14) ?: 14).toString(),
        "الشروط" to (p?.optString("conditions") ?: ""),
        "استرجاع جزء من الطلب" to if (p?.optBoolean("allowPartial", false) == true) "نعم" else "لا"),
        "حفظ", numeric = setOf(1), combos = mapOf(0 to yesNo, 3 to yesNo)) { v ->
        val days = v[1].trim().toIntOrNull() ?: return@formDialog "اكتب عدد الأيام"
        // Each yes/no field counts as yes only when its trimmed text equals "نعم"; any other text
        // saves as no.
        engine.saveReturnPolicy(v[0].trim() == "نعم", days, v[2], v[3].trim() == "نعم")
        toast("اتحفظت سياسة الاسترجاع"); null
    }
}

/** Social links (saved and synced by Engine.saveShopSocial). */
@Suppress("UNUSED_PARAMETER")
fun MainActivity.socialDialog(l: Licence) {
    val s = engine.shopSocial()
    // The order matches the field order, so zip pairs each value with its key: the second field is
    // saved under "facebook".
    val keys = listOf("instagram", "facebook", "whatsapp", "x")
    formDialog("روابط التواصل", listOf(
        "انستجرام" to (s["instagram"] ?: ""), "فيسبوك" to (s["facebook"] ?: ""),
        "واتساب" to (s["whatsapp"] ?: ""), "X" to (s["x"] ?: "")), "حفظ") { v ->
        engine.saveShopSocial(keys.zip(v).toMap())
        toast("اتحفظت روابط التواصل"); null
    }
}

/** Close the store for a while (a reason is required) or reopen it. The state is kept locally
 *  (StoreState) and, once the claim is LIVE, written to the public settings
 *  `storefrontPublic/{key}/settings/{closed, closedReason, closedAtUtc}` (null clears). */
fun MainActivity.storeOpenDialog(l: Licence) {
    // The local state is already saved when this runs. Without a LIVE claim or a key, it only
    // warns (when closed) and returns to the site screen.
    fun publish() {
        val claim = db.claimState()
        val key = db.meta("store.publicKey").orEmpty().ifBlank { claim.key }
        if (claim.phase != ClaimPhase.LIVE || key.isBlank()) {
            if (StoreState.isClosed(db)) toast(StoreState.CLOSE_NOT_LIVE)
            siteScreen(l); return
        }
        // Built from the local state after close or reopen has run.
        val p = StoreState.payload(StoreState.isClosed(db), StoreState.reason(db), StoreState.closedAt(db))
        Thread {
            val ok = try {
                // Each payload key is written as its own child of settings. Strings are
                // JSON-quoted. Other values use toString, so JSONObject.NULL is written as the
                // text null.
                for (k in p.keys()) fb.putRaw("storefrontPublic/$key/settings/$k", p.opt(k).let { v -> if (v is String) JSONObject.quote(v) else v.toString() })
                true
            } catch (e: Exception) { false }
            runOnUiThread {
                // Reads the local state again to choose the message.
                toast(if (!ok) "مفيش اتصال، الموقع لسه ما اتحدّثش." else if (StoreState.isClosed(db)) "المتجر اتقفل مؤقتًا" else "المتجر اتفتح تاني")
                siteScreen(l)
            }
        }.apply { isDaemon = true }.start()
    }
    // When the store is closed, the dialog confirms a reopen, which is applied locally before it
    // is published.
    if (StoreState.isClosed(db)) {
        AlertDialog.Builder(this).setTitle("المتجر متوقف مؤقتًا")
            .setMessage(StoreState.homeLine(StoreState.reason(db)))
            .setPositiveButton("افتح المتجر") { _, _ -> StoreState.reopen(db); publish() }
            .setNegativeButton("إلغاء", null).show()
    } else {
        // StoreState.close returning false keeps the form open with REASON_REQUIRED. Otherwise the
        // closed state is published.
        formDialog("إيقاف المتجر مؤقتًا", listOf("سبب الإيقاف (العميل هيشوفه)" to ""), "إيقاف") { v ->
            if (!StoreState.close(db, v[0], Fmt.iso(Date()))) StoreState.REASON_REQUIRED
            else { publish(); null }
        }
    }
}

/** Deletes the online store (StoreDelete): the marker, the directory, the public tree and the
 *  owner key, then the local key. The phone's own data stays. */
fun MainActivity.deleteStoreDialog(l: Licence) {
    val key = db.meta("store.publicKey").orEmpty().ifBlank { db.claimState().key }
    // Without any key nothing is deleted and only a toast is shown.
    if (key.isBlank()) { toast(StorePull.NO_STORE); return }
    val msg = buildString {
        append("المتجر «$key» هيتشال من الموقع، والعملاء مش هيقدروا يفتحوه. ده مش بيترجع.")
        if (StoreState.dataAtRisk(db)) append("\n\nعملاءك وفواتيرك على التليفون هيفضلوا زي ما هم.")
        // The open-orders line is added only when StoreState returns non-blank text.
        StoreState.openOrdersLine(StoreState.openOrders(db)).takeIf { it.isNotBlank() }?.let { append("\n\n$it") }
    }
    AlertDialog.Builder(this).setTitle("حذف المتجر").setMessage(msg)
        .setPositiveButton("احذف المتجر") { _, _ ->
            Thread {
                val at = Fmt.iso(Date())
                // Runs off the UI thread. The same stamp is passed to the delete and saved as
                // DELETED_AT.
                val out = StoreDelete(RunDeleteCloud(this)).run(cfg.localId, key, cfg.email, at, RunDeleteClearKey(this))
                // The deletion markers are saved locally, and the claim reset to an empty
                // ClaimState, only on a Deleted outcome. Any other outcome leaves local state as
                // it was.
                if (out is StoreDelete.Outcome.Deleted) {
                    db.setMeta(StoreState.DELETED, "1")
                    db.setMeta(StoreState.DELETED_PREV_KEY, key)
                    db.setMeta(StoreState.DELETED_AT, at)
                    db.setMeta(StoreState.DELETED_BY, cfg.email)
                    db.saveClaim(ClaimState())
                }
                runOnUiThread {
                    // The site screen is redrawn before the outcome message is shown over it.
                    siteScreen(l)
                    AlertDialog.Builder(this).setTitle("حذف المتجر").setMessage(out.messageAr())
                        .setPositiveButton("تمام", null).show()
                }
            }.apply { isDaemon = true }.start()
        }
        .setNegativeButton("إلغاء", null).show()
}

/** Links a store to this account: the account's key (or a typed one) is claimed (ClaimStoreAction). */
fun MainActivity.storeLinkDialog(l: Licence) {
    Thread {
        // Looked up on this background thread. An exception or null falls back to the saved meta,
        // which may be empty.
        val known = (try { storePublicKey() } catch (e: Exception) { null }) ?: db.meta("store.publicKey").orEmpty()
        runOnUiThread {
            formDialog("ربط المتجر بالحساب", listOf("رقم المتجر" to known), "اربط") { v ->
                val key = v[0].trim()
                if (key.isBlank()) "اكتب رقم المتجر"
                else {
                    // The typed key is saved before the claim starts, so later screens read it
                    // from meta.
                    db.setMeta("store.publicKey", key)
                    ClaimStoreAction(StoreClaim.fresh(key), this, l)(); null
                }
            }
        }
    }.apply { isDaemon = true }.start()
}
