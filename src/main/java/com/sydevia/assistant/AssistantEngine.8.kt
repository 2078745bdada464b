package com.sydevia.assistant

class AssistantEngine(
    private val ds: AssistantDataSource,
    private val stateStore: AssistantStateStore,
) {
    // ── كارت "الأصناف الناقصة" ──
    // أصناف رصيدها قليل (<=3) اتباعت خلال آخر N يوم.
    // ترتيب: رصيد أقل الأول.
    fun runningOut(days: Int, maxLines: Int): Card {
        val sold = ds.salesHistory(days).groupBy { it.code }.mapValues { (_, s) -> s.sumOf { it.qty } }
        val low = ds.products()
            .filter { (sold[it.code] ?: 0) > 0 && it.qty <= 3 }
            .sortedBy { it.qty }
        if (low.isEmpty()) {
            return Card(Card.Kind.SUMMARY, "النواقص", "مفيش أصناف شغالة رصيدها قليل.")
        }
        val shown = low.take(maxLines)
        return Card(
            Card.Kind.ALERT, "أصناف قربت تخلص",
            shown.joinToString("\n") { "${it.name}: فاضل ${it.qty}" } +
                (if (low.size > maxLines) "\nوغيرهم ${low.size - maxLines}." else ""),
            actionLabel = "اعمل طلبية",
            action = Card.Action.PrefillForm("stock", emptyMap()),
            evidence = "أصناف لسه بتتباع ورصيدها 3 قطع أو أقل",
            tier = "action",
            details = shown.map { "${it.name}: فاضل ${it.qty}" },
            topLine = "مبيعات ${days} يوم + رصيد الفرع",
            nextStep = "راجع الطلبية على " + arCount(low.size, "صنف واحد", "صنفين", "أصناف") +
                "، أسرعهم ${low.first().name}.",
        )
    }

    // ════════════════════════════════════════════════════════════════
    //  اقتراحات سلة الكاشير الحيّة
    // ════════════════════════════════════════════════════════════════

    /**
     * بينادي [liveSuggestions] ويبلع أي Throwable - الاقتراح الفاشل
     * بيرجع لستة فاضية والكاشير يكمل بيعه عادي.
     */
    fun onCartChanged(cart: List<CartLine>, customerId: String? = null): List<Card> = try {
        // Throwable also catches Errors, so nothing from the suggestions reaches the cashier flow.
        liveSuggestions(cart, customerId)
    } catch (t: Throwable) {
        emptyList()
    }

    // ════════════════════════════════════════════════════════════════
    //  المرتجع الذكي
    // ════════════════════════════════════════════════════════════════

    /**
     * بتدور على الفاتورة بالرقم اللي المستخدم قاله وترجعله ملخص المرتجع منها.
     * الدالة دي read-only صرف - مبتكتبش ولا حرف، ومبترجعش Card.Action.ConfirmWrite.
     */
    fun returnAdvice(invoiceQuery: String, productName: String?, qty: Int?): Card {
        // A failed lookup is treated the same as no match.
        val invoices = runCatching { ds.findInvoices(invoiceQuery) }.getOrDefault(emptyList())
        if (invoices.isEmpty()) {
            return Card(
                Card.Kind.ALERT,
                "مفيش فاتورة تطابق «${invoiceQuery}»",
                if (ds.hasInvoices) {
                    "دورت في فواتير المحل ومفيش فاتورة بالرقم ده."
                } else {
                    "لسه مش متوصل بفواتير المحل."
                },
                evidence = "المرتجع لازم يبدأ من فاتورة حقيقية، مش من رقم في دماغي",
            )
        }
        // The code never picks among several matches. It lists at most the first three.
        if (invoices.size > 1) {
            return Card(
                Card.Kind.SUMMARY,
                "فيه ${invoices.size} فاتورة تطابق «${invoiceQuery}»",
                invoices.take(3).joinToString("\n") { "#${it.number}" + if (it.date.isNotBlank()) " - ${it.date}" else "" },
                evidence = "قول رقم الفاتورة بالظبط عشان المرتجع ميروحش على فاتورة غلط",
            )
        }

        val invoice = invoices.first()
        val lines = runCatching { ds.invoiceLines(invoice.number) }.getOrDefault(emptyList())
        if (lines.isEmpty()) {
            return Card(
                Card.Kind.SUMMARY,
                "فاتورة ${invoice.number}",
                "مقدرتش أقرأ سطور الفاتورة دي، فمش هحسب مبلغ المرتجع.",
                actionLabel = "افتح المرتجعات",
                action = Card.Action.OpenForm("returns"),
                evidence = "مفيش حساب من غير السطور - افتحها وأنا مش هخمن",
            )
        }
        val target = productName?.let { q ->
            val nq = q.normalizeAr()
            // An exact code match wins over the fuzzy name match. The name match accepts
            // containment in either direction and takes the first line that fits.
            lines.firstOrNull { it.code == q }
                ?: lines.firstOrNull { it.name.normalizeAr().let { ns -> ns.contains(nq) || nq.contains(ns) } }
        }
        if (productName != null && target == null) {
            return Card(
                Card.Kind.ALERT,
                "«$productName» مش في فاتورة ${invoice.number}",
                "الفاتورة فيها: " + lines.take(4).joinToString("، ") { it.name },
                evidence = "مرتجع لصنف مش في الفاتورة دي مش هينفع",
            )
        }
        val returnLines = if (target != null) listOf(target) else lines
        // The spoken qty overrides the line quantity only for a single matched product. With no
        // product named, the whole invoice is summed. For example, a unit price of 25 with qty 2
        // gives 50.
        val amount = returnLines.sumOf { it.unitPrice * (if (target != null && qty != null) qty else it.qty) }
        return Card(
            kind = Card.Kind.SUMMARY,
            title = "مرتجع من فاتورة ${invoice.number}",
            body = returnLines.joinToString("، ") {
                "${it.name} ×${if (target != null && qty != null) qty else it.qty} (${money(it.unitPrice * if (target != null && qty != null) qty else it.qty)} ج)"
            } + " - الفاتورة ${money(invoice.total)} ج" +
                (invoice.customerName?.let { " للعميل $it" } ?: ""),
            actionLabel = "افتح المرتجعات",
            action = Card.Action.OpenForm("returns"),
            evidence = "المرتجع بيشيل الصنف من الفاتورة ويرجّعه للمخزون، ومفيش تراجع بعد الحفظ - كمّله من شاشة المرتجعات",
            tier = "action",
            // مبلغ المرتجع المحسوب من السطور.
            amountLabel = "${money(amount)} ج",
            topLine = "فاتورة ${invoice.number}" + if (invoice.date.isNotBlank()) " - ${invoice.date}" else "",
        )
    }

    // ════════════════════════════════════════════════════════════════
    //  تنفيذ الكروت والتراجع
    // ════════════════════════════════════════════════════════════════

    /** يحفظ حالة التنفيذ (الكروت المنفذة، أسعار العروض، مراجع الحفظ) - best-effort. */
    private fun persistState() {
        try {
            // Snapshots are passed, so later mutations of the live collections don't leak into
            // what was handed over.
            stateStore.saveExecuted(executedCards.toSet())
            stateStore.saveOfferPrices(offerPrices.toMap())
            stateStore.saveWriteRefs(writeRefs.toMap())
        } catch (_: Throwable) {
            // best-effort - فشل الحفظ بيتجاهل.
        }
    }

    /**
     * بيسجّل رقم العملية لكارت اتنفذ ويحفظ الحالة.
     * null/فاضي = متسجلش حاجة.
     */
    fun noteExecuted(card: Card, reference: String?) {
        if (!reference.isNullOrBlank()) {
            // A later reference for the same card replaces the earlier one.
            writeRefs[cardId(card)] = reference
            persistState()
        }
    }

    /**
     * بيرجع سبب صريح لو التراجع عن كارت اتنفذ مش ممكن، أو null لو ممكن.
     * المخزون بيتفحص وقت طلب التراجع مش وقت صنع الكارت.
     */
    fun canUndo(card: Card): String? {
        val exec = card.action as? Card.Action.ConfirmWrite
            ?: return "الكارت ده مفيهوش حفظ أصلاً"
        when (val w = exec.write) {
            is Write.ReceiveStock -> {
                val byCode = runCatching { ds.products().associateBy { it.code } }.getOrElse { emptyMap() }
                // A product that is missing or unreadable counts as 0 in stock and blocks the
                // undo. For example, receiving 5 when only 3 are left now blocks it.
                val broken = w.lines.firstOrNull { (byCode[it.code]?.qty ?: 0) < it.qty }
                return if (broken != null) {
                    val name = byCode[broken.code]?.name ?: broken.code
                    "مش هينفع أرجّع الكل: «$name» اتباع منه، فاضل ${byCode[broken.code]?.qty ?: 0} من ${broken.qty}."
                } else null
            }
            is Write.HoldInvoice -> {
                // من غير رقم الفاتورة المعلقة مش هنعرف نلغي أنهي فاتورة.
                return if (writeRefs[cardId(card)] == null) {
                    "التطبيق مردّش رقم الفاتورة المعلقة، فتلغيها من شاشة الفواتير المعلقة."
                } else null
            }
            else -> if (exec.undo == null) return "مفيش تراجع أوتوماتيك للحركة دي"
        }
        return null
    }

    /** معرّف ثابت لأي كارت بنعرضه (بيدخل في "هل دي نقرة جديدة ولا تكرار؟"). */
    fun cardId(card: Card): String {
        // Every field that is shown goes into the id. A card whose body changes, for example a new
        // quantity, gets a new id and counts as unexecuted. The nonce separates cards whose text
        // is otherwise identical.
        val bytes = "${card.kind.name}|${card.title}|${card.body}|${card.actionLabel ?: ""}|${card.nonce ?: ""}"
            .toByteArray(Charsets.UTF_8)
        // هاش FNV-1a بـ 64 بت
        var hash = -3750763034362895579L
        for (b in bytes) {
            // Byte.toLong() sign-extends, so the non-ASCII UTF-8 bytes of Arabic text feed
            // negative values into the hash. Stored executed ids depend on this exact arithmetic,
            // so any change to it orphans every saved id.
            hash = (hash xor b.toLong()) * 1099511628211L
        }
        return hash.toString(16)
    }

    /** الكارت ده اتنفذ قبل كده ولا لأ؟ */
    fun isExecuted(card: Card): Boolean = cardId(card) in executedCards

    /**
     * سجّل الكارت ده إنه اتنفذ. ترجع الحركة اللي متسجلت، أو null لو الكارت
     * ده مكنش قابل للتنفيذ أصلاً أو كان اتنفذ قبل كده (عشان يمنع ازدواج الضغط).
     */
    fun execute(card: Card): Card.Action.ConfirmWrite? {
        val exec = card.action as? Card.Action.ConfirmWrite ?: return null
        val id = cardId(card)
        // add() returns false when the id is already there, so a second tap on the same card
        // returns null. The card is marked before the caller performs the write.
        if (!executedCards.add(id)) return null
        // لو الحركة دي خفّضت سعر البيع، نسجّل سعر العرض.
        if (exec.write is Write.SaveProduct && exec.undo is Write.SaveProduct) {
            val offer = exec.write.product
            // An offer price is recorded only when write and undo touch the same code and the new
            // sale price is lower. For example, 50 → 40 records 40, while 40 → 50 records nothing.
            if (offer.code == exec.undo.product.code && offer.salePrice < exec.undo.product.salePrice) {
                offerPrices[offer.code] = offer.salePrice
            }
        }
        persistState()
        return exec
    }

    /** يشيل من اللستة أي كارت خلص تنفيذه. */
    fun pruneExecuted(cards: List<Card>): List<Card> = cards.filterNot { isExecuted(it) }

    /** يفك علامة التنفيذ عن كارت. */
    fun reopenCard(card: Card): Boolean = executedCards.remove(cardId(card))

}
