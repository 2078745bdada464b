package com.sydevia.assistant

import kotlin.math.abs
import kotlin.math.ceil

/**
 * محرك المساعد: يبني البطاقات من طبقة البيانات + مزوّد النموذج.
 * لا كتابات هنا إطلاقاً؛ التوصيات فقط، والكتابة بتأكيد لاحق.
 */
class AssistantEngine(
    private val ds: AssistantDataSource,
    private val provider: AssistantModelProvider,
    private val todayEpochDay: Long,
    /** أسعار العروض النشطة أصلاً - منها بنستبعد. */
    private val offerPrices: Map<String, Double>,
) {

    // ----- عرض مخفضات تصفية راكدة ---------------------------------------

    fun deadStockOffers(days: Int, maxCards: Int): List<Card> {
        val products = ds.products()
        if (products.isEmpty()) return emptyList()
        // Loads at least 90 days of sales even for a shorter window, because the "not sold in the
        // last 90 days" wording below depends on that span.
        val sales = ds.salesHistory(maxOf(days, 90))
        val analysis = DeadStock.analyze(products, sales, todayEpochDay, days)
        if (analysis.thinReason != null) {
            return listOf(
                Card(
                    kind = Card.Kind.SUMMARY,
                    title = "لسه بدري على كشف الأصناف الواقفة",
                    body = analysis.thinReason,
                    reason = "قاعدة ثابتة: من غير مبيعات كفاية مفيش فرق بين صنف واقف ومحل لسه بدأ",
                    sourceWindow = "مبيعات 90 يوم",
                )
            )
        }
        // تجاهل ما لديه عرض نشط.
        val eligible = analysis.candidates.filter { c ->
            val active = offerPrices[c.product.code]
            // Drops a candidate whose active offer price matches its current sale price within
            // 0.005, since that offer is already applied. A different active price keeps it
            // eligible.
            active == null || abs(active - c.product.salePrice) >= 0.005
        }
        if (eligible.isEmpty()) {
            // No card at all when nothing is eligible and no product was rejected for a discount.
            if (analysis.noOffer.isEmpty()) return emptyList()
            val names = analysis.noOffer.take(3).joinToString("، ") { it.product.name }
            // A null cost counts as missing, the same as zero or negative.
            val miss = analysis.noOffer.count { (it.product.cost ?: 0.0) <= 0 }
            // The edit-form action appears only when exactly one product was rejected and it lacks
            // a cost. With several, the card has no action.
            val fixForm = analysis.noOffer.singleOrNull()
                ?.takeIf { (it.product.cost ?: 0.0) <= 0 }
                ?.let { Card.Action.PrefillForm("product.edit", mapOf("code" to it.product.code)) }
            return listOf(
                Card(
                    kind = Card.Kind.ALERT,
                    title = if (miss > 0) "أصناف واقفة من غير سعر شراء" else "أصناف واقفة بس الخصم مش حله",
                    body = if (miss > 0)
                        "عندك $miss صنف مباعش من $days يوم ومفيش سعر شراء مسجل له: $names. سجّل سعر الشراء الأول - من غيره أي خصم هيكون تخمين ممكن يخسّرك."
                    else
                        "عندك ${arCount(analysis.noOffer.size, "صنف واحد", "صنفين", "أصناف")} مباعش من $days يوم وسعره على تكلفته: $names. أي خصم هينزلك تحت التكلفة - الحل ربطه في عرض مع صنف شغال أو رده للمورد.",
                    actionLabel = if (fixForm != null) "سجّل سعر الشراء" else null,
                    action = fixForm,
                    reason = analysis.noOffer[0].noOfferReason,
                    bullets = analysis.noOffer.take(3).map { "${it.product.name}: ${it.noOfferReason}" },
                    sourceWindow = "مبيعات $days يوم",
                )
            )
        }
        // Counts sale rows per code, not units sold. The partner picked below can still have zero
        // sales, and ties keep the first product.
        val soldSet = sales.groupingBy { it.code }.eachCount()
        val byCode = products.associateBy { it.code }
        // Cards follow the analysis order, cut to maxCards.
        return eligible.take(maxCards).map { c ->
            val p = c.product
            // Without a cost value, capital is valued at sale price, and the basis label follows
            // the same choice.
            val capital = c.capitalAtCost ?: c.capitalAtSale
            val basis = if (c.capitalAtCost != null) "بسعر التكلفة" else "بسعر البيع"
            // ذكاء حزم: أكثر صنف مبيعاً من نفس الفئة ممكن يتربط بالواقف.
            val partner = products.filter { it.category == p.category && it.code != p.code }
                .maxByOrNull { soldSet[it.code] ?: 0 }
                ?.takeIf { byCode.containsKey(it.code) }
            // سبب بيانات: سطر واحد صادق لكل صنف.
            val lastSale = if (c.daysSinceLastSale == null) "مباعش ولا مرة في آخر 90 يوم"
                else "آخر بيعة له من ${c.daysSinceLastSale} يوم"
            val body = buildString {
                append(provider.offerCopy(p, c.pct))
                append(" السعر من ${fmt(p.salePrice)} لـ ${money(c.newPrice)} ج.")
                if (partner != null) {
                    append(" ممكن يتربط بـ«${partner.name}» في عرض واحد.")
                }
            }
            val note = buildString {
                append("$lastSale - رصيده ${p.qty} قطعة واقفة بـ ${money(capital)} ج $basis")
                // Expiry is mentioned only within 30 days. Zero or less means it has already
                // expired.
                if (c.daysToExpiry != null && c.daysToExpiry <= 30) {
                    append(if (c.daysToExpiry <= 0) " - الصلاحية خلصت"
                    else " - الصلاحية باقي عليها ${c.daysToExpiry} يوم")
                }
                // A missing cost note takes precedence over the clamped-by-cost note.
                if (p.cost == null || p.cost <= 0) append(" - ${DeadStock.noCostNote(p)}")
                else if (c.clampedByCost) append(" - ${DeadStock.clampedNote(p, c.pct)}")
            }
            Card(
                kind = Card.Kind.OFFER,
                title = "صنف رايق: ${p.name}",
                body = body,
                reason = note,
                actionLabel = "فعّل العرض",
                // نية، مش كتابة: الحفظ بيستنى تأكيد المستخدم، ومعاه النسخة القديمة للرجوع.
                action = Card.Action.ConfirmWrite(
                    Write.SaveProduct(p.copy(salePrice = c.newPrice)),
                    Write.SaveProduct(p),
                ),
                tag = "action",
                proposedPrice = money(p.salePrice) + " ج",
                newPrice = money(c.newPrice) + " ج",
                bullets = buildList {
                    if (partner != null) add("اقتراح ربط: ${partner.name}")
                    if (p.cost != null && p.cost > 0) add("التكلفة ${money(p.cost)} ج - السعر الجديد فوقها")
                },
                sourceWindow = "مبيعات $days يوم",
                preview = "ابدأ بيه: واقف عليه ${money(capital)} ج وبيتصرف بـ ${c.pct} في المية.",
            )
        }
    }

    // ----- مسودات طلبية شراء --------------------------------------------

    fun purchaseOrderDrafts(): List<Card> {
        // معدّل البيع من 30 يوم كـ velocity.
        val soldLast30 = ds.salesHistory(30).groupBy { it.code }.mapValues { (_, v) -> v.sumOf { it.qty } }
        val lines = ds.products().mapNotNull { p ->
            val sold30 = soldLast30[p.code] ?: 0
            // Units per day over 30 days, for example 45 sold gives 1.5.
            val velocity = sold30 / 30.0
            // Skips products with no sales, which also avoids dividing by zero below.
            if (velocity <= 0) return@mapNotNull null
            val daysLeft = p.qty / velocity
            // For example, 10 on hand at 1.5 per day lasts about 6.7 days, so it is included.
            if (daysLeft >= 7) return@mapNotNull null // الرصيد يكفي أسبوع: مش محتاج
            // Covers 14 days: ceil(1.5 × 14) = 21, so need is 21 − 10 = 11. Because on-hand is
            // below 7 days of sales, need is always at least 1.
            val target = ceil(velocity * 14).toInt() // تغطية 14 يوم
            val need = (target - p.qty).coerceAtLeast(1)
            DraftPO.PoLine(p.code, p.name, need, p.qty, velocity)
        }
        if (lines.isEmpty()) return emptyList()
        // Fastest sellers come first, since the body shows only the first four.
        val draft = DraftPO(lines.sortedByDescending { it.dailyVelocity }, "اقتراح طلبية - تغطية 14 يوم")
        val body = buildString {
            append("دول ${arCount(lines.size, "صنف واحد", "صنفين", "أصناف")} هيخلصوا خلال أسبوع: ")
            // Days left are cut down to whole days, so 6.7 shows as 6.
            append(draft.lines.take(4).joinToString("، ") { "${it.name} (يكفي ≈ ${if (it.dailyVelocity > 0) (it.onHand / it.dailyVelocity).let { d -> d.toInt() } else 0} يوم) - اطلب ${it.suggestedQty}" })
            if (lines.size > 4) append(" وغيرهم.")
        }
        return listOf(
            Card(
                kind = Card.Kind.DRAFT_PO,
                title = "مسودة طلبية شراء",
                body = body,
                reason = "دول ${arCount(lines.size, "صنف واحد", "صنفين", "أصناف")} رصيدهم يكفي أقل من 7 يوم بمعدل بيعهم الحالي",
                bullets = draft.lines.map { "${it.name}: رصيد ${it.onHand} - بيبيع ${fmt(it.dailyVelocity)} في اليوم - اطلب ${it.suggestedQty}" },
                sourceWindow = "مبيعات 30 يوم",
            )
        )
    }

    // ----- مسودة فاتورة --------------------------------------------------

    /** يحوّل السلة لمسودة فاتورة مفتوحة في شاشة البيع (مش بتكتب - بتفتحها بس). */
    fun draftInvoice(cart: List<CartLine>): Card? {
        if (cart.isEmpty()) return null
        val byCode = ds.products().associateBy { it.code }
        var total = 0.0
        val names = mutableListOf<String>()
        val lines = mutableListOf<Map<String, Any>>()
        for (c in cart) {
            // One unknown code cancels the whole draft.
            val p = byCode[c.code] ?: return null // صنف غير موجود = مسودة ناقصة
            // The total uses the stored sale price of each product.
            total += p.salePrice * c.qty
            names.add("${p.name} عدد ${c.qty}")
            lines.add(mapOf("code" to p.code, "qty" to c.qty))
        }
        return Card(
            kind = Card.Kind.DRAFT_INVOICE,
            title = "مسودة فاتورة",
            body = names.joinToString("، ") + " - الإجمالي ${money(total)} ج",
            actionLabel = "افتحها في شاشة البيع",
            action = Card.Action.PrefillForm(formId = "sale", params = mapOf("lines" to lines)),
        )
    }

}
