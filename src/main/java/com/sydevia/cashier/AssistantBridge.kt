/*
 * Connects the cashier screens to the assistant library: it decides who may see the assistant and
 * who may run each kind of write, renders assistant cards as views, and routes a card's action to
 * the cart, a form or a confirmed write. One AssistantEngine is cached on the activity and shared
 * by rendering, confirmation and the cart strip, which lets a card's executed state carry across
 * screens. A write runs in a fixed order: the confirm dialog, a re-check of permission and
 * executed state, runAssistantWrite through SeAssistantWriter, then engine.execute and an optional
 * undo offer. The assistant screen parses typed commands with CommandParser and logs commands it
 * did not understand to a capped local file.
 */
package com.sydevia.cashier

import android.app.AlertDialog
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import com.sydevia.assistant.AssistantCommand
import com.sydevia.assistant.AssistantEngine
import com.sydevia.assistant.Card
import com.sydevia.assistant.CommandParser
import com.sydevia.assistant.FallbackProvider
import com.sydevia.assistant.FormRegistry
import com.sydevia.assistant.Product
import com.sydevia.assistant.Say
import com.sydevia.assistant.Write
import com.sydevia.assistant.toCard
import java.io.File

/**
 * Pos-local assistant gates + card action dispatch.
 */

/** Assistant is owner-only or staff with reports.daily. */
internal fun assistantVisible(): Boolean {
    // With no logged-in user the assistant is hidden; owners always see it, and everyone else
    // needs the reports.daily permission.
    val u = Permissions.user ?: return false
    return u.role == Role.OWNER || Permissions.can("reports.daily")
}

/** Lazily creates the assistant engine and caches it on the activity. */
internal fun MainActivity.assistantEngine(): AssistantEngine {
    // The first call builds the engine and later calls reuse it, so isExecuted, execute and
    // reopenCard all act on the same engine state.
    assistantEng?.let { return it }
    // The last argument is whole days since the Unix epoch in UTC, from integer division by
    // 86,400,000 ms per day.
    return AssistantEngine(
        SeAssistantSource(engine),
        FallbackProvider(null),
        System.currentTimeMillis() / 86_400_000
    ).also { assistantEng = it }
}

/** Returns why the current user may not run [w], or null when allowed. */
internal fun assistantWriteBlocked(w: Write): String? {
    // Owners skip every per-write permission check. The when has no else, so adding a Write
    // subtype forces a new branch here. Supplier transactions are gated by inventory.edit, not by
    // a supplier permission. The four unwired kinds return a refusal even when the permission
    // exists.
    val u = Permissions.user ?: return "لازم تسجل دخول الأول"
    if (u.role == Role.OWNER) return null
    return when (w) {
        is Write.SaveProduct ->
            if (!Permissions.can("inventory.edit")) "تعديل الأصناف مش مسموح لحسابك" else null
        is Write.AdjustStock ->
            if (!Permissions.can("inventory.stock")) "تعديل الرصيد مش مسموح لحسابك" else null
        is Write.AddExpense ->
            if (!Permissions.can("reports.expenses")) "تسجيل المصاريف مش مسموح لحسابك" else null
        is Write.AddCustomerTransaction ->
            if (!Permissions.can("customers.settleDebt")) "حركة على حساب عميل مش مسموحة لحسابك" else null
        is Write.AddSupplierTransaction ->
            if (!Permissions.can("inventory.edit")) "حركة على حساب مورد مش مسموحة لحسابك" else null
        is Write.ReceiveStock, is Write.ReverseStockIntake, is Write.HoldInvoice, is Write.UnholdInvoice ->
            "الأمر ده لسه مش متوصل بالكاشير على الموبايل. مفيش حاجة اتسجلت."
    }
}

// ── Card rendering ──────────────────────────────────────────────────────────

internal fun MainActivity.assistantCard(l: Licence, c: Card, compact: Boolean = false): View {
    // Big cards use 18/14 sp text instead of 14/12.5, and only a severity of "action" colours the
    // title with ACCENT.
    val box = card(
        tv(c.title, if (c.big) 18f else 14f, if (c.severity == "action") ACCENT else LABEL, true),
        tv(c.body, if (c.big) 14f else 12.5f, LABEL2)
    )
    c.why?.takeIf { it.isNotBlank() }?.let {
        box.addView(tv(it, 12f, LABEL2).apply { setPadding(dp(2), dp(8), dp(2), 0) })
    }
    // The before/after pair is shown only when both sides are non-blank; a single side is dropped.
    if (!c.before.isNullOrBlank() && !c.after.isNullOrBlank()) {
        box.addView(tv("دلوقتي: ${c.before}", 12.5f, LABEL2).apply { setPadding(dp(2), dp(8), dp(2), 0) })
        box.addView(tv("هيبقى: ${c.after}", 12.5f, LABEL, true).apply { setPadding(dp(2), dp(4), dp(2), 0) })
    }
    c.detail.filter { it.isNotBlank() }.forEach {
        box.addView(tv(it, 12f, LABEL2).apply { setPadding(dp(2), dp(6), dp(2), 0) })
    }
    c.source?.takeIf { it.isNotBlank() }?.let {
        box.addView(tv("المصدر: $it", 11f, LABEL2).apply { setPadding(dp(2), dp(8), dp(2), 0) })
    }
    val action = c.action
    // A failing lookup counts as not executed and shows the button again. The tap path re-checks
    // isExecuted in confirmAssistantWrite before anything is written.
    val executed = runCatching { assistantEngine().isExecuted(c) }.getOrDefault(false)
    // An executed card shows a done marker in place of its button, so tapping it cannot start the
    // same write twice.
    if (executed) {
        box.addView(tv("اتنفذ ✓", 13f, GREEN, true).apply { setPadding(dp(2), dp(10), dp(2), dp(2)) })
    } else c.actionLabel?.let { label ->
        if (action == null) return@let  // informational card — no button
        box.addView(tv(label, 13f, ACCENT, true).apply {
            setPadding(dp(2), dp(10), dp(2), dp(2))
            setOnClickListener { runAssistantAction(l, c) }
        })
    }
    return box
}

// ── Action dispatch ─────────────────────────────────────────────────────────

internal fun MainActivity.runAssistantAction(l: Licence, c: Card) {
    // Cards without an action do nothing on tap.
    val action = c.action ?: return
    val unmapped = "الشاشة دي مش متاحة لحسابك أو مش بتتفتح من المساعد."
    // For OpenForm and PrefillForm, a false from openAssistantForm shows FormRegistry's refusal
    // text for "android", or the generic unmapped message when the registry has none. ApplyOffer
    // runs nothing here.
    when (action) {
        is Card.Action.AddToCart -> {
            // A product code that is missing from the shop stops with a toast before anything
            // reaches the cart.
            val p = engine.product(action.code)
            if (p == null) { Toast.makeText(this, "الصنف مش موجود في المحل", Toast.LENGTH_SHORT).show(); return }
            // Stock is rounded to a whole number for the library Product, e.g. 2.5 becomes 3 and
            // 2.4 becomes 2.
            val engineProd = Product(
                p.code, p.name, p.type, p.sale,
                Math.round(p.qty).toInt(), p.wholesale
            )
            // The out-of-stock message is only a warning; the item is still added.
            Say.outOfStock(engineProd, action.qty)?.let { Toast.makeText(this, it, Toast.LENGTH_LONG).show() }
            addToCart(p, action.qty)
            showHome(l)
        }
        is Card.Action.ConfirmWrite -> confirmAssistantWrite(l, c)
        is Card.Action.OpenForm ->
            if (!openAssistantForm(l, action.formId)) Toast.makeText(this, FormRegistry.refusal(action.formId, "android") ?: unmapped, Toast.LENGTH_LONG).show()
        is Card.Action.PrefillForm ->
            if (!openAssistantForm(l, action.formId, action.values)) Toast.makeText(this, FormRegistry.refusal(action.formId, "android") ?: unmapped, Toast.LENGTH_LONG).show()
        is Card.Action.ApplyOffer -> Toast.makeText(this, "العرض بيتنفذ من كارت التأكيد", Toast.LENGTH_SHORT).show()
    }
}

/** Add [qty] units of [p] to the live cart (merges with existing line). */
internal fun MainActivity.addToCart(p: Engine.Prod, qty: Int) {
    // Lines are matched by product code, so adding a code already in the cart raises that line's
    // qty instead of adding a second line.
    val existing = cart.find { it.code == p.code }
    if (existing != null) { existing.qty += qty }
    else cart.add(CartLine(p.code, p.name, qty, p.sale, p.wholesale, 0.0, p.maxDiscount))
}

// ── Write confirmation ──────────────────────────────────────────────────────

internal fun MainActivity.confirmAssistantWrite(l: Licence, card: Card) {
    // Only ConfirmWrite cards reach the dialog; any other action returns silently.
    val cw = card.action as? Card.Action.ConfirmWrite ?: return
    // The before/after preview is prefixed only when both values are non-blank, the same rule
    // assistantCard uses.
    val change = if (!card.before.isNullOrBlank() && !card.after.isNullOrBlank())
        "دلوقتي: ${card.before}\nهيبقى: ${card.after}\n\n" else ""
    AlertDialog.Builder(this)
        .setTitle("تأكيد")
        .setMessage("$change${describeWrite(cw.write)}\n\nمش هيتحفظ غير لما تدوس تنفيذ.")
        .setPositiveButton("تنفيذ") { _, _ ->
            // Fail-closed: check permission + already-executed at time of tap.
            assistantWriteBlocked(cw.write)?.let { reason ->
                Toast.makeText(this, reason, Toast.LENGTH_LONG).show(); return@setPositiveButton
            }
            if (assistantEngine().isExecuted(card)) {
                Toast.makeText(this, "الكارت ده اتنفذ قبل كده", Toast.LENGTH_SHORT).show(); return@setPositiveButton
            }
            // A non-null result is an error message; the card is then passed to reopenCard before
            // the failure toast, and engine.execute is not called.
            val execResult = runAssistantWrite(cw.write)
            if (execResult != null) {
                assistantEngine().reopenCard(card)
                Toast.makeText(this, "ما اتنفذش: $execResult", Toast.LENGTH_LONG).show(); showHome(l); return@setPositiveButton
            }
            // If execute returns null, the original ConfirmWrite is used, so the undo offer then
            // depends on cw.undo.
            val confirmWrite = assistantEngine().execute(card) ?: cw
            Toast.makeText(this, "تم التنفيذ وبيتزامن مع الكمبيوتر", Toast.LENGTH_SHORT).show()
            // The undo dialog opens only when the executed write carries an undo, and showHome on
            // the last line still runs right after it is shown.
            if (confirmWrite.undo != null) {
                AlertDialog.Builder(this)
                    .setTitle("تم التنفيذ")
                    .setMessage("${describeWrite(confirmWrite.write)}\n\nتحب ترجع زي ما كان؟")
                    .setPositiveButton("تراجع") { _, _ ->
                        val undoWrites = assistantEngine().undoExecuted(card)
                        // undoExecuted returns null when the engine has no undo for this card, and
                        // nothing is written in that case.
                        if (undoWrites == null) {
                            Toast.makeText(this, "مفيش تراجع متاح للكارت ده", Toast.LENGTH_SHORT).show()
                        } else {
                            // Apply the undo through the same path as normal writes.
                            val undoErr = runAssistantWrite(undoWrites)
                            Toast.makeText(this, if (undoErr == null) "تم الرجوع للحالة السابقة" else "ما اتنفذش: $undoErr", Toast.LENGTH_LONG).show()
                            showHome(l)
                        }
                    }
                    .setNegativeButton("خلاص", null)
                    .show()
            }
            showHome(l)
        }
        .setNegativeButton("إلغاء", null)
        .show()
}

/** Human-readable one-line description of a Write for confirmation dialogs. */
internal fun MainActivity.describeWrite(w: Write): String = when (w) {
    is Write.SaveProduct ->
        "حفظ الصنف «${w.product.name}» بسعر بيع ${fmt(w.product.salePrice)}"
    is Write.AdjustStock ->
        "تعديل رصيد الصنف ${w.code} بمقدار ${w.delta}"
    is Write.AddExpense ->
        "تسجيل مصروف ${fmt(w.amount)} - ${w.description}"
    is Write.AddCustomerTransaction ->
        "حركة على حساب العميل ${w.customerName}: ${fmt(w.amount)}"
    is Write.AddSupplierTransaction ->
        "حركة على حساب المورد ${w.supplierName}: ${fmt(w.amount)}"
    is Write.ReceiveStock, is Write.ReverseStockIntake, is Write.HoldInvoice, is Write.UnholdInvoice ->
        "الأمر ده لسه مش متوصل بالكاشير على الموبايل. مفيش حاجة اتسجلت."
}

/** Run one Write via SeAssistantWriter; returns an error message or null. */
internal fun MainActivity.runAssistantWrite(w: Write): String? {
    // Every write is permission-checked again here, including undo writes from confirmAssistantWrite. Passing the
    // confirm dialog alone is not enough.
    assistantWriteBlocked(w)?.let { return it }
    // A new writer is built for every write, on the same shared engine.
    val writer = SeAssistantWriter(engine)
    // The when has no else, so every Write subtype must be mapped. adjustStock and addExpense give
    // no error text here, so these branches yield null, while the other wired writes pass the
    // writer's own result through.
    return when (w) {
        is Write.SaveProduct -> writer.saveProduct(w.product)
        is Write.AdjustStock -> { writer.adjustStock(w.code, w.delta); null }
        is Write.AddExpense -> { writer.addExpense(w.amount, w.description); null }
        is Write.AddCustomerTransaction -> writer.addCustomerTransaction(w.customerName, w.amount, w.note)
        is Write.AddSupplierTransaction -> writer.addSupplierTransaction(w.supplierName, w.amount, w.note)
        is Write.ReceiveStock, is Write.ReverseStockIntake,
        is Write.HoldInvoice, is Write.UnholdInvoice ->
            "الأمر ده لسه مش متوصل بالكاشير على الموبايل. مفيش حاجة اتسجلت."
    }
}

// ── PrefillForm launcher ────────────────────────────────────────────────────

/** Returns true if the form was opened. */
internal fun MainActivity.openAssistantForm(l: Licence, formId: String, values: Map<String, Any?> = emptyMap()): Boolean {
    // Prefill values become strings: a Number uses toString, a Boolean becomes "1" or "0", and a
    // null, missing or other value becomes "".
    fun text(key: String): String = when (val value = values[key]) {
        is String -> value
        is Number -> value.toString()
        is Boolean -> if (value) "1" else "0"
        else -> ""
    }
    return when (formId) {
        "products", "product.edit" -> {
            val code = text("code")
            val p = if (code.isBlank()) null else engine.product(code)
            // A found product is opened for editing with an empty code argument; when nothing
            // matches, the typed code is passed through instead.
            productDialog(l, p, if (p != null) "" else code)
            true
        }
        "printer" -> { showPrinterSettings(l); true }
        "suppliers", "supplier.edit" -> { showSuppliers(l); true }
        "sale" -> {
            // A false return makes runAssistantAction show the refusal toast instead of opening
            // anything.
            if (featureLocked("sell")) return false
            // "lines" is "<qty>×<code>" (CommandParser); the line goes into the cart.
            text("lines").split('×').takeIf { it.size == 2 }?.let { (q, c) ->
                engine.product(c.trim())?.let { addToCart(it, q.trim().toIntOrNull() ?: 1) }
            }
            tab = 0
            showHome(l)
            true
        }
        "shop" -> { showShopSettings(l); true }
        "shift" -> { showShiftSettings(l); true }
        "stock" -> {
            showStockAdjust(l, text("code"), text("delta"), text("note"))
            true
        }
        "reports" -> { showReports(l); true }
        "invoices" -> { if (featureLocked("invoices")) return false; tab = 4; showHome(l); true }
        "returns" -> {
            // Returns need the return permission as well as an unlocked feature.
            if (!Permissions.canReturn() || featureLocked("returns")) return false
            tab = 3
            showHome(l)
            true
        }
        "categories" -> { showCategoriesForm(l); true }
        "settings" -> {
            if (featureLocked("settings")) return false
            showSettings(l)
            true
        }
        "customer.edit" -> {
            // A blank name opens the customer tab; otherwise the name is looked up.
            if (text("name").isBlank()) {
                tab = 5
                showHome(l)
            } else {
                showCustomerByName(l, text("name"))
            }
            true
        }
        else -> false
    }
}

internal fun MainActivity.showCustomerByName(l: Licence, name: String) {
    // Only the first match from engine.customers(name) is opened; no match gives a toast.
    val cust = engine.customers(name).firstOrNull()
    if (cust == null) {
        Toast.makeText(this, "مفيش عميل بالاسم ده", Toast.LENGTH_SHORT).show()
        return
    }
    showCustomer(l, cust.id)
}

// ── Stock adjust form ───────────────────────────────────────────────────────

internal fun MainActivity.showStockAdjust(l: Licence, code: String = "", delta: String = "", note: String = "") {
    // The lambda returns an error message to show for rejected input, and null after a successful
    // save.
    formDialog("تعديل رصيد", listOf("كود الصنف" to code, "الكمية (+ زيادة، - نقص)" to delta, "ملاحظة (اختياري)" to note),
        "حفظ", null, setOf(1),
        bigFields = setOf(0)
    ) { v ->
        val code = v[0].trim()
        // A leading plus sign is stripped, so "+5" gives 5, "-3" gives -3, and non-numeric text
        // gives null.
        val delta = v[1].trim().replace("+", "").toIntOrNull()
        val needsProduct = code.isEmpty() || engine.product(code) == null
        // Login and permission are checked again at save time, because the form can be opened from
        // a PrefillForm card.
        val u = Permissions.user
        val mayAdjust = u != null && (u.role == Role.OWNER || Permissions.can("inventory.stock"))
        // Checks run in order: login, permission, empty code, unknown code, then a missing or zero
        // quantity, so the first failure is the one shown.
        when {
            u == null -> "لازم تسجل دخول الأول"
            !mayAdjust -> "تعديل الرصيد مش مسموح لحسابك"
            code.isEmpty() -> "اكتب كود الصنف"
            needsProduct         -> "مفيش صنف بالكود ده"
            delta == null || delta == 0 -> "اكتب كمية زيادة أو نقص"
            else -> {
                // A blank note is replaced with a fixed default note before the quantity is sent
                // to engine.receiveStock.
                engine.receiveStock(code, delta, v[2].trim().ifBlank { "تعديل يدوي" })
                Toast.makeText(this, "تم تعديل الرصيد وبيتزامن مع الكمبيوتر", Toast.LENGTH_SHORT).show()
                showHome(l)
                null
            }
        }
    }
}

// ── Proactive strip (cart screen) ───────────────────────────────────────────

/** Returns a 1-2 card strip for the cart screen, or null when hidden or empty. */
internal fun MainActivity.assistantStrip(l: Licence, lines: List<CartLine>): View? {
    if (!assistantVisible()) return null
    if (lines.isEmpty()) return null
    // Cart quantities are rounded to whole units for the library, and any engine failure hides the
    // strip instead of breaking the cart screen.
    val cards = runCatching {
        assistantEngine().onCartChanged(
            lines.map { com.sydevia.assistant.CartLine(it.code, Math.round(it.qty).toInt()) })
    }.getOrDefault(emptyList())
    if (cards.isEmpty()) return null
    val wrap = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    // At most two cards are shown, even when the engine returns more.
    cards.take(2).forEach {
        wrap.addView(assistantCard(l, it),
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                .apply { bottomMargin = dp(8) })
    }
    return wrap
}

// ── Screen ──────────────────────────────────────────────────────────────────

internal fun MainActivity.recordUnanswered(sentence: String, productNamed: Boolean) {
    // Swallow all errors — this path must never crash the screen.
    runCatching {
        val f = File(filesDir, "assistant-unanswered.txt")
        // Once the log passes 512 KiB (524,288 bytes) it is deleted, and the append below starts a
        // fresh file. A missing file has length 0 and is just created.
        if (f.length() > 512 * 1024) f.delete()
        // Each entry is one tab-separated line: epoch milliseconds, "product" or "-", then the
        // sentence with newlines flattened and cut to 300 characters.
        f.appendText("${System.currentTimeMillis()}\t${if (productNamed) "product" else "-"}\t${sentence.replace('\n', ' ').take(300)}\n")
    }
}

internal fun MainActivity.showAssistant(l: Licence, cmd: String? = null) {
    // Uses the same gate as the strip, so a user without access gets a toast and no screen.
    if (!assistantVisible()) { Toast.makeText(this, "مساعد البيع متاح للمالك أو من له صفحة التقارير", Toast.LENGTH_LONG).show(); return }
    shell("مساعد البيع", "اسأل أو اطلب بالعربي", l, { showHome(l) }) { list ->
        // Advisor screen entry
        list.addView(gbtn("مستشار الطلبات والمخزون", GREEN) {
            // The callback brings the user back to this screen when the advisor closes.
            showAdvisor(l) { showAssistant(l) }
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            .apply { bottomMargin = dp(8) })

        // Command input bar
        val (bar, input) = searchBar(
            "اكتب أمرك… مثال: زود رصيد شاي بـ 5", cmd ?: "") { }
        list.addView(bar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            .apply { bottomMargin = dp(8) })
        list.addView(gbtn("نفّذ الأمر", ACCENT) {
            val command = input.text.toString().trim()
            // Submitting rebuilds the whole screen with the command; empty input is ignored.
            if (command.isNotEmpty()) showAssistant(l, command)
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            .apply { bottomMargin = dp(10) })

        // Parse the submitted command
        if (!cmd.isNullOrBlank()) {
            val engCmd = runCatching {
                // A parser error becomes null and is shown as the not-understood card below.
                CommandParser(SeAssistantSource(engine), "android").parse(cmd)
            }.getOrNull()
            // Record commands the parser didn't understand.
            if (engCmd is AssistantCommand.Answer && engCmd.unknown) {
                // Checks whether the sentence contains the name of any of the first 3000 products
                // from an empty-query lookup, so the log shows whether the command mentioned a
                // product.
                val productNamed = engine.products("", 3000).any { cmd.contains(it.name) }
                recordUnanswered(cmd, productNamed)
            }
            // A failing card conversion is treated the same as an unparsed command.
            val card = engCmd?.let { runCatching { it.toCard() }.getOrNull() }
            if (card != null) {
                // reopenCard runs before rendering, so the isExecuted lookup in assistantCard
                // comes after it.
                assistantEngine().reopenCard(card)
                list.addView(assistantCard(l, card),
                    LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                        .apply { bottomMargin = dp(10) })
            } else {
                list.addView(this.card(tv("مش فاهم الأمر ده", 14f, LABEL, true),
                    tv("جرّب: «زود رصيد شاي بـ 5» أو «مبيعات النهارده» أو «اعمل عرض على قهوة».", 12.5f, LABEL2)
                ))
            }
        }

        // Proactive cards for the current cart
        val proactive = if (cart.isEmpty()) emptyList()
            else assistantEngine().onCartChanged(cart.map {
                com.sydevia.assistant.CartLine(it.code, Math.round(it.qty).toInt())
            })
        proactive.forEach {
            list.addView(assistantCard(l, it),
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    .apply { bottomMargin = dp(10) })
        }

        // A failing background run counts as no suggestions.
        val background = runCatching { assistantEngine().backgroundRun() }.getOrDefault(emptyList())
        // The placeholder appears only when both the proactive and background lists are empty.
        if (background.isEmpty() && proactive.isEmpty()) {
            list.addView(card(tv("مفيش اقتراحات دلوقتي", 14f, LABEL, true),
                tv("أول ما يبقى عندك أصناف مش بتتباع أو نواقص، هتظهر هنا كعروض ومسودات.", 12.5f, LABEL2)
            ))
        }
        background.forEach {
            list.addView(assistantCard(l, it),
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    .apply { bottomMargin = dp(10) })
        }

        // This explanation card is added last, on every visit.
        list.addView(card(tv("إزاي بيشتغل", 14f, LABEL, true),
            tv("المساعد بيقرأ من بيانات محلك على التليفون بس، ومش بيكتب أي حاجة من نفسه: كل تعديل بيظهر كارت تأكيد ومش بيتحفظ غير لما تدوس تنفيذ، وبيمشي على نفس طريق الحفظ بتاع الكاشير فالكمبيوتر بيستلمه زي أي تعديل يدوي.", 12.5f, LABEL2)
        ))
    }
}
