/*
 * Drives the online-store screens: a hub that lists live site items, a publish page, a local pick
 * list and the dialogs that edit items. Live items are read and changed through StorefrontManager,
 * while local choices (picked, site price, offer, description, sold out) go to SitePicks in the
 * db. Remote work runs on daemon threads and returns through runOnUiThread to toast and redraw the
 * hub or pick screen. fbOverride is handed to every screen, redraw and action, so a substitute
 * FbStore stays in use across navigation. Each screen first checks the store key and shows only
 * the link card when there is none.
 */
package com.sydevia.cashier

import android.app.AlertDialog
import android.text.InputType
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

// ═════════════════ المتجر الإلكتروني ═════════════════
// The hub, the publish flow (pick products, site price and offer, publish) and the live items on
// the site (price, offer, sold out, remove). The store key is the cached meta `store.publicKey`
// (StoreClaim fetches it), or else the saved claim's key.

/** The cached public key of this branch's store; blank when none is known. */
private fun MainActivity.sitePub(): String =
    db.meta("store.publicKey").orEmpty().ifBlank { db.claimState().key }

/** With no store key yet: the no-store card and the entry that links one. True when shown. */
private fun MainActivity.noStore(list: LinearLayout, pub: String, lp: () -> LinearLayout.LayoutParams, l: Licence): Boolean {
    // A known key means nothing is added here, and the caller goes on drawing its screen.
    if (pub.isNotBlank()) return false
    list.addView(card(tv(StorePull.NO_STORE, 13f, ORANGE, true)), lp())
    list.addView(entry(R.drawable.ic_link, "ربط المتجر بالحساب", "اكتب رقم المتجر واربطه بالحساب ده") {
        storeLinkDialog(l)
    }, lp())
    // True tells the caller to return from its shell block, so the rest of the screen is skipped.
    return true
}

/** The hub: link state, open/close, publish, orders, returns, policy, links, delete, and the
 *  store's live products with a search. */
fun MainActivity.siteScreen(l: Licence, fbOverride: FbStore? = null) {
    // The store is chosen once here; passing fbOverride on, rather than store, keeps later screens
    // choosing the same way.
    val store = fbOverride ?: fb
    // The back action sets tab to -1 before going home.
    shell("المتجر الإلكتروني", "أصنافك وطلباتك على الموقع", l, { tab = -1; showHome(l) }) { list ->
        val lp = SiteScreenParams(this)
        // The claim is read once per draw; only a LIVE phase skips the warning text and the retry
        // button.
        val claim = db.claimState()
        val pub = sitePub()
        if (noStore(list, pub, lp, l)) return@shell
        // The link state; a claim not LIVE gets its text and a manual retry.
        if (claim.phase == ClaimPhase.LIVE) list.addView(card(tv("رقم المتجر: $pub", 13f, LABEL2)), lp())
        else list.addView(card(
            tv("رقم المتجر: $pub", 13f, LABEL2),
            tv(StoreClaim.linkText(claim.phase, pub), 13f, ORANGE, true),
            gbtn("جرّب الربط تاني", ORANGE, ClaimStoreAction(claim, this, l))), lp())
        // The subtitle turns orange while the store is closed and green while it is open.
        list.addView(entry(R.drawable.ic_clock, "فتح وإيقاف المتجر", StoreState.settingsLine(db),
            if (StoreState.isClosed(db)) ORANGE else GREEN, OpenStoreDialog(this, l)), lp())
        list.addView(entry(R.drawable.ic_send, "نشر الأصناف", "${SitePicks.count(db)} صنف متختار للنشر",
            on = PublishScreenAction(this, l)), lp())
        list.addView(entry(R.drawable.ic_cart, "طلبات الموقع", "الطلبات اللي جت من متجرك",
            on = OrdersScreenAction(this, l)), lp())
        list.addView(entry(R.drawable.ic_return, "طلبات الاسترجاع", "طلبات الاسترجاع من العملاء",
            on = ReturnsScreenAction(this, l)), lp())
        list.addView(entry(R.drawable.ic_tag, "سياسة الاسترجاع", "المدة والشروط اللي العميل بيشوفها",
            on = ReturnPolicyAction(this, l)), lp())
        list.addView(entry(R.drawable.ic_people, "روابط التواصل", "انستجرام، فيسبوك، واتساب، X",
            on = SocialDialogAction(this, l)), lp())
        list.addView(entry(R.drawable.ic_eye_off, "حذف المتجر", "يشيل المتجر من الموقع", RED,
            DeleteStoreDialog(this, l)), lp())

        list.addView(sectionHead("الأصناف على الموقع"))
        val search = field("بحث بالاسم أو الكود")
        list.addView(search, lp())
        val holder = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        list.addView(holder, lp())
        holder.addView(tv("بيحمّل…", 13f, LABEL2))
        // This holder is shared with the search watcher and the loader thread. It stays null until
        // the load finishes, and drawSiteProducts treats null as an empty list.
        val all = Ref.ObjectRef<List<StorefrontManager.Item>>()
        // One manager serves the list, the search redraws and every item action opened from this
        // screen.
        val manager = StorefrontManager(store, pub, cfg.localId, StoreRemover(store), IsoStamp)
        val plp = SiteProductsParams(this)
        search.addTextChangedListener(SiteProductsWatcher(all, holder, this, plp, search, l, manager, fbOverride))
        // The site list is fetched on a daemon thread so the UI thread is not blocked and the
        // thread does not keep the process alive.
        Thread {
            // Any failure becomes null and shows the connection card.
            val items = try { manager.list() } catch (e: Exception) { null }
            // Views are touched only back on the UI thread.
            runOnUiThread {
                if (items == null) {
                    holder.removeAllViews()
                    holder.addView(card(tv("مفيش اتصال، مش قادر أجيب أصناف الموقع.", 13f, ORANGE, true)), plp())
                    return@runOnUiThread
                }
                // The list is stored before the first draw, so later search edits filter the
                // loaded items.
                all.element = items
                drawSiteProducts(holder, all, plp, search, l, manager, fbOverride)
            }
        }.apply { isDaemon = true }.start()
    }
}

/** The live items matching the search; a tap opens the item's actions. */
fun MainActivity.drawSiteProducts(holder: LinearLayout, all: Ref.ObjectRef<List<StorefrontManager.Item>>,
                                  lp: () -> LinearLayout.LayoutParams, search: EditText, l: Licence,
                                  manager: StorefrontManager, fbOverride: FbStore?) {
    holder.removeAllViews()
    val q = search.text.toString().trim()
    // The search is a case-insensitive match on name or code; an empty query keeps every item.
    val items = (all.element ?: emptyList()).filter { q.isEmpty() || it.name.contains(q, true) || it.code.contains(q, true) }
    if (items.isEmpty()) {
        // An empty query means the site has no items yet, while a non-empty one means nothing
        // matched it.
        holder.addView(card(tv(if (q.isEmpty()) "لسه مفيش أصناف على الموقع. انشرها من «نشر الأصناف»."
            else "لا نتائج لـ «$q»", 13f, LABEL2)), lp())
        return
    }
    items.forEach { it ->
        val sub = "السعر ${fmt(it.price)}" +
            (it.discount?.let { d -> " · العرض ${fmt(d)}" } ?: "") +
            (if (it.qty <= 0) " · نفد" else " · الكمية ${it.qty}")
        // The colour is red for sold out even when an offer exists, then orange for an offer, else
        // blue.
        holder.addView(entry(R.drawable.ic_box, it.name, sub,
            if (it.qty <= 0) RED else if (it.discount != null) ORANGE else BLUE) {
            manageProductDialog(l, it, manager, fbOverride)
        }, lp())
    }
}

/** One live item's actions: price, offer, clear offer, sold out, photos, remove. */
fun MainActivity.manageProductDialog(l: Licence, item: StorefrontManager.Item, mgr: StorefrontManager,
                                     fbOverride: FbStore?) {
    AlertDialog.Builder(this).setTitle(item.name)
        .setItems(arrayOf("تغيير السعر", "عرض (سعر مخفّض)", "إلغاء العرض", "نفد من المخزن", "الصور", "شيل من الموقع")) { _, which ->
            when (which) {
                0 -> formDialog("سعر «${item.name}» على الموقع", listOf("السعر" to fmt(item.price)), "حفظ",
                    numeric = setOf(0), onSave = PriceInputHandler(mgr, item, this, l, fbOverride))
                1 -> offerDialog(l, item, mgr, fbOverride)
                // Clearing the offer, marking sold out and removing each run through
                // manageProductDialogRun, off the UI thread.
                2 -> manageProductDialogRun(l, fbOverride, "اتشال العرض عن «${item.name}»", ClearOfferAction(mgr, item))
                3 -> manageProductDialogRun(l, fbOverride, "«${item.name}» بقى نفد على الموقع", MarkSoldOutAction(mgr, item))
                4 -> siteProductScreen(l, item.code, fbOverride, "")
                5 -> manageProductDialogRun(l, fbOverride, "«${item.name}» اتشال من الموقع", DeleteProductAction(mgr, item))
            }
        }
        .setNegativeButton("إلغاء", null).show()
}

/** The offer input with a live preview against the site price (and an optional other price). */
private fun MainActivity.offerDialog(l: Licence, item: StorefrontManager.Item, mgr: StorefrontManager,
                                     fbOverride: FbStore?) {
    val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(8), dp(20), dp(8)) }
    val num = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
    // The field is pre-filled with the current offer when one is set.
    val offField = field("سعر العرض").apply { inputType = num; item.discount?.let { setText(fmt(it)) } }
    val theirs = field("سعر المنافس (اختياري)").apply { inputType = num }
    val preview = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(0, dp(8), 0, 0) }
    col.addView(offField, LinearLayout.LayoutParams(-1, -2))
    col.addView(theirs, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
    col.addView(preview, LinearLayout.LayoutParams(-1, -2))
    // Both fields get a watcher so the preview follows either one; the sayOffer call below draws
    // it once before any typing.
    offField.addTextChangedListener(OfferTextWatcher(preview, offField, theirs, item.price, this))
    theirs.addTextChangedListener(OfferTextWatcher(preview, offField, theirs, item.price, this))
    sayOffer(preview, offField, theirs, item.price)
    // The positive button gets a null listener here and is rebound after show, because getButton
    // is only usable then and the rebound listener keeps the dialog open when there is an error.
    val dlg = AlertDialog.Builder(this).setTitle("عرض على «${item.name}»").setView(col)
        .setPositiveButton("حط العرض", null).setNegativeButton("إلغاء", null).create()
    dlg.show()
    dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
        // Only the offer text goes to the handler; the competitor price is used in the preview
        // alone. An error text is shown as a toast and the dialog stays open.
        val e = OfferPriceHandler(item, mgr, this, l, fbOverride)(listOf(offField.text.toString().trim()))
        if (e != null) toast(e) else dlg.dismiss()
    }
}

/** The offer preview: the site price, the offer and its percent, and how it stands against
 *  [theirs] when that is filled in. */
fun MainActivity.sayOffer(preview: LinearLayout, field: EditText, theirs: EditText, siteNow: Double) {
    preview.removeAllViews()
    preview.addView(tv("السعر على الموقع دلوقتي: ${fmt(siteNow)}", 13f, LABEL2))
    // An empty or non-numeric offer leaves just the current-price line.
    val off = field.text.toString().trim().toDoubleOrNull() ?: return
    // The offer must be above 0 and below the site price: 0, or 200 against a site price of 200,
    // is rejected.
    if (off <= 0 || off >= siteNow) {
        preview.addView(tv("سعر العرض لازم يبقى أقل من ${fmt(siteNow)} ومش صفر", 13f, RED, true))
        return
    }
    // The percent is truncated: a site price of 300 with an offer of 200 gives 33.3, shown as 33%;
    // 200 and 150 give 25%.
    preview.addView(tv("العميل هيشوف ${fmt(off)} بدل ${fmt(siteNow)} · خصم ${((siteNow - off) * 100 / siteNow).toInt()}%", 13f, GREEN, true))
    // The comparison line appears only when the competitor field holds a number; an equal price
    // counts as green too.
    val other = theirs.text.toString().trim().toDoubleOrNull() ?: return
    preview.addView(tv(
        if (off < other) "أرخص من المنافس بـ ${fmt(other - off)}"
        else if (off > other) "أغلى من المنافس بـ ${fmt(off - other)}" else "نفس سعر المنافس",
        13f, if (off <= other) GREEN else ORANGE))
}

/** Runs one edit of a live item off the UI thread, then shows [msg] (or the error) and redraws
 *  the hub. */
fun MainActivity.manageProductDialogRun(l: Licence, fbOverride: FbStore?, msg: String, action: () -> String?) {
    Thread {
        // Firebase.Denied gets its own message, and every other exception becomes the
        // no-connection text; either way the action's own error, or msg on success, is toasted.
        val err = try { action() } catch (e: Firebase.Denied) { "السحابة رفضت التعديل. مفيش حاجة اتغيرت." }
            catch (e: Exception) { "مفيش اتصال، مفيش حاجة اتغيرت." }
        // The hub is redrawn even after a failure, so it reloads the live items.
        runOnUiThread { toast(err ?: msg); siteScreen(l, fbOverride) }
    }.apply { isDaemon = true }.start()
}

/** The publish page: the store profile that goes out, the picked count, pick and publish. */
fun MainActivity.sitePublishScreen(l: Licence, fbOverride: FbStore? = null) {
    shell("نشر على الموقع", "اختار الأصناف وانشرها على متجرك", l, { siteScreen(l, fbOverride) }) { list ->
        val lp = LayoutParamsProvider(this)
        val pub = sitePub()
        if (noStore(list, pub, lp, l)) return@shell
        // Null or blank profile values are dropped; when all are empty, a hint points to the shop
        // settings.
        list.addView(card(
            tv("بيانات المتجر", 15f, LABEL, true),
            tv(listOf(db.meta("shop.name"), db.meta("shop.branchAddress"), db.meta("shop.contact"))
                .filter { !it.isNullOrBlank() }.joinToString(" · ").ifBlank { "اكتب اسم المحل وعنوانه من إعدادات المحل" }, 13f, LABEL2)), lp())
        list.addView(entry(R.drawable.ic_box, "اختيار الأصناف", "${SitePicks.count(db)} صنف متختار · سعر الموقع والعرض") {
            sitePickScreen(l, fbOverride)
        }, lp())
        // Publishing from this page returns to the hub, because fromPick is false.
        list.addView(btnPrimary("انشر دلوقتي") { runPublish(l, pub, fbOverride, false) }, lp())
    }
}

/** Every product with a pick box; a tap sets its site price, its offer, its photos, its description or its sold-out mark. */
fun MainActivity.sitePickScreen(l: Licence, fbOverride: FbStore?) {
    shell("اختيار الأصناف", "علّم الأصناف اللي تتنشر وحدد سعرها على الموقع", l, { sitePublishScreen(l, fbOverride) }) { list ->
        val lp = LayoutParamsProvider(this)
        val pub = sitePub()
        // All products (up to 100,000) load once per draw, and each search redraw filters this
        // list without another query.
        val all = engine.products("", 100_000)
        val search = field("بحث بالاسم أو الكود")
        list.addView(search, lp())
        list.addView(btnPrimary("انشر المتختار", RunPublishAction(this, l, pub, fbOverride)), lp())
        val holder = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        list.addView(holder, lp())
        search.addTextChangedListener(SearchTextWatcher(holder, search, all, this, lp, pub, l, fbOverride))
        draw(holder, search, all, lp, pub, l, fbOverride)
    }
}

/** The pick rows matching the search (first 200). */
@Suppress("UNUSED_PARAMETER")
fun MainActivity.draw(holder: LinearLayout, search: EditText, all: List<Engine.Prod>, lp: () -> LinearLayout.LayoutParams,
                      pub: String, l: Licence, fbOverride: FbStore?) {
    holder.removeAllViews()
    val q = search.text.toString().trim()
    val shown = all.filter { q.isEmpty() || it.name.contains(q, true) || it.code.contains(q, true) }
    // An empty match shows one card and no rows.
    if (shown.isEmpty()) { holder.addView(card(tv("لا أصناف", 13f, LABEL2)), lp()); return }
    // Only the first 200 matches are drawn, so a narrower search is needed to reach the rest.
    shown.take(200).forEach { p ->
        val box = CheckBox(this).apply {
            isChecked = SitePicks.picked(db, p.code)
            // Ticking the box writes the pick at once, with no separate save.
            setOnCheckedChangeListener { _, on -> SitePicks.setPicked(db, p.code, on) }
        }
        val sold = SitePicks.sold(db, p.code)
        val sub = "سعر الموقع ${fmt(SitePicks.sitePrice(db, p.code, p.sale))}" +
            (SitePicks.discount(db, p.code)?.let { " · العرض ${fmt(it)}" } ?: "") + (if (sold) " · نفد" else "") +
            (if (p.type.isBlank()) " · من غير فئة، مش هيتنشر" else " · ${p.type}")
        val text = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(tv(p.name, 15f, LABEL, true)); addView(tv(sub, 12.5f, LABEL2))
        }
        // Tapping the row opens the edit menu; the checkbox handles its own taps.
        holder.addView(card(row(box, grow(text))).apply {
            pressable(this)
            setOnClickListener {
                AlertDialog.Builder(this@draw).setTitle(p.name)
                    .setItems(arrayOf("سعر الموقع", "سعر العرض", "الصور", "الوصف", if (sold) "رجع متوفر" else "نفد من المخزن")) { _, which ->
                        when (which) {
                            0 -> formDialog("سعر «${p.name}» على الموقع",
                                listOf("السعر" to fmt(SitePicks.sitePrice(db, p.code, p.sale))), "حفظ",
                                numeric = setOf(0), onSave = SitePriceInputHandler(this@draw, p, l, fbOverride))
                            1 -> formDialog("عرض «${p.name}»",
                                listOf("سعر العرض (فاضي = من غير عرض)" to (SitePicks.discount(db, p.code)?.let { fmt(it) } ?: "")),
                                "حفظ", numeric = setOf(0)) { v ->
                                SitePicks.setDiscount(db, p.code, v[0].trim().toDoubleOrNull())
                                draw(holder, search, all, lp, pub, l, fbOverride); null
                            }
                            2 -> siteProductScreen(l, p.code, fbOverride, "")
                            // The description is saved as typed, without trimming; no redraw
                            // follows because the row does not show it.
                            3 -> formDialog("وصف «${p.name}»", listOf("الوصف (فاضي = من غير وصف)" to SitePicks.desc(db, p.code)), "حفظ") { v ->
                                SitePicks.setDesc(db, p.code, v[0]); null
                            }
                            // The sold mark flips from the value read when the row was drawn, then
                            // the rows are redrawn.
                            4 -> { SitePicks.setSold(db, p.code, !sold); draw(holder, search, all, lp, pub, l, fbOverride) }
                        }
                    }.setNegativeButton("إلغاء", null).show()
            }
        }, lp())
    }
}

/** Publishes the store profile (what is missing) and the picked products ([onlyCode]: just that
 *  one), then reports and goes back to the pick screen ([fromPick]) or the hub. */
fun MainActivity.runPublish(l: Licence, pub: String, fbOverride: FbStore?, fromPick: Boolean, onlyCode: String? = null) {
    // With no store key, a toast shows and nothing starts, not even the busy view.
    if (pub.isBlank()) { toast(StorePull.NO_STORE); return }
    val store = fbOverride ?: fb
    showBusy("بينشر على الموقع…")
    Thread {
        val uid = cfg.localId
        val msg = try {
            val publisher = StorefrontPublisher(store, pub, uid, IsoStamp)
            // A blank or undecodable logo is sent as null.
            val logo = db.meta("shop.logoB64")?.takeIf { it.isNotBlank() }
                ?.let { runCatching { android.util.Base64.decode(it, android.util.Base64.DEFAULT) }.getOrNull() }
            publisher.ensureStore(db.meta("shop.name").orEmpty(), db.meta("shop.branchAddress").orEmpty(),
                db.meta("shop.contact").orEmpty(), logo)
            val images = ImageFetchHandler(this, uid, ImageBackup(ImageBackup.FbObjectStore(store), uid),
                lazy(KeyNodeLookup(fbOverride, this, uid)))
            // When onlyCode is null every product is passed on; otherwise only the product with
            // that code.
            val prods = engine.products("", 100_000).filter { onlyCode == null || it.code == onlyCode }
            val r = publisher.publishProducts(SitePicks.rows(db, prods, images))
            // Only non-zero counts add a line, so a clean run reports just the published count.
            buildString {
                append("اتنشر ${r.published} صنف")
                if (r.categoriesCreated > 0) append(" · ${r.categoriesCreated} فئة جديدة")
                if (r.noCategory.isNotEmpty()) append("\nمن غير فئة (ما اتنشرش): ${r.noCategory.size}")
                if (r.noCode > 0) append("\nمن غير كود: ${r.noCode}")
                if (r.withoutPicture > 0) append("\nصورة ما اتقبلتش: ${r.withoutPicture}")
                if (r.noPhoto > 0) append("\nمن غير صورة: ${r.noPhoto}")
                if (r.failed > 0) append("\nفشل: ${r.failed}")
                if (r.denied > 0) append("\nالسحابة رفضت: ${r.denied}")
                // When the claim is not LIVE, the claim-pending note is added after a blank line.
                if (db.claimState().phase != ClaimPhase.LIVE) append("\n\n" + StoreState.CLAIM_PENDING)
            }
        } catch (e: Firebase.Denied) { "السحابة رفضت النشر على المتجر ده." }
        catch (e: Exception) { "مفيش اتصال، النشر ما كملش. جرّب تاني." }
        runOnUiThread {
            // The target screen is redrawn first, so the result dialog opens on top of it.
            if (fromPick) sitePickScreen(l, fbOverride) else siteScreen(l, fbOverride)
            AlertDialog.Builder(this).setTitle("النشر على الموقع").setMessage(msg).setPositiveButton("تمام", null).show()
        }
    }.apply { isDaemon = true }.start()
}

