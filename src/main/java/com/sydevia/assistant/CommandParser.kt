/*
 * Turns one line of Arabic text into an AssistantCommand: a plain answer, a card from
 * AssistantEngine, a form to open or prefill, or a pending write that carries its undo. parse
 * trims and normalizes the text once, then tries a fixed sequence of regex handlers; the first one
 * that returns ends the call. Intake, hold and return go through helper methods that return null
 * when their leading verb is absent. Every product phrase goes through findProducts, and a single
 * hit passes through resolved, which stores lastProduct for follow-ups such as "increase it by 5"
 * or "its price"; lastKind marks branch-comparison mode. The engine is cached per day from
 * dayProvider, and nowProvider supplies the seconds for branch cards.
 */
package com.sydevia.assistant

import java.time.LocalDate

/**
 * Arabic text -> AssistantCommand.
 *
 * Each pattern is tried top to bottom with its own `find`; the first one that
 * handles the text wins. A name that matches several products or customers is
 * answered with a short list to choose from.
 */
class CommandParser(
    private val ds: AssistantDataSource,
    private val app: String,    // used for form lookups and refusals
) {

    /** Created on first use, and again when the day from [dayProvider] has changed. */
    private var engine: AssistantEngine? = null
    /**
     * Each access reads dayProvider. The cached engine is reused only while its todayEpochDay
     * equals the current day; otherwise a new one is built and stored. Day-relative cards such as
     * salesTotal and the dead-stock tier therefore always use the current day, even across
     * midnight.
     */
    private val eng: AssistantEngine
        get() = engine?.takeIf { it.todayEpochDay == currentDay() }
            ?: AssistantEngine(ds, FallbackProvider(null), currentDay()).also { engine = it }
    /**
     * Replaceable. Because the engine cache compares against this value, assigning a provider that
     * returns another day makes the next eng access build a fresh engine.
     */
    var dayProvider: () -> Long = { LocalDate.now().toEpochDay() }
    /**
     * Seconds since the epoch, from integer division of milliseconds. Only the branch compare,
     * what-if and explain cards receive it.
     */
    var nowProvider: () -> Long = { System.currentTimeMillis() / 1000 }

    private fun currentDay(): Long = dayProvider()

    /**
     * The product from the last single-match lookup. Only resolved sets it, and no path clears it.
     * Intake and hold call resolved once per item, so after a multi-item command it holds the last
     * item.
     */
    private var lastProduct: Product? = null
    /**
     * resolved resets it to null, so any product lookup other than a branch card ends branch
     * follow-up mode.
     */
    private var lastKind: String? = null        // "branch" after a branch comparison,
                                                // so follow-ups can refer to it

    private fun resolved(p: Product): Product {
        // Records the product and clears branch mode in one step. Callers that stay in branch mode
        // must assign lastKind after calling this; in the reverse order the flag would be wiped.
        lastProduct = p; lastKind = null; return p
    }

    /**
     * Removes a leading definite article only when at least one letter would remain, so a bare
     * two-letter article comes back unchanged. Only the start of the whole string is touched, so
     * later words keep their article.
     */
    private fun stripAl(x: String): String {
        var s = x
        if (s.startsWith("ال") && s.length > 2) s = s.substring(2)
        return s
    }

    /** Product resolution: exact code, exact normalized name, then prefix, then
     * contains, then all query words; up to 4 candidates for the looser steps. */
    private fun findProducts(nameRaw: String): List<Product> {
        // The query and each catalogue name get the same normalize-then-strip treatment, so they
        // compare like with like. An empty query returns nothing; without this check the contains
        // step would match every product, because an empty string is contained in any name.
        val n = stripAl(normalizeAr(nameRaw))
        if (n.isEmpty()) return emptyList()
        val prods = ds.products()
        // A code match wins outright and returns exactly one product, before any name step runs.
        prods.firstOrNull { it.code == n }?.let { return listOf(it) }
        val named = prods.map { it to stripAl(normalizeAr(it.name)) }
        // Exact name matches are all returned, with no cap. A catalogue with duplicate names
        // therefore reaches clarifyProducts with the full list.
        named.filter { it.second == n }.map { it.first }
            .let { if (it.isNotEmpty()) return it }
        // Prefix matches are capped at 4, as are the two looser steps below. Only the exact-name
        // step can hand clarifyProducts more than 4 candidates.
        named.filter { it.second.startsWith(n) }.map { it.first }
            .let { if (it.isNotEmpty()) return it.take(4) }
        // The check runs both ways: the query inside a name, or a name inside the query. A spoken
        // phrase with extra words around a short catalogue name still finds it.
        named.filter { it.second.contains(n) || n.contains(it.second) }
            .map { it.first }.let { if (it.isNotEmpty()) return it.take(4) }
        // Every query word longer than one letter must appear in the same name.
        val words = n.split(" ").filter { it.length > 1 }
        if (words.isNotEmpty())
            named.filter { nm -> words.all { nm.second.contains(it) } }
                .map { it.first }.let { if (it.isNotEmpty()) return it.take(4) }
        // Nothing matched at any step. Callers treat an empty list as "not in the catalogue".
        return emptyList()
    }

    /** A catalogue phrase matched several products - ask which one. */
    private fun clarifyProducts(cands: List<Product>): AssistantCommand.Answer {
        // Say may supply its own wording for the list; a null result falls back to the built-in
        // text below.
        Say.severalMatches(cands)?.let { return AssistantCommand.Answer(it) }
        // At most 5 names are listed, and the remainder is counted in the tail. Example: 7
        // exact-name matches show 5 names and say there are 2 more. With the capped steps the
        // count never exceeds 4, so the plain tail is used.
        val shown = cands.take(5)
        val extra = cands.size - shown.size
        val tail = if (extra > 0) " و$extra كمان - قول الباركود."
                   else " - قول الباركود."
        val list = shown.joinToString(" / ") { "«${it.name}»" }
        return AssistantCommand.Answer(
            "${cands.size} أصناف بالاسم ده، تقصد أنهي واحد؟ $list$tail")
    }

    /**
     * True only when the whole normalized name is one of the bare pronoun words. Callers then use
     * lastProduct instead of searching the catalogue.
     */
    private fun pronounOnly(name: String): Boolean =
        normalizeAr(name) in setOf("ده", "دي", "دا", "هو")

    /** A branch word plus a price or compare word. */
    private val BRANCH_TOKENS = setOf("فرع", "الفرع", "فروع", "الفروع",
                                      "بالفروع", "للفروع")
    /**
     * A branch word must appear as a whole space-separated token. The price or compare word is
     * matched as a substring anywhere in sn, so it can also sit inside a longer word.
     */
    private fun branchQuestion(sn: String): Boolean {
        val toks = sn.split(" ")
        return toks.any { it in BRANCH_TOKENS } &&
            Regex("سعر|بكام|كام|ارخص|فين|مين|قارن|مقارنه").containsMatchIn(sn)
    }
    /**
     * Removes everything that is not the product name, in order: the branch phrase (with an
     * optional preposition, article and "other" qualifier), filler words, one leading question
     * word with its space, and any remaining price or question words. Spaces are then collapsed
     * and edge punctuation is trimmed. An empty result means no product was named.
     */
    private fun branchProductName(sn: String): String {
        var s = sn
        // The lookahead keeps the following space or question mark, so the next pattern can still
        // find word boundaries.
        s = Regex("(?:^|\\s)(?:(?:في|ف|ب|بين|عند)\\s+)?(?:ال|بال|لل)?(?:فرع|فروع)(?:\\s+(?:التانيين|التانيه|التاني|الاخري|الاخر))?(?=\\s|$|[؟?])").replace(s, " ")
        s = Regex("(?:^|\\s)(?:عندنا|عندهم|هناك|التانيين|التانيه|التاني|ولا)(?=\\s|$|[؟?])").replace(s, " ").trim()
        // This step runs before the general removal on the next line because it also eats the
        // space after the leading word, leaving the name at the very start.
        s = Regex("^(?:بكام|كم سعر|سعر|قارن|فين|مين|كام)\\s+")
            .replace(s, "")
        s = Regex("(?:^|\\s)(?:بكام|كام|سعره|سعرها|سعر|ارخص|اغلي|قارن|مقارنه|فين|مين|ايه)(?=\\s|$|[؟?])").replace(s, "")
        // Collapsing and trimming come last, because each removal above can leave doubled or edge
        // spaces.
        return Regex("\\s+").replace(s, " ").trim().trim(*charArrayOf('؟', '?', '.', '!', '،', ',')).trim()
    }

    // =====================================================================
    // parse(rawText)
    // =====================================================================

    /** The entry point: Arabic text -> command. */
    fun parse(raw: String): AssistantCommand {
        // Most handlers match sn, the normalized text. The form openers, the running-out report
        // and add-product match this trimmed text instead, and displayCustomer receives it too, so
        // the user's own spelling survives.
        val trimmed = raw.trim()
        if (trimmed.isEmpty())
            // An empty or all-whitespace input gets a usage hint and never reaches any handler.
            return AssistantCommand.Answer(
                "قولّي عايز تعمل إيه: اسأل عن سعر، افتح شاشة، زوّد رصيد، " +
                "اعمل عرض…")

        val sn = normalizeAr(trimmed)

        // ---- Expense ---------------------------------------------------
        Regex("^(?:(?:سجل|سجلي|ضيف|اضف|اكتب)\\s+(?:مصروف|مصاريف|مصروفات)|مصروف(?=\\s+[0-9]))\\s*(?:ب\\s*)?([0-9][0-9.]*)?\\s*(?:(?:جنيه|ج)(?=\\s|$))?\\s*(.*)$").find(sn)?.let { m ->
            m.groupValues[1].toDoubleOrNull()?.let { amount ->
                val reason = m.groupValues[2].trim()
                    .takeUnless { it.isBlank() } ?: "من غير بيان"
                // The form is searched in order: treasury expense, then expenses, then stock. The
                // !! at the call requires at least one of them to be registered for this app.
                val form = FormRegistry.find("treasury.expense", app)
                    ?: FormRegistry.find("expenses", app)
                    ?: FormRegistry.find("stock", app)
                // The undo write is the same expense with the amount negated. A missing reason
                // becomes a fixed placeholder.
                return AssistantCommand.PendingWrite(
                    form!!,
                    Write.AddExpense(amount, reason),
                    "هسجّل مصروف ${money(amount)} ج - $reason",
                    "التراجع بيكون بحركة عكسية من الخزنة",
                    Write.AddExpense(-amount, reason))
            }
            return AssistantCommand.Answer("مبلغ المصروف مش واضح.")
        }

        // ---- Supplier payment -----------------------------------------
        Regex("^(?:سددت|سدد|دفعت|ادفع|سداد)\\s+(?:لل|ل|ال)?مورد\\s+(.+?)\\s+(?:ب\\s*)?([0-9][0-9.]*|\\S+)(?:\\s+(?:جنيه|ج))?\\s*$").find(sn)?.let { m ->
            val rawSup = m.groupValues[1].trim()
            // The amount group also accepts any non-space word. A supplier payment with a
            // non-numeric amount therefore still enters this block and gets the message below,
            // instead of falling through to later handlers. The supplier name goes out as spoken,
            // with no lookup against suppliers here.
            m.groupValues[2].toDoubleOrNull()?.let { amount ->
                return AssistantCommand.PendingWrite(
                    FormRegistry.find("supplier.transaction", app)!!,
                    Write.AddSupplierTransaction(
                        rawSup, amount, "سداد عبر المساعد"),
                    "هسجّل سداد ${money(amount)} ج " +
                        "للمورد «$rawSup»",
                    "التراجع بحركة عكسية على حساب المورد")
            }
            // No undo write is attached to supplier payments; only the undo text is given.
            return AssistantCommand.Answer("المبلغ مش واضح.")
        }

        // ---- Customer payment ------------------------------------------
        Regex("^(?:(?:ال)?عميل\\s+|الزبون\\s+)?(.+?)\\s+(?:دفع|دفعت|سدد|سددت|دفعلي|دفعلنا)\\s+(?:ب\\s*)?([0-9][0-9.]*)(?:\\s+.*)?$").find(sn)?.let { m ->
            val raw = m.groupValues[1].trim()
            // The amount group is digits and dots only. A value such as 1.2.3 matches the pattern
            // but fails to parse, which ends parse with this answer.
            val amount = m.groupValues[2].toDoubleOrNull()
                ?: return AssistantCommand.Answer("المبلغ مش واضح.")
            // A blank name, or one that starts with the supplier word, skips the whole block
            // without returning, so later handlers still see the text.
            if (!raw.isBlank() && !raw.startsWith("المورد")) {
                // The spoken name is normalized and stripped the same way as the customer names,
                // so the comparison is like with like.
                val rawN = stripAl(normalizeAr(raw))
                // Exact name after normalization first; only on a miss, a
                // contains match either way.
                val customers = if (ds.hasCustomers) ds.customers()
                                else emptyList()
                // Exact matches are tried first. Only when there are none does the looser contains
                // match run, so a full name never collides with longer names that contain it.
                val exact = customers
                    .filter { stripAl(normalizeAr(it.name)) == rawN }
                // ifEmpty keeps the exact list whenever it has at least one entry.
                val matches =
                    exact.ifEmpty {
                        // The contains check runs both ways, as in findProducts.
                        customers.filter {
                            val cn = stripAl(normalizeAr(it.name))
                            cn.contains(rawN) || rawN.contains(
                                stripAl(normalizeAr(it.name)))
                        }
                    }
                // Two or more candidates are refused, and at most 3 names are listed.
                if (matches.size > 1)
                    return AssistantCommand.Answer(
                        Say.customerSeveral(matches.take(3).map { it.name })
                            ?: ("في أكتر من عميل بالاسم ده: " +
                            matches.take(3).joinToString("، ") { "«${it.name}»" } +
                            " - قول الاسم كامل."))
                // When customer data is missing, the list is empty and no refusal happens. The
                // payment then goes ahead under the spoken name with no balance check.
                if (matches.isEmpty() && ds.hasCustomers)
                    return AssistantCommand.Answer(Say.customerNotFound()
                        ?: ("مفيش عميل اسمه «$raw» عندك - سجّله من شاشة " +
                        "العملاء الأول."))
                // Here match is null only when there is no customer data.
                val match = matches.firstOrNull()
                // The display name is the stored name when a customer matched, otherwise the
                // spoken text.
                val dispName = match?.name ?: raw
                // A spoken 0 parses to 0.0 and is refused here. The regex cannot capture a
                // negative sign.
                if (amount <= 0)
                    return AssistantCommand.Answer(
                        "مبلغ السداد لازم يكون أكبر من صفر. مفيش حاجة اتغيرت.")
                // Paying more than the balance is refused.
                if (match != null && amount > match.balance + 0.005)
                    // Nothing is written when the amount is too large; the answer explains it and
                    // points to the customer card.
                    return AssistantCommand.Answer(
                        "«$dispName» عليه ${money(match.balance)} ج بس، " +
                        "والسداد ${money(amount)} ج أكبر منه. مفيش حاجة " +
                        "اتسجلت. لو ده رصيد دائن سجله من بطاقة العميل.")
                // The payment form is preferred, with the general customer-transaction form as
                // fallback. The !! at the call requires one of them to exist.
                val form = FormRegistry.find("customer.payment", app)
                    ?: FormRegistry.find("customer.transaction", app)
                // No undo write is attached. The last two arguments carry the balance before and
                // after when a customer matched. Example: balance 250 and payment 100 give 250 and
                // 150.
                return AssistantCommand.PendingWrite(
                    form!!,
                    Write.AddCustomerTransaction(
                        dispName, amount, "سداد عبر المساعد"),
                    "هسجّل سداد ${money(amount)} ج من " +
                        "العميل «$dispName»",
                    "التراجع بحركة عكسية على حساب العميل",
                    null,
                    null,
                    match?.let { "الرصيد ${money(it.balance)}" },
                    match?.let {
                        "الرصيد ${money(it.balance - amount)}" })
            }
        }

        // ---- Stock adjustment by name ----------------------------------
        Regex("^(زود|زيد|نقص|نزل|قلل)\\s+(?!(?:رصيد|رصيده|رصيدها|عليه|عليها|منه|منها)\\s+(?:ب\\s*)?[0-9]+\\s*$|سعر\\s)(?:رصيد\\s+)?(.+?)\\s+(?:ب\\s*)?([0-9]+)\\s*(كرتونه|كراتين|كرتون|دسته|كيلوه|كيلو|جرام|علبه|ازازه|باكو|شيكاره|صينيه|صنيه)?\\s*$").find(sn)?.let { m ->
            if (m.groupValues[4].isNotBlank())
                // Group 4 is a unit word. Quantities are counted in pieces, so any unit stops the
                // command with a question.
                return AssistantCommand.Answer(
                    "الكمية عندنا بالقطعة مش بال${m.groupValues[4]} - " +
                    "تقصد كام قطعة؟")
            // The negative lookahead in the pattern keeps out a bare "its stock by N" and price
            // phrases. The first goes to the last-product adjustment handler further down.
            val name = m.groupValues[2].trim()
            // toIntOrNull returns null for digit strings beyond Int range. That case reaches the
            // "quantity unclear" answer.
            m.groupValues[3].toIntOrNull()?.let { qty ->
                val products = findProducts(name)
                when {
                    // The spoken name did not match anything, so the catalogue message is
                    // returned.
                    products.isEmpty() ->
                        return AssistantCommand.Answer(
                            Say.notInCatalogue(name)
                                ?: ("مش لاقي صنف اسمه «$name» في الأصناف."))
                    // Several products matched; the user is asked to pick one.
                    products.size > 1 ->
                        return clarifyProducts(products)
                    else -> {
                        // A single match becomes lastProduct, so a later pronoun follow-up refers
                        // to it.
                        val p = resolved(products[0])
                        // The direction comes from the verb's first letter: verbs starting with ز
                        // increase, the rest decrease. Example: decrease by 5 on a stock of 12
                        // gives adj -5, the message "12 to 7", and an undo of +5.
                        val up = m.groupValues[1].startsWith("ز")
                        val adj = if (up) qty else -qty
                        // The undo write applies the opposite adjustment to the same product code.
                        return AssistantCommand.PendingWrite(
                            FormRegistry.find("stock", app)!!,
                            Write.AdjustStock(p.code, adj),
                            "${if (up) "هزوّد" else "هقلّل"} رصيد «${p.name}» بـ $qty" +
                                ": من ${p.qty} لـ ${p.qty + adj}",
                            "زر واحد يرجّعها",
                            Write.AdjustStock(p.code, -adj))
                    }
                }
            }
            // The name pattern matched, but the quantity did not fit an Int.
            return AssistantCommand.Answer("الكمية مش واضحة.")
        }

        // ---- Intake ------------------------------------------------------
        val intake = intakeCommand(sn)
        if (intake != null) return intake

        // ---- Hold invoice ------------------------------------------------
        val hold = holdCommand(sn, trimmed)
        if (hold != null) return hold

        // ---- Return ------------------------------------------------------
        val ret = returnCommand(sn)
        if (ret != null) return ret

        // ---- Sale -> sale form prefilled -----------------------------
        Regex("^(?:بيع|بع|بعت|بيعت|ابيع|هات)\\s+([0-9]+)\\s*(?:من\\s+)?(?!(?:منه|منها|منهم|قطعه|قطع|حته)\\s*$)((?:(كرتونه|كراتين|كرتون|دسته|كيلوه|كيلو|جرام|علبه|ازازه|باكو|شيكاره|صينيه|صنيه)\\s+(?:من\\s+)?)?.+?)\\s*$").find(sn)?.let { m ->
            if (m.groupValues[3].isNotBlank())
                // Group 3 is an optional unit word in front of the name. It is refused the same
                // way as in the stock handler.
                return AssistantCommand.Answer(
                    "الكمية عندنا بالقطعة مش بال${m.groupValues[3]} - " +
                    "تقصد كام قطعة؟")
            // Group 2 still includes the unit word when there is one, but that case has already
            // returned above.
            val name = m.groupValues[2].trim()
            // On-account sales are not prefilled; the user is sent to the sale screen to pick the
            // customer.
            if (Regex("(?:علي|على)\\s+الحساب|بالاجل").containsMatchIn(name))
                return AssistantCommand.Answer(
                    "البيع على الحساب بيتعمل من شاشة البيع نفسها - اختار العميل وكمّل هناك.")
            // An unparsable or overflowing quantity becomes 0, and then the same refusal as a
            // spoken 0.
            val n = m.groupValues[1].toIntOrNull() ?: 0
            if (n <= 0)
                return AssistantCommand.Answer("الكمية مش واضحة.")
            // The pattern's negative lookahead keeps a bare pronoun or piece word after the number
            // out of this handler, leaving it to the last-product sale handler.
            val products = findProducts(name)
            when {
                products.isEmpty() -> {
                    return AssistantCommand.Answer(
                        Say.notInCatalogue(name)
                            ?: ("مش لاقي صنف اسمه «$name» في الأصناف."))
                }
                products.size > 1 -> {
                    return clarifyProducts(products)
                }
                else -> {
                    val p = resolved(products[0])
                    // The prefill line is the quantity, a multiplication sign and the product
                    // code. Example: 3 of product code 1001 gives "3×1001". The sale itself is not
                    // written here.
                    return AssistantCommand.PrefillForm(
                        FormRegistry.find("sale", app)!!,
                        mapOf("lines" to "$n×${p.code}"),
                        "هضيف $n من «${p.name}» للسلة - كمّل البيع على الشاشة بنفسك")
                }
            }
        }

        // ---- Past sale without a quantity --------------------------------
        Regex("^(?:بعت|بيعت)\\s+(.+?)$").find(sn)?.let { m ->
            val name = m.groupValues[1].trim()
            // Questions that start with "how many" or that contain a time word are sales
            // questions. They skip this block and reach the range summaries further down.
            if (!name.startsWith("كام") &&
                    !Regex(".*(?:النهارده|امبارح|امس|الاسبوع|الشهر|ايه).*").matches(name)) {
                // With no product match nothing is returned, so the text continues to later
                // handlers.
                val products = findProducts(name)
                if (products.size == 1)
                    return AssistantCommand.Answer(
                        "بعت كام قطعة من «${products[0].name}»؟")
                if (products.size > 1)
                    return clarifyProducts(products)
            }
        }

        // ---- Stock adjustment for the last product ----------------------
        Regex("^(زود|زيد|نقص|نزل|قلل)\\s+(?:(?:رصيده|رصيدها|رصيد|عليه|عليها|منه|منها)\\s+)?(?:ب\\s*)?([0-9]+)\\s*$").find(sn)?.let { m ->
            val p = lastProduct
                ?: return AssistantCommand.Answer("زوّد رصيد أنهي صنف؟ قول اسمه الأول.")
            // Direction and undo follow the same first-letter rule as the named adjustment above.
            m.groupValues[2].toIntOrNull()?.let { add ->
                val up = m.groupValues[1].startsWith("ز")
                val adj = if (up) add else -add
                return AssistantCommand.PendingWrite(
                    FormRegistry.find("stock", app)!!,
                    Write.AdjustStock(p.code, adj),
                    "${if (up) "هزوّد" else "هقلّل"} رصيد «${p.name}» بـ $add: من ${p.qty} لـ ${p.qty + adj}",
                    "زر واحد يرجّعها",
                    Write.AdjustStock(p.code, -adj))
            }
            return AssistantCommand.Answer("الكمية مش واضحة.")
        }

        // ---- Sale of the last product -----------------------------------
        Regex("^(?:بيع|بع|بعت|بيعت|ابيع|هات)\\s+(?:(?:منه|منها)\\s+)?([0-9]+)(?:\\s+(?:منه|منها|قطعه|قطع|حته))?\\s*$").find(sn)?.let { m ->
            val p = lastProduct
                ?: return AssistantCommand.Answer("بعت كام قطعة من أنهي صنف؟ قول اسمه الأول.")
            // Unparsable or overflowing quantities become 0 and are refused below.
            val n = m.groupValues[1].toIntOrNull() ?: 0
            if (n <= 0)
                return AssistantCommand.Answer("الكمية مش واضحة.")
            // The prefill is the same as the named sale, but for lastProduct.
            return AssistantCommand.PrefillForm(
                FormRegistry.find("sale", app)!!,
                mapOf("lines" to "$n×${p.code}"),
                "هضيف $n من «${p.name}» للسلة - كمّل البيع على الشاشة بنفسك")
        }

        // ---- Offer -------------------------------------------------------
        Regex("^(?:(?:اعمل|عمل|حط|نزل)\\s+)?(?:عرض|خصم|تخفيض)\\s+(?:علي|ع)\\s+(.+?)(?:\\s+(?:ب\\s*)?([0-9]+)\\s*(?:%|٪|في الميه|بالميه)?)?\\s*$").find(sn)?.let { m ->
            return offerCommand(m.groupValues[1].trim(),
                    m.groupValues[2].trim().toIntOrNull())
        }
        // This is the percent-first word order. The name-first order is handled just above. A
        // missing percent there leaves group 2 empty, so toIntOrNull gives null and offerCommand
        // falls back to the dead-stock tier.
        Regex("^(?:(?:اعمل|عمل|حط|نزل)\\s+)?(?:عرض|خصم|تخفيض)\\s+(?:ب\\s*)?([0-9]+)\\s*(?:%|٪|في الميه|بالميه)?\\s+(?:علي|ع)\\s+(.+?)\\s*$").find(sn)?.let { m ->
            return offerCommand(m.groupValues[2].trim(),
                m.groupValues[1].toIntOrNull())
        }
        // The name comes first and is followed by a phrase meaning "with an offer on it", with an
        // optional percentage.
        Regex("^(.+?)\\s+(?:عليه|عليها|ب)\\s*(?:عرض|خصم|تخفيض)(?:\\s+(?:ب\\s*)?([0-9]+)\\s*(?:%|٪|في الميه|بالميه)?)?\\s*$").find(sn)?.let { m ->
            return offerCommand(m.groupValues[1].trim(),
                    m.groupValues[2].trim().toIntOrNull())
        }

        // ---- Follow-ups to a branch comparison --------------------------
        if (lastKind == "branch" && lastProduct != null) {
            // "And X?" switches the comparison to another product. It answers only on exactly one
            // match; otherwise the text falls through.
            Regex("^(?:(?:طب|طيب)\\s+)?و\\s*(.+?)\\s*[؟?]?$").find(sn)?.let { m ->
                val products = findProducts(m.groupValues[1].trim())
                if (products.size == 1) {
                    // resolved clears lastKind, so it is set back to branch on the next line to
                    // keep the follow-ups available.
                    val p = resolved(products[0])
                    lastKind = "branch"
                    return AssistantCommand.ShowCard(
                        eng.branchCompare(p, nowEpochSeconds = nowProvider()))
                }
            }
            // A what-if question takes the first number in the text as an amount off the sale
            // price, not a percentage, and defaults to 1 with no number. Example: sale price 25
            // and "لو 3" give 22; "لو 30" is clamped to 0.
            Regex("^(?:(?:طب|طيب)\\s+)?لو\\s+(.+)$").find(sn)?.let { m ->
                val text = m.groupValues[1].trim()
                val cut = Regex("[0-9]+").find(text)?.value?.toIntOrNull() ?: 1
                val p = lastProduct!!
                return AssistantCommand.ShowCard(
                    eng.branchWhatIf(p, (p.salePrice - cut).coerceAtLeast(0.0),
                        nowProvider()))
            }
            // The whole text must be a short why or how question, with an optional lead-in.
            if (Regex("^(?:(?:طب|طيب)\\s+)?(?:ليه كده|ليه|ازاي|اشمعني|يعني ايه)\\s*[؟?]?$").matches(sn))
                return AssistantCommand.Answer(
                    eng.branchExplain(lastProduct!!, nowProvider()))
        }

        // ---- Open a form -------------------------------------------------
        Regex("^(?:افتح لي|افتحلي|افتح|إفتح|وريني|ورّيني)\\s+(?:(?:شاشة|شاشه|صفحة|صفحه)\\s+)?(.+)$").find(trimmed)?.let { m ->
            val target = m.groupValues[1].trim().trimEnd(*charArrayOf('؟', '?', '.', '!')).trim()
            // Only the android app has these spoken aliases. Asking for the treasury there is
            // refused before any form lookup.
            if (app == "android") {
                val tn = normalizeAr(target)
                if (tn in setOf("الخزنه", "الخزينه", "الدرج"))
                    return AssistantCommand.Answer(
                        "الخزنة مش بتتفتح من المساعد - افتحها من «اليوم والخزينة» في القايمة.")
                // Each alias set maps to a registered form id. Unknown text gives null and falls
                // through to the direct lookup below.
                val id = when {
                    tn in setOf("الاقسام", "اقسام", "القسم", "التصنيفات", "تصنيفات", "الاقسام والتصنيفات") -> "categories"
                    tn in setOf("الموردين", "موردين", "المورد", "مورد", "حساب المورد") -> "supplier.edit"
                    tn in setOf("العملاء", "عملاء", "العميل", "حساب العميل") -> "customer.edit"
                    tn in setOf("الاصناف", "اصناف", "المنتجات", "منتجات") -> "products"
                    else -> null
                }
                // When the alias form is registered, a refusal text from FormRegistry takes
                // precedence over opening it.
                id?.let { formId ->
                    FormRegistry.find(formId, app)?.let { form ->
                        return FormRegistry.refusal(form.id, app)?.let {
                            AssistantCommand.Answer(it)
                        } ?: AssistantCommand.OpenForm(form)
                    }
                }
            }
            // Otherwise the target text itself is given to FormRegistry.find. When nothing is
            // found, parse continues with later handlers.
            FormRegistry.find(target, app)?.let { form ->
                return FormRegistry.refusal(form.id, app)?.let {
                    AssistantCommand.Answer(it)
                } ?: AssistantCommand.OpenForm(form)
            }
        }

        // ---- Range summary ---------------------------------------------
        if (Regex("الاسبوع اللي فات|الاسبوع الماضي|الاسبوع اللي عدى").containsMatchIn(sn))
            // Both checks for last week and last month come before the this-week/this-month
            // patterns. Without this order, a phrase such as "sales of last week" would be read as
            // this week. The arguments cover today-13 through today-7; with today at day 20000
            // that is days 19987 and 19993.
            return AssistantCommand.ShowCard(eng.salesTotal(
                eng.todayEpochDay - 13, eng.todayEpochDay - 7, "الأسبوع اللي فات"))
        if (Regex("الشهر اللي فات|الشهر الماضي|الشهر اللي عدى").containsMatchIn(sn))
            // The arguments are day offsets 59 and 30 back from today.
            return AssistantCommand.ShowCard(eng.salesTotal(
                eng.todayEpochDay - 59, eng.todayEpochDay - 30, "الشهر اللي فات"))
        // A sales word directly followed by today, week or month. The three choices map to 1, 7
        // and 30, passed as the day count with a label.
        Regex("(?:مبيعات|بيع|ايراد|دخل)\\s+(النهارده|الاسبوع|الشهر)")
            .find(sn)?.let { m ->
            val (days, period) = when (m.groupValues[1]) {
                "النهارده" -> Pair(1, "النهارده")
                "الاسبوع" -> Pair(7, "الأسبوع ده")
                else -> Pair(30, "الشهر ده")
            }
            return AssistantCommand.ShowCard(eng.salesTotal(days, period))
        }
        // Both a yesterday word and a sales or money word must appear; either alone falls through.
        if (Regex("امبارح|امس|أمس").containsMatchIn(sn) &&
            Regex("بعت|بيع|مبيعات|كاش|كام").containsMatchIn(sn))
            return AssistantCommand.ShowCard(eng.salesYesterday())
        // Broader verb forms, with optional "how much" and preposition words between the verb and
        // the period. The mapping is the same as above.
        Regex("(?:بعت|بعنا|بيعت|بيعنا|عملت|عملنا|دخلنا|المبيعات|البيع|الايراد|الدخل)(?:\\s+(?:كام|قد ايه|اد ايه|ايه|بكام))?(?:\\s+(?:في|من))?\\s+(النهارده|الاسبوع|الشهر)").find(sn)?.let { m ->
            val (days, period) = when (m.groupValues[1]) {
                "النهارده" -> Pair(1, "النهارده")
                "الاسبوع" -> Pair(7, "الأسبوع ده")
                else -> Pair(30, "الشهر ده")
            }
            return AssistantCommand.ShowCard(eng.salesTotal(days, period))
        }

        // ---- Rankings and stock reports ---------------------------------
        if (Regex("اكتر|اكثر").containsMatchIn(sn) &&
                Regex("قسم|اقسام").containsMatchIn(sn))
            // The category check comes before the top-sellers check, so "most-selling category"
            // gets the category card.
            return AssistantCommand.ShowCard(eng.topCategories(7))
        if (Regex("اكتر|اكثر").containsMatchIn(sn) &&
                Regex("باع|مبيع").containsMatchIn(sn))
            // A "most" word plus a selling word gives the top-sellers card.
            return AssistantCommand.ShowCard(eng.topSellers(7, 3))
        // These are fixed phrases about the biggest or best customers.
        if (Regex("اكبر عميل|احسن عميل|مين بيشتري|اكتر عميل|العملاء الاكتر")
                .containsMatchIn(sn))
            return AssistantCommand.ShowCard(
                eng.topCustomers(30, 3))
        // Phrases about negative or mismatched stock.
        if (Regex("بالسالب|رصيد سالب|الجرد مش|مش متطابق")
                .containsMatchIn(sn))
            return AssistantCommand.ShowCard(
                eng.negativeStock(5))
        // Phrases about the average invoice value.
        if (Regex("متوسط الفاتوره|معدل الفاتوره|الفاتوره في المتوسط")
                .containsMatchIn(sn))
            return AssistantCommand.ShowCard(eng.averageInvoice())
        // Phrases about the value of goods or stock.
        if (Regex("قيمه البضاعه|البضاعه بكام|المخزون بكام|قيمه المخزون|البضاعه بتساوي|راس المال")
                .containsMatchIn(sn))
            return AssistantCommand.ShowCard(eng.stockValue())
        // This test runs on the trimmed original text, not on sn.
        if (Regex("قربت تخلص|رصيد قليل|النواقص|نواقص").containsMatchIn(trimmed))
            // Phrases about items running out.
            return AssistantCommand.ShowCard(eng.runningOut(30, 5))

        // ---- Expenses ---------------------------------------------------
        if (Regex("مصاريف|مصروفات").find(sn) != null) {
            // Texts with a record or add verb fall through here without a totals card. A month
            // word picks the 30-day total; anything else gets the 7-day one.
            if (!Regex("سجل|ضيف|اضف").containsMatchIn(sn)) {
                val month = Regex("الشهر").containsMatchIn(sn)
                return AssistantCommand.ShowCard(eng.expensesTotal(
                    if (month) 30 else 7,
                    if (month) "الشهر ده" else "الأسبوع ده"))
            }
        }

        // ---- Total debt -------------------------------------------------
        if (Regex("الديون|ديون|مديونيه|مديونيات|فلوس العملاء|عليهم فلوس|اللي عليهم|الشكك").containsMatchIn(sn))
            // Any debt or "money owed by customers" word brings up the total-debt card.
            return AssistantCommand.ShowCard(eng.totalDebt())

        // ---- Invoice lookup --------------------------------------------
        Regex("^(?:(?:دور علي|هات|وريني|شوف)\\s+)?(?:ال)?فاتوره\\s+(.+?)\\s*[؟?]?$").find(sn)?.let { m ->
            val number = m.groupValues[1].trim()
                .removePrefix("رقم").trim()
            // A leftover that is empty after removing the "number" word falls through instead of
            // searching.
            if (number.isNotEmpty())
                return AssistantCommand.ShowCard(eng.invoiceLookup(number))
        }
        // A bare number prompt followed by lower-case Latin letters, digits and hyphens. Example:
        // "#1024" looks up invoice 1024.
        Regex("^(?:رقم|#)\\s*([a-z0-9][a-z0-9-]*)\\s*[؟?]?$").find(sn)?.let { m ->
            return AssistantCommand.ShowCard(eng.invoiceLookup(m.groupValues[1]))
        }

        // ---- Customer balance ------------------------------------------
        Regex("^(?:(?:كشف\\s+)?حساب\\s+(?:(?:ال)?عميل\\s+)?|رصيد\\s+(?:ال)?عميل\\s+)(?!(?:ال)?مورد)(.+?)\\s*[؟?]?$").find(sn)?.let { m ->
            if (!Regex("سداد|دفع|سدد").containsMatchIn(sn)) {
                // The negative lookahead in the pattern excludes supplier names. A payment word
                // anywhere in the text skips this handler, leaving nothing to it here.
                val name = m.groupValues[1].trim()
                return AssistantCommand.ShowCard(eng.customerBalance(name))
            }
        }
        Regex("^(?:(?:ال)?عميل\\s+)?(.+?)\\s+(?:عليه|عليها|ليه|ليها)\\s+(?:كام|قد ايه|اد ايه|فلوس|ايه)\\s*[؟?]?$").find(sn)?.let { m ->
            val name = m.groupValues[1].trim()
            // "X owes how much" form; the name before the owing word is looked up as a customer.
            return AssistantCommand.ShowCard(eng.customerBalance(name))
        }
        Regex("^(?:كام|قد ايه|اد ايه|ايه)\\s+(?:اللي\\s+)?(?:علي|عند)\\s+(?:(?:ال)?عميل\\s+)?(.+?)\\s*[؟?]?$").find(sn)?.let { m ->
            val name = m.groupValues[1].trim()
            // "How much is on X" form; the name after the preposition is looked up as a customer.
            return AssistantCommand.ShowCard(eng.customerBalance(name))
        }

        // ---- Branch compare ---------------------------------------------
        // No name or a bare pronoun means the last product.
        if (branchQuestion(sn)) {
            // An empty result or a bare pronoun after extraction means the question is about
            // lastProduct.
            val name = branchProductName(sn)
            val now = nowProvider()
            // Without a remembered product, the user is asked to name one.
            if (name.isEmpty() || pronounOnly(name)) {
                val p = lastProduct
                    ?: return AssistantCommand.Answer("سعر أنهي صنف في الفروع " +
                        "التانية؟ قول اسمه الأول.")
                // This path does not call resolved, so lastKind is set directly.
                lastKind = "branch"
                return AssistantCommand.ShowCard(
                    eng.branchCompare(p, true, now))
            }
            val products = findProducts(name)
            when {
                products.isEmpty() -> return AssistantCommand.Answer(
                    Say.notInCatalogue(name)
                        ?: "مش لاقي صنف اسمه «$name» في الأصناف.")
                // Several products matched; the user is asked to choose before any card is built.
                products.size > 1 -> return clarifyProducts(products)
                else -> {
                    // resolved clears lastKind, so it is set to branch on the next line.
                    val p = resolved(products[0])
                    lastKind = "branch"
                    return AssistantCommand.ShowCard(
                        eng.branchCompare(p, nowEpochSeconds = now))
                }
            }
        }

        // ---- Cash drawer: not connected ---------------------------------
        if (Regex("الدرج|الخزنه").containsMatchIn(sn) &&
                Regex("كام|فاضل|فيه|كم").containsMatchIn(sn))
            // A drawer or treasury word plus a question word is answered with a fixed "not
            // connected" message.
            return AssistantCommand.Answer(
                "لسه مش متوصل بدرج النقدية - الرصيد ده تشوفه من شاشة " +
                "الخزنة نفسها.")

        // ---- Price of the last product -----------------------------------
        Regex("^(?:(?:هو|هي|ده|دي)\\s+)?(?:بكام|سعره|سعرها|سعره كام|سعرها كام|بقي بكام)\\s*[؟?]?$").find(sn)?.let {
            // The whole text is only a price question about "it". Without a remembered product the
            // user is asked for a name.
            lastProduct?.let {
                return AssistantCommand.ShowCard(
                    eng.productInfo(lastProduct!!, true))
            }
            return AssistantCommand.Answer("سعر أنهي صنف؟ قول اسمه الأول.")
        }

        // ---- Product info / stock --------------------------------------
        (Regex("^(?:بكام|ب كام|كم سعر|كام سعر|سعر)\\s+(.+?)(?:\\s+(?:كام|بكام|ايه|قد ايه))?\\s*[؟?]?$").find(sn)
            ?: Regex("^(.+?)\\s+(?:بكام|سعره كام|سعرها كام|سعره ايه|سعره|سعرها)\\s*[؟?]?$").find(sn))?.let { m ->
            val name = m.groupValues[1].trim()
            // Both price word orders share this block. A bare pronoun as the name uses
            // lastProduct.
            if (pronounOnly(name)) {
                val p = lastProduct
                    ?: return AssistantCommand.Answer("سعر أنهي صنف؟ قول اسمه الأول.")
                // The second argument, true, appears only on the lastProduct paths.
                return AssistantCommand.ShowCard(eng.productInfo(p, true))
            }
            // A named product goes through findProducts; a single match also updates lastProduct.
            val products = findProducts(name)
            when {
                products.isEmpty() -> return AssistantCommand.Answer(
                    Say.notInCatalogue(name)
                        ?: "مش لاقي صنف اسمه «$name» في الأصناف.")
                products.size > 1 -> return clarifyProducts(products)
                else -> return AssistantCommand.ShowCard(
                    eng.productInfo(resolved(products[0])))
            }
        }
        (Regex("^(?:فاضل|باقي|متبقي)\\s+(?:كام\\s+)?(?:من\\s+)?(.+?)(?:\\s+كام)?\\s*[؟?]?$").find(sn)
            ?: Regex("^(?:رصيد|مخزون|كميه)\\s+(?!(?:ال)?عميل)(.+?)(?:\\s+(?:كام|قد ايه|اد ايه|فاضل))?\\s*[؟?]?$").find(sn)
            ?: Regex("^(.+?)\\s+(?:فاضل|باقي)(?:\\s+(?:منه|منها))?(?:\\s+(?:كام|قد ايه|اد ايه))?\\s*[؟?]?$").find(sn))?.let { m ->
            val name = m.groupValues[1].trim()
            // The same empty, several and single handling as the price questions above.
            val products = findProducts(name)
            when {
                products.isEmpty() -> return AssistantCommand.Answer(
                    Say.notInCatalogue(name)
                        ?: "مش لاقي صنف اسمه «$name» في الأصناف.")
                products.size > 1 -> return clarifyProducts(products)
                else -> return AssistantCommand.ShowCard(
                    eng.productInfo(resolved(products[0])))
            }
        }
        // A question asking whether something is in stock becomes product info for the named item.
        Regex("^(?:عندك|عندكم|عندنا)\\s+(.+?)\\s*[؟?]?$").find(sn)?.let { m ->
            val name = m.groupValues[1].trim()
            // Texts that start with "how many" skip this block and continue to later handlers.
            if (!name.startsWith("كام")) {
                val products = findProducts(name)
                when {
                    products.isEmpty() -> return AssistantCommand.Answer(
                        Say.notInCatalogue(name)
                            ?: "مش لاقي صنف اسمه «$name» في الأصناف.")
                    products.size > 1 -> return clarifyProducts(products)
                    else -> return AssistantCommand.ShowCard(
                        eng.productInfo(resolved(products[0])))
                }
            }
        }

        // ---- Categories: open the categories form, else the top categories card
        if (Regex("^(?:الاقسام|الاقسام والتصنيفات|التصنيفات|تصنيفات)\\s*[؟?]?$")
                .matches(sn)) {
            // The categories form is preferred, then the product.category form. Only when neither
            // is registered does the top-categories card answer.
            val form = FormRegistry.find("categories", app)
                ?: FormRegistry.find("product.category", app)
            // A refusal text for the form takes precedence over opening it.
            if (form != null)
                return FormRegistry.refusal(form.id, app)?.let {
                    AssistantCommand.Answer(it)
                } ?: AssistantCommand.OpenForm(form)
            return AssistantCommand.ShowCard(eng.topCategories(7))
        }
        // A bare products word gets a hint with example phrases instead of a card.
        if (Regex("^(?:الاصناف|المنتجات)\\s*[؟?]?$").matches(sn))
            return AssistantCommand.Answer(
                "عايز إيه في الأصناف؟ قول «افتح شاشة الأصناف» أو اسأل «بكام الزيت».")

        // ---- Open a form by name ----------------------------------------
        Regex("^(?:شاشة|شاشه|صفحة|صفحه|نموذج)\\s+(.+?)\\s*[؟?]?$").find(trimmed)?.let { m ->
            FormRegistry.find(m.groupValues[1].trim(), app)?.let { form ->
                return FormRegistry.refusal(form.id, app)?.let {
                    // Text after a screen or form word goes straight to FormRegistry.find. With no
                    // form found, parse continues.
                    AssistantCommand.Answer(it)
                } ?: AssistantCommand.OpenForm(form)
            }
        }

        // ---- Add a product ----------------------------------------------
        Regex("(ضيف|أضف|اضافة|إضافة)\\s+(منتج|صنف)").find(trimmed)?.let {
            // Opens the product form with nothing filled in. The pattern is matched on the trimmed
            // original text.
            return AssistantCommand.PrefillForm(
                FormRegistry.find("products", app)!!,
                emptyMap(),
                "كمّل بيانات الصنف وهيراجع معاك قبل الحفظ")
        }

        // ---- Not understood: name a product or a period if one was mentioned
        val mentioned = ds.products().firstOrNull { p ->
            val firstPart = stripAl(normalizeAr(p.name)).split(" ")
                .filter { it.length >= 3 }.take(2).joinToString(" ")
            // The fallback picks the first product, in catalogue order, whose first two words of
            // at least 3 letters appear in sn. A product whose words are all shorter than 3
            // letters gives an empty key and can never be picked.
            firstPart.isNotEmpty() && sn.contains(firstPart)
        }
        // Any period word in the text marks it as being about a time span.
        val mentionsAnyDate = Regex("النهارده|امبارح|الاسبوع|الشهر|امس")
            .containsMatchIn(sn)
        // A mentioned product takes precedence over a period word in the message.
        val head = when {
            mentioned != null ->
                "فهمت إنك بتتكلم عن «${mentioned.name}»، بس مش فاهم عايز إيه فيه."
            mentionsAnyDate ->
                "فهمت إنك بتتكلم عن مدة، بس مش فاهم عايز فيها إيه."
            else -> Say.notUnderstood() ?: "مش فاهم الأمر ده."
        }
        // The hint suggests the price and stock phrasings for the product, and is empty when no
        // product was found.
        val hint = mentioned?.let {
            " اسألني «بكام ${it.name}» أو «فاضل من ${it.name}»."
        } ?: ""
        // The help list is always appended, whichever head was chosen.
        return AssistantCommand.Answer(
            head + hint +
                "\nأقدر أجاوبك على: مبيعات النهارده أو امبارح أو الأسبوع اللي فات، " +
                "فلوس العملاء اللي عليهم، حساب عميل، فاتورة رقم كذا، المصاريف، " +
                "الأصناف الواقفة، النواقص، قيمة البضاعة، متوسط الفاتورة.",
            true)
    }

    /**
     * Offer on one product: a percentage off the sale price, from the spoken
     * percentage or the dead-stock tier, clamped to the cost floor.
     */
    fun offerCommand(productName: String, pctOverride: Int? = null): AssistantCommand {
        // When several products match, the user must pick one before any price is computed.
        val products = findProducts(productName)
        if (products.isEmpty()) {
            return AssistantCommand.Answer(
                Say.notInCatalogue(productName)
                    ?: "مش لاقي صنف اسمه «$productName» في الأصناف.")
        } else if (products.size > 1) {
            return clarifyProducts(products)
        } else {
            // The product is resolved, so it becomes lastProduct even when the offer is refused
            // below.
            val p = resolved(products[0])
            val cost = p.cost
            // Without a positive cost there is no floor. The product form opens on that code so a
            // cost can be entered, and no price is suggested.
            if (cost == null || cost <= 0) {
                return AssistantCommand.PrefillForm(
                    FormRegistry.find("products", app)!!,
                    mapOf("code" to p.code),
                    "مفيش سعر شراء للصنف «${p.name}»، " +
                        "فمش هقترح سعر عرض. حدد سعر الشراء الأول " +
                        "وبعدها اعمل العرض")
            } else {
                // A spoken percentage wins; otherwise the dead-stock tier for today's day gives
                // the percentage.
                val assignedPct = pctOverride
                    ?: DeadStock.tierPct(p, eng.todayEpochDay)
                // A spoken percentage must be between 1 and 90.
                if (pctOverride != null && pctOverride !in 1..90)
                    return AssistantCommand.Answer(
                        "الخصم لازم يكون بين 1 و 90 في المية.")
                // The percentage returned here may be lower than the one asked for. Comparing the
                // two later picks the note.
                val pct = clampToCostFloor(p, assignedPct)
                // No percentage fits above cost: offer the cost price itself.
                if (pct < 1 && cost > 0.0 && cost < p.salePrice &&
                        Say.offerClamped(cost) != null) {
                    // The undo saves the unchanged product, which restores the old sale price.
                    return AssistantCommand.PendingWrite(
                        FormRegistry.find("products", app)!!,
                        Write.SaveProduct(
                            p.copy(salePrice = cost)),
                        "عرض على ${p.name}" +
                            " بسعر التكلفة، من ${fmt(p.salePrice)} لـ ${money(cost)} ج",
                        "زر واحد يرجّع السعر " +
                            money(p.salePrice),
                        Write.SaveProduct(p),
                        Say.offerClamped(cost),
                        money(p.salePrice),
                        money(cost))
                }
                if (pct < 1)
                    return AssistantCommand.Answer(costFloorReason(p))
                // Reached only with a percentage of 1 or more that the cost floor allows.
                val price = discounted(p.salePrice, pct)
                val confirmation = "عرض على «${p.name}» خصم $pct في المية، " +
                    "من ${fmt(p.salePrice)} لـ ${money(price)} ج"
                // Undo and confirmation follow the same pattern as the cost-price offer above.
                return AssistantCommand.PendingWrite(
                    FormRegistry.find("products", app)!!,
                    Write.SaveProduct(
                        p.copy(salePrice = price)),
                    confirmation,
                    "زر واحد يرجّع السعر " +
                        money(p.salePrice),
                    Write.SaveProduct(p),
                    when {
                        cost <= 0 -> Say.costUnknown(p)
                            ?: DeadStock.noCostNote(p)
                        // A lower percentage than the one assigned means the floor reduced it.
                        // Example: 30 asked, 12 allowed, so the clamp note is shown.
                        pct < assignedPct ->
                            Say.offerClamped(cost)
                                ?: DeadStock.clampedNote(p, pct)
                        else -> "نفس خصم كارت العرض"
                    },
                    money(p.salePrice),
                    money(price))
            }
        }
    }

    /**
     * Builds the customer name to show from the raw, unnormalized text, so the user's own spelling
     * is kept. The fallback is the name StoreSpeech extracted.
     */
    private fun displayCustomer(raw0: String, fallback: String): String {
        var raw = raw0
        // Drop the item tail after ':', invoice/hold prefixes and name lead-ins.
        raw.indexOf(':').let { c -> if (c > 0) raw = raw.substring(0, c) }
        // Everything from the first colon on is dropped first, as long as the colon is not the
        // first character.
        raw = raw.trim()
        // The hold verb, then the invoice word, then the "held" word are removed, each only at the
        // start and each only once.
        raw = raw.replace(Regex("^(?:علّق|علق|علقي|تعليق)\\s+"), "")
        raw = raw.replace(
            Regex("^(?:فاتورة|فاتوره)\\s+"), "")
        raw = raw.replace(
            Regex("^(?:معلقة|معلقه)\\s+"), "")
        // The text is cut at the first space followed by a Latin or Arabic-Indic digit, which
        // drops items given without a colon. Example: "محمد 2 زيت" becomes "محمد".
        Regex("\\s+[0-9٠-٩]").find(raw)?.let {
            raw = raw.substring(0, it.range.first)
        }
        // Edge punctuation and quote marks are trimmed.
        raw = raw.trim().trim(*charArrayOf(':', '،', ',', '-', '«', '»', '"', '.')).trim()
        // A leading "in the name of" or "for" word is removed.
        raw = raw.replace(
            Regex("^(?:باسم|للعميل|لـ|ل)\\s*"), "").trim()
        // A name emptied by the steps above falls back to the given name.
        return if (raw.isNotEmpty()) raw else fallback
    }

    /** Arabic phrase for a number of items. */
    private fun itemsCountAr(n: Int): String = when {
        // The Arabic count agreement is 1 singular, 2 dual, 3 to 10 plural, and 11 or more
        // singular after the number. Example: 11 gives "11 صنف".
        n == 1 -> "صنف واحد"
        n == 2 -> "صنفين"
        n in 3..10 -> "$n" + " أصناف"
        else -> "$n" + " صنف"
    }

    /** Stock intake: items, an optional supplier and an optional on-account debt. */
    private fun intakeCommand(sn: String): AssistantCommand? {
        // Null means the text does not start with a receive verb, so parse moves on.
        val result = Regex("^(?:استلمت|استلمنا|استلم)(?:\\s+(.*))?$")
            .find(sn) ?: return null
        val body = result.groupValues[1].trim()
        // A bare verb with nothing after it gets an example phrase.
        if (body.isEmpty())
            return AssistantCommand.Answer(
                "استلمت إيه؟ قول مثلاً: «استلمت 12 كاتشب و6 " +
                "زيت من النور».")
        // The on-account flag is read from sn before the debt clause is stripped from the body. It
        // can be turned off further down when there is no supplier.
        var onAccount = Regex("(?:علي|على)\\s+الحساب|بالاجل")
            .containsMatchIn(sn)
        val bodyNoDebt = StoreSpeech.stripDebtClause(body)
        // rawName is null when no supplier was given, and list is the text that remains for items.
        val (rawName, list) = StoreSpeech.splitSupplier(bodyNoDebt)
        if (list.isEmpty())
            return AssistantCommand.Answer(
                "استلمت إيه من «${rawName ?: ""}»؟ قول الكميات.")
        val items = StoreSpeech.splitItems(list)
        // More than 12 items is refused; the user is asked to split the command in two.
        if (items.size > 12)
            return AssistantCommand.Answer(
                "الأمر فيه ${items.size} صنف - قسّمه على أمرين.")
        // The return statements inside map leave intakeCommand itself, so one bad item cancels the
        // whole intake. Items before it have already updated lastProduct through resolved.
        val lines = items.map { part ->
            val unit = StoreSpeech.unitIn(part)
            if (unit != null)
                return AssistantCommand.Answer(
                    "الكمية عندنا بالقطعة مش بال$unit - قولها بالقطعة.")
            // A part without a readable quantity and name stops the command with an example.
            val (q, n) = StoreSpeech.qtyAndName(part)
                ?: return AssistantCommand.Answer(
                    "مش فاهم «$part». قول الكمية الأول: " +
                    "«استلمت 12 كاتشب».")
            val products = findProducts(n)
            if (products.isEmpty())
                return AssistantCommand.Answer(
                    Say.notInCatalogue(n)
                        ?: "مش لاقي صنف اسمه «$n» في الأصناف.")
            else if (products.size > 1)
                return clarifyProducts(products)
            // The product code is stored, not the name, so the write does not depend on spelling.
            IntakeLine(resolved(products[0]).code, q)
        }
        // The item splitter returned nothing usable, so the user is asked what was received.
        if (lines.isEmpty())
            return AssistantCommand.Answer("استلمت إيه؟")
        // On account needs a supplier name.
        if (onAccount && rawName == null)
            return AssistantCommand.Answer(
                "على حساب أنهي مورد؟ قول: «استلمت 12 كاتشب " +
                "من النور على الحساب».")
        // rawName is what was said; supplier is the matched supplier's name, if any.
        var supplier: String? = null
        // Supplier matching follows the same exact-first, then contains-both-ways rule as
        // customers.
        if (rawName != null) {
            if (ds.hasSuppliers) {
                val rawNameN = stripAl(normalizeAr(rawName))
                val all = ds.suppliers().map { s -> s to stripAl(normalizeAr(s.name)) }
                val sup = all.filter { (_, n) -> n == rawNameN }.map { it.first }.ifEmpty {
                    all.filter { (_, n) -> n.contains(rawNameN) || rawNameN.contains(n) }.map { it.first }
                }
                // A named but unknown supplier is refused even when nothing is on account.
                if (sup.isEmpty())
                    return AssistantCommand.Answer(
                        "مش لاقي مورد اسمه «$rawName». تحب أسجّل الاستلام من " +
                        "غير مديونية، ولا تضيف المورد الأول من شاشة الموردين؟")
                // Two or more candidates are refused, listing at most 3 names.
                if (sup.size > 1)
                    return AssistantCommand.Answer(
                        "تقصد أنهي مورد؟ " + sup.take(3)
                            .joinToString("، ") { "«${it.name}»" })
                supplier = sup[0].name
            } else {
                // With no supplier data, an on-account intake is refused. Otherwise it goes on
                // without debt, and supplier stays null while rawName is set.
                if (onAccount)
                    return AssistantCommand.Answer(
                        "مش متوصل بحسابات الموردين، فمش هينفع أسجّل " +
                        "مديونية. أسجّلها من غير مديونية؟")
                onAccount = false
            }
        } else {
            // Without a supplier name the intake can never be on account.
            onAccount = false
        }
        // The products are read again for names, costs and current quantities. A code missing from
        // this read shows as the code itself and counts as 0.
        val products = ds.products()
        val pbc = products.associateBy { it.code }
        var summary = lines.joinToString("، ") {
            "${it.qty} ${pbc[it.code]?.name ?: it.code}" }
        // The total is cost times quantity over all lines, with an unknown cost counted as 0.
        val total = lines.sumOf { l ->
            (pbc[l.code]?.cost ?: 0.0) * l.qty }
        // The total is shown only when every line has a purchase price.
        if (lines.all { (pbc[it.code]?.cost ?: 0.0) > 0.0 } && total > 0.0)
            summary = summary + " - إجمالي " + money(total) + " ج بالجملة"
        // At most 3 rows show the stock moving from the old quantity to old plus received.
        // Example: 8 in stock and 12 received gives "8 to 20".
        val named = lines.take(3)
            .map {
                val prod = pbc[it.code]
                "${prod?.name ?: it.code}" +
                    ": من ${prod?.qty ?: 0} لـ ${(prod?.qty ?: 0) + it.qty}"
            }
        // Lines with no positive cost are left out of the recorded debt and listed in the note.
        val unpriced = lines.filter { (pbc[it.code]?.cost ?: 0.0) <= 0.0 }
        // The first matching case wins. The first case can only occur when there is no supplier
        // data, because an unknown supplier is refused earlier.
        val note = when {
            supplier == null && rawName != null ->
                "المورد «$rawName» مش مسجل عندك، فالمديونية مش هتتسجل"
            supplier == null ->
                "الرصيد بس هو اللي هيزيد - من غير مورد ومن غير مديونية"
            onAccount && unpriced.isNotEmpty() ->
                "الرصيد هيزيد، و${money(total)} ج بس هتتسجل مديونية على «$supplier»: " +
                    unpriced.joinToString("، ") { pbc[it.code]?.name ?: it.code } + " من غير سعر شراء ومش محسوبة فيها"
            onAccount ->
                "الرصيد هيزيد، و${money(total)} ج هتتسجل مديونية على «$supplier»"
            else ->
                "الرصيد هيزيد، ومن غير مديونية على حساب «$supplier»"
        }
        // The title uses the count phrase, plus the matched supplier's name when there is one.
        val title = "استلام " + itemsCountAr(lines.size) +
            (supplier?.let { " من «$it»" } ?: "")
        // The stock.intake form is preferred over stock. The undo reverses the same lines,
        // supplier and on-account flag.
        return AssistantCommand.PendingWrite(
            FormRegistry.find("stock.intake", app)
                ?: FormRegistry.find("stock", app)!!,
            Write.ReceiveStock(lines, supplier, onAccount),
            summary,
            if (onAccount) "زر واحد يرجّع الكميات ويشيل المديونية"
            else "زر واحد يرجّع الكميات",
            Write.ReverseStockIntake(lines, supplier, onAccount),
            note,
            null,
            null,
            title,
            named,
            "رصيد الأصناف دلوقتي")
    }

    /** Held invoice for a customer: items priced at the current sale prices. */
    private fun holdCommand(sn: String, raw: String): AssistantCommand? {
        // Null unless the text starts with a hold verb or a "held invoice" phrase. After that,
        // every path returns a command.
        val result = Regex("^(?:(?:علق|علقي|تعليق)(?:\\s+(?:ال)?فاتوره)?|(?:ال)?فاتوره\\s+معلقه)(?:\\s+معلقه)?(?:\\s+(.*))?$").find(sn) ?: return null
        val body = result.groupValues[1].trim()
        // A bare verb gets an example of the expected "name: items" form.
        if (body.isEmpty())
            return AssistantCommand.Answer(
                "أعلّق فاتورة لمين؟ قول: «علق فاتورة لمحمد: 2 زيت و3 سكر».")
        // A null name means StoreSpeech found no customer before the items; the user is asked to
        // say it first.
        val (name, rest) = StoreSpeech.splitCustomer(body)
        if (name == null)
            return AssistantCommand.Answer(
                "فاتورة معلقة لمين؟ اكتب الاسم قبل الأصناف: «علق فاتورة لمحمد: 2 زيت».")
        // An empty item list gets a prompt to list the items after the name.
        val items = StoreSpeech.splitItems(rest)
        if (items.isEmpty())
            return AssistantCommand.Answer(
                "الفاتورة فيها إيه؟ قول الأصناف بعد الاسم.")
        // Same per-item checks as intake. Any failing item leaves holdCommand at once through a
        // non-local return.
        val lines = items.map { part ->
            val unit = StoreSpeech.unitIn(part)
            if (unit != null)
                return AssistantCommand.Answer(
                    "الكمية عندنا بالقطعة مش بال$unit - قولها بالقطعة.")
            val (q, n) = StoreSpeech.qtyAndName(part)
                ?: return AssistantCommand.Answer(
                    "مش فاهم «$part». قول الكمية الأول: «2 زيت».")
            val products = findProducts(n)
            if (products.isEmpty())
                return AssistantCommand.Answer(
                    Say.notInCatalogue(n)
                        ?: "مش لاقي صنف اسمه «$n» في الأصناف.")
            else if (products.size > 1)
                return clarifyProducts(products)
            CartLine(resolved(products[0]).code, q)
        }
        // The customer lookup tries every spelling variant StoreSpeech gives for the name.
        val variants = StoreSpeech.customerVariants(name)
        // The display name starts from the raw text and is replaced only on a unique customer
        // match.
        var display = displayCustomer(raw, name)
        var known = false
        // Without customer data, known stays false and the note below says the name is
        // unregistered.
        if (ds.hasCustomers) {
            val all = ds.customers().map { it to stripAl(normalizeAr(it.name)) }
            // First spoken variant with an exact match wins; else a contains match.
            val exact = variants.asSequence()
                .map { v ->
                    val vn = stripAl(normalizeAr(v))
                    // The sequence stops at the first variant with any exact match. Variants later
                    // in the list are not tried once one hits.
                    all.filter { it.second == vn }
                }
                .firstOrNull { it.isNotEmpty() } ?: emptyList()
            // With no exact hit, a customer matching any variant by contains, either way round,
            // qualifies.
            val matches = exact.ifEmpty {
                all.filter { (_, cn) ->
                    variants.any { v ->
                        val vn = stripAl(normalizeAr(v))
                        cn.contains(vn) || vn.contains(cn)
                    }
                }
            }
            // Two or more customers are refused, listing at most 3 names.
            if (matches.size > 1)
                return AssistantCommand.Answer(
                    Say.customerSeveral(matches.take(3).map { it.first.name })
                        ?: ("في أكتر من عميل بالاسم ده: " +
                        matches.take(3).joinToString("، ") { "«${it.first.name}»" } +
                        " - قول الاسم كامل."))
            // Only a unique match switches to the stored name and marks the customer as known.
            if (matches.size == 1) {
                display = matches[0].first.name
                known = true
            } else {
                display = displayCustomer(raw, name)
            }
        }
        // The lines are priced at current sale prices; a missing product counts as 0.
        val pbc = ds.products().associateBy { it.code }
        val total = lines.sumOf { l ->
            (pbc[l.code]?.salePrice ?: 0.0) * l.qty }
        // Example: 2 at 30 and 3 at 15 give a total of 105 after the item list.
        val summary = lines.joinToString("، ") {
            "${it.qty} ${pbc[it.code]?.name ?: it.code}" } +
            " - الإجمالي " + money(total)
        val title = "فاتورة معلقة لـ«$display»"
        // The hold form is preferred, with the sale form as fallback.
        val form = FormRegistry.find("hold", app)
            ?: FormRegistry.find("sale", app)!!
        val note = if (known)
            "هتستنى في الفواتير المعلقة لحد ما الزبون ييجي - مش بيع ومفيش حركة رصيد"
        else "«$display» مش مسجل كعميل - هتتعلق بالاسم ده زي ما قلته، ومش بيع"
        // At most 3 rows show quantity times current price.
        val rows = lines.take(3).map {
            val prod = pbc[it.code]
            "${prod?.name ?: it.code}: ${it.qty} × ${money(prod?.salePrice ?: 0.0)} ج"
        }
        // No undo write is passed, only the cancel text, and the card is marked as a draft
        // invoice.
        return AssistantCommand.PendingWrite(
            form,
            Write.HoldInvoice(display, lines),
            summary,
            "زر واحد يلغي الفاتورة المعلقة",
            null,
            note,
            null,
            null,
            title,
            rows,
            "أسعار البيع دلوقتي",
            Card.Kind.DRAFT_INVOICE)
    }

    /** Return: advice card for an invoice, or ask which invoice. */
    private fun returnCommand(sn: String): AssistantCommand? {
        // Null unless a return verb starts the text. After that, every path returns a command.
        val result = Regex("^(?:رجع|ارجع|ارجاع|مرتجع)\\s+(.+)$").find(sn)
            ?: return null
        val body = result.groupValues[1].trim()
        // A whole body like "invoice [number] #N" gives advice for that invoice with no item or
        // quantity.
        Regex("^(?:ال)?فاتوره\\s+(?:رقم\\s+)?#?(\\S+)$").find(body)?.let { m ->
            return AssistantCommand.ShowCard(
                eng.returnAdvice(m.groupValues[1], null, null))
        }
        // The form is an optional quantity, an item, then "from invoice N". A missing quantity
        // reaches returnAdvice as null.
        Regex("^(?:([0-9]+)\\s+)?(.+?)\\s+من\\s+(?:ال)?فاتوره\\s+(?:رقم\\s+)?#?(\\S+)$").find(body)?.let { m ->
            return AssistantCommand.ShowCard(
                eng.returnAdvice(m.groupValues[3],
                    m.groupValues[2].trim(),
                    m.groupValues[1].toIntOrNull()))
        }
        // A quantity and item without an invoice are echoed back inside the example, so the user
        // can repeat the command with a number.
        Regex("^([0-9]+)\\s+(.+)$").find(body)?.let { m ->
            val qty = m.groupValues[1]
            val name = m.groupValues[2].trim()
            return AssistantCommand.Answer(
                "مرتجع من أنهي فاتورة؟ قول: «ارجع $qty $name من فاتورة 1024».")
        }
        // Any other body gets a generic request for the invoice number.
        return AssistantCommand.Answer(
            "مرتجع من أنهي فاتورة؟ قول: «ارجع فاتورة 1024» أو «ارجع 2 زيت من فاتورة 1024».")
    }
}
