/*
 * Builds the assistant's cards from AssistantDataSource reads, with some wording supplied by
 * AssistantModelProvider. The cards cover live cart suggestions, dead-stock offers, purchase-order
 * drafts, sales and stock summaries, branch price comparisons and return advice. Any change to
 * shop data is only offered as a Card.Action.ConfirmWrite that pairs the write with its undo. The
 * caller passes a confirmed card to execute, which marks it by its cardId content hash so a
 * repeated tap returns null, and records a lowered sale price as an active offer. noteExecuted
 * stores the reference the app returns for a write, canUndo checks whether reversal is still
 * possible, and undoExecuted clears those marks and returns the reversing write. The executed set,
 * offer prices and write references are loaded from AssistantStateStore when the engine is built,
 * shared by these methods and by deadStockOffers, and saved back after each change.
 */
package com.sydevia.assistant

import kotlin.math.abs
import kotlin.math.ceil

/**
 * محرك المساعد: يبني البطاقات من طبقة البيانات + مزوّد النموذج.
 * لا كتابات هنا إطلاقاً؛ التوصيات فقط، والكتابة بتأكيد لاحق.
 */
class AssistantEngine(
    private val ds: AssistantDataSource,
    private val provider: AssistantModelProvider = FallbackProvider(null),
    val todayEpochDay: Long,
    private val stateStore: AssistantStateStore = InMemoryStateStore(),
) {
    // الكروت اللي اتنفّذت، محمّلة من الحافظة.
    private val executedCards = HashSet<String>(stateStore.loadExecuted())

    // أسعار العروض المحفوظة، محمّلة من الحافظة.
    private val offerPrices = stateStore.loadOfferPrices().toMutableMap()

    // مراجع الكتابة المحفوظة، محمّلة من الحافظة.
    private val writeRefs = stateStore.loadWriteRefs().toMutableMap()


    /**
     * اقتراحات لحظية مبنية على محتوى السلة دلوقتي (3 كروت بالكتير):
     * 1. يتباع معاه كتير 2. أصناف الزبون المعتادة 3. الأكثر مبيعًا من نفس القسم 4. رصيد قليل في السلة
     */
    fun liveSuggestions(cart: List<CartLine>, customerId: String? = null): List<Card> {
        // An empty cart returns no suggestions at all, which also guarantees that step 3's
        // cart.last() always has an element to read.
        if (cart.isEmpty()) return emptyList()
        // Every suggestion below excludes codes already in the cart, so this set is the shared
        // filter for steps 1 to 3.
        val cartCodes = cart.map { it.code }.toSet()
        // If two products share a code, associateBy keeps the last one, so only that product can
        // be suggested or alerted for that code.
        val byCode = ds.products().associateBy { it.code }
        val out = mutableListOf<Card>()

        // 1) الصنف اللي بيتباع أكتر مع اللي في السلة في آخر 60 يوم
        val window = 60
        // The same 60-day history is reused in step 3 to rank the category, so both cards cite the
        // same window in their source text.
        val sales = ds.salesHistory(window)
        val companions = HashMap<String, Int>()
        // Co-occurrence is counted in both directions. If a record's own code is in the cart, each
        // of its companion codes outside the cart gets +1. Example: cart {A}, records A with [B,
        // C] and D with [A] give B=1, C=1 and D=1.
        sales.forEach { rec ->
            if (rec.code in cartCodes) rec.withCodes.forEach { if (it !in cartCodes) companions[it] = (companions[it] ?: 0) + 1 }
            // This is the reverse direction: a record whose own code is outside the cart but lists
            // any cart code adds exactly 1 to its own code, however many cart codes it lists.
            if (rec.withCodes.any { it in cartCodes } && rec.code !in cartCodes) {
                companions[rec.code] = (companions[rec.code] ?: 0) + 1
            }
        }
        // Only the single highest count is considered. Ties keep HashMap iteration order, because
        // sortedByDescending is stable over an unspecified order. If the winner is missing from
        // the catalogue or has qty ≤ 0, no companion card is produced; the runner-up is not tried.
        companions.entries.sortedByDescending { it.value }.firstOrNull()?.let { (code, count) ->
            byCode[code]?.takeIf { it.qty > 0 }?.let { p ->
                out += Card(Card.Kind.SUGGESTION, "يتباع معاه كتير",
                    "اللي بياخدوا ده بياخدوا معاه «${p.name}» بـ ${money(p.salePrice)} ج - اتباعوا مع بعض $count مرة.",
                    "ضيفه", Card.Action.AddToCart(code, 1), why = "اتباعوا مع بعض $count مرة في آخر $window يوم",
                    severity = "action", source = "مبيعات $window يوم")
            }
        }

        // 2) أكتر صنف الزبون اشتراه في آخر 180 يوم ومش في السلة
        if (customerId != null) {
            // The customer's last 180 days are counted by records per code, not by quantity, so
            // one line of 10 units counts the same as one line of 1.
            val cust = ds.customerHistory(customerId, 180)
            // Unlike step 1, unknown and out-of-stock codes are removed before the maximum is
            // taken. An out-of-stock favourite therefore falls through to the customer's next most
            // frequent product in stock.
            cust.groupingBy { it.code }.eachCount()
                .filterKeys { it !in cartCodes }.entries
                .mapNotNull { (code, cnt) -> byCode[code]?.takeIf { it.qty > 0 }?.let { it to cnt } }
                .maxByOrNull { (_, cnt) -> cnt }?.let { (p, cnt) ->
                    out += Card(Card.Kind.SUGGESTION, "الزبون بياخدها دايمًا", "«${p.name}» من أصناف الزبون ده المعتادة بـ ${money(p.salePrice)} ج.",
                        "ضيفها", Card.Action.AddToCart(p.code, 1),
                        why = "الزبون ده اخدها $cnt مرة في آخر 6 شهور",
                        severity = "action", source = "مشتريات الزبون")
                }
        }

        // 3) الأكثر مبيعًا من نفس قسم آخر صنف في السلة
        cart.last().let { key ->
            val last = byCode[key.code]
            // Step 3 keys only on the last cart line; if that code is not in the catalogue, no
            // category card is produced, even if earlier lines are known.
            if (last != null) {
                // Popularity here is the number of sale records per code in the 60-day window, not
                // the units sold.
                val saleCounts = sales.groupingBy { it.code }.eachCount()
                // Candidates share the last item's category, are not in the cart and have stock.
                // Products with no sales count as 0, so a category with no sales still yields its
                // first product in byCode order, because maxByOrNull keeps the first maximum.
                byCode.values.filter { it.category == last.category && it.code !in cartCodes && it.qty > 0 }
                    .maxByOrNull { saleCounts[it.code] ?: 0 }
                    ?.let {
                        // This card carries no why line, unlike the other suggestion cards, and
                        // cites the same 60-day source as step 1.
                        out += Card(Card.Kind.SUGGESTION, "من نفس القسم",
                            "«${it.name}» أكثر صنف بيبيع في قسم ${last.category} بـ ${money(it.salePrice)} ج.",
                            "ضيفه", Card.Action.AddToCart(it.code, 1), severity = "action", source = "مبيعات $window يوم")
                    }
            }
        }

        // 4) رصيد قليل في السلة (≤3)
        for (line in cart) {
            // Cart lines whose code is not in the catalogue are skipped rather than stopping the
            // scan.
            val p = byCode[line.code] ?: continue
            // Only stock of 1 to 3 counts; zero or negative stock never raises this alert.
            if (p.qty in 1..3) {
                // The alert has no action label and no action, so customerPick never selects it
                // and execute returns null for it.
                out += Card(Card.Kind.ALERT, "رصيد قليل", "«${p.name}» فاضل منه ${p.qty} بس - لو بيبيع كويس، اعمل طلبية.",
                    null, null, why = "فاضل ${p.qty} بس في الرصيد", source = "رصيد الفرع")
                // Only the first low-stock line in cart order produces an alert.
                break
            }
        }
        // Cards are kept in step order: companion, customer habit, category, low stock. When all
        // four exist, the low-stock alert is the one dropped by take(3).
        return out.take(3)
    }

    /** أول اقتراح إضافة للسلة، معروض كاختيار للزبون. */
    fun customerPick(cart: List<CartLine>, customerId: String? = null): Card? {
        // Runs the whole suggestion pipeline again, with fresh data-source reads, and takes the
        // first card whose action is AddToCart; with no such card the result is null.
        val pick = liveSuggestions(cart, customerId).firstOrNull { it.action is Card.Action.AddToCart } ?: return null
        // The cast repeats the type the filter above just checked.
        val code = (pick.action as Card.Action.AddToCart).code
        // The product is looked up again to show its name and price; if it has left the catalogue
        // since the suggestion was built, the result is null.
        val product = ds.products().firstOrNull { it.code == code } ?: return null
        return Card(Card.Kind.CUSTOMER_PICK, product.name,
            "اختيار مناسب لطلبك - ${money(product.salePrice)} ج", null, null, true)
    }


    // ----- عرض مخفضات تصفية راكدة ---------------------------------------

    fun deadStockOffers(days: Int = 30, maxCards: Int = 3): List<Card> {
        // With no products there is nothing to analyse, and no card is returned, not even the
        // summary card used for thin data.
        val products = ds.products()
        if (products.isEmpty()) return emptyList()
        // The history always spans at least 90 days, matching the "not sold in the last 90 days"
        // wording. A larger days value widens it to that many days.
        val sales = ds.salesHistory(maxOf(days, 90))
        // Only three parts of the analysis are used below: thinReason, the offer candidates, and
        // the noOffer list with a reason per product.
        val analysis = DeadStock.analyze(products, sales, todayEpochDay, days)
        // When the analysis reports too little data, a single summary card stating that reason
        // replaces every offer.
        if (analysis.thinReason != null) {
            return listOf(
                Card(
                    kind = Card.Kind.SUMMARY,
                    title = "لسه بدري على كشف الأصناف الواقفة",
                    body = analysis.thinReason,
                    why = "قاعدة ثابتة: من غير مبيعات كفاية مفيش فرق بين صنف واقف ومحل لسه بدأ",
                    source = "مبيعات 90 يوم",
                )
            )
        }
        // تجاهل ما لديه عرض نشط.
        val eligible = analysis.candidates.filter { c ->
            val active = offerPrices[c.product.code]
            // A candidate is hidden only while its recorded offer price still matches the current
            // sale price within 0.005. Example: offer 45.0 and price 45.004 is hidden; if the
            // price has since been set to 50, the product becomes eligible again.
            active == null || abs(active - c.product.salePrice) >= 0.005
        }
        // With no eligible candidate, the result is one alert about the noOffer products, or
        // nothing if that list is empty too.
        if (eligible.isEmpty()) {
            if (analysis.noOffer.isEmpty()) return emptyList()
            // Up to three product names are joined for the body; the remaining products are
            // reflected only in the counts.
            val names = analysis.noOffer.take(3).joinToString("، ") { it.product.name }
            // Counts noOffer products whose cost is missing or not positive. Any such product
            // switches the title and body to the missing-cost wording.
            val miss = analysis.noOffer.count { (it.product.cost ?: 0.0) <= 0 }
            // The product-edit form action is offered only when exactly one noOffer product exists
            // and it lacks a positive cost. With two or more, the alert has no action.
            val fixForm = analysis.noOffer.singleOrNull()
                ?.takeIf { (it.product.cost ?: 0.0) <= 0 }
                ?.let { Card.Action.PrefillForm("product.edit", mapOf("code" to it.product.code)) }
            // The why line uses the first noOffer product's reason, and detail lists reasons for
            // up to three.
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
                    why = analysis.noOffer[0].noOfferReason,
                    detail = analysis.noOffer.take(3).map { "${it.product.name}: ${it.noOfferReason}" },
                    source = "مبيعات $days يوم",
                )
            )
        }
        // Bundle partners are ranked by record counts over the same widened history (at least 90
        // days), not by units.
        val saleCounts = sales.groupingBy { it.code }.eachCount()
        val byCode = products.associateBy { it.code }
        // At most maxCards offers are returned, in the order the analysis listed the candidates.
        return eligible.take(maxCards).map { c ->
            val p = c.product
            // Tied-up capital is shown at cost when the analysis could compute it, otherwise at
            // sale price, and the basis text follows the same choice.
            val capital = c.capitalAtCost ?: c.capitalAtSale
            val basis = if (c.capitalAtCost != null) "بسعر التكلفة" else "بسعر البيع"
            // ذكاء حزم: أكثر صنف مبيعاً من نفس الفئة ممكن يتربط بالواقف.
            val partner = products.filter { it.category == p.category && it.code != p.code }
                .maxByOrNull { saleCounts[it.code] ?: 0 }
                ?.takeIf { byCode.containsKey(it.code) }
            // سبب بيانات: سطر واحد صادق لكل صنف.
            val lastSale = if (c.daysSinceLastSale == null) "مباعش ولا مرة في آخر 90 يوم"
                else "آخر بيعة له من ${c.daysSinceLastSale} يوم"
            // The body starts with the provider's wording for the product and percentage, then the
            // price change, then an optional bundle hint.
            val body = buildString {
                append(provider.offerCopy(p, c.pct))
                append(" السعر من ${fmt(p.salePrice)} لـ ${money(c.newPrice)} ج.")
                // The partner can be a product with zero recorded sales, because unsold products
                // count 0 and one of them is still picked when the whole category is unsold.
                if (partner != null) {
                    append(" ممكن يتربط بـ«${partner.name}» في عرض واحد.")
                }
            }
            // The note becomes the card's why: last-sale wording, stock and capital, then optional
            // expiry and cost remarks.
            val note = buildString {
                append("$lastSale - رصيده ${p.qty} قطعة واقفة بـ ${money(capital)} ج $basis")
                // The expiry remark is added only within DeadStock.EXPIRY_URGENT_DAYS; a value of
                // zero or below is worded as already expired.
                if (c.daysToExpiry != null && c.daysToExpiry <= DeadStock.EXPIRY_URGENT_DAYS) {
                    append(if (c.daysToExpiry <= 0) " - الصلاحية خلصت"
                    else " - الصلاحية باقي عليها ${c.daysToExpiry} يوم")
                }
                // A missing or non-positive cost note takes precedence over the clamped-by-cost
                // note, so at most one of the two appears.
                if (p.cost == null || p.cost <= 0) append(" - ${DeadStock.noCostNote(p)}")
                else if (c.clampedByCost) append(" - ${DeadStock.clampedNote(p, c.pct)}")
            }
            // The ConfirmWrite pairs a copy at the new price with the original product. execute
            // sees the same code with a lower price and records it in offerPrices, and that record
            // is what hides the product from later runs.
            Card(
                kind = Card.Kind.OFFER,
                title = "صنف رايق: ${p.name}",
                body = body,
                why = note,
                actionLabel = "فعّل العرض",
                // نية، مش كتابة: الحفظ بيستنى تأكيد المستخدم، ومعاه النسخة القديمة للرجوع.
                action = Card.Action.ConfirmWrite(
                    Write.SaveProduct(p.copy(salePrice = c.newPrice)),
                    Write.SaveProduct(p),
                ),
                severity = "action",
                before = money(p.salePrice) + " ج",
                after = money(c.newPrice) + " ج",
                detail = buildList {
                    // Detail lines appear only for a partner and for a positive cost, so an offer
                    // can carry an empty detail list.
                    if (partner != null) add("اقتراح ربط: ${partner.name}")
                    if (p.cost != null && p.cost > 0) add("التكلفة ${money(p.cost)} ج - السعر الجديد فوقها")
                },
                source = "مبيعات $days يوم",
                opinion = "ابدأ بيه: واقف عليه ${money(capital)} ج وبيتصرف بـ ${c.pct} في المية.",
            )
        }
    }

    // ----- مسودات طلبية شراء --------------------------------------------

    fun purchaseOrderDrafts(): List<Card> {
        // معدّل البيع من 30 يوم كـ velocity.
        val soldLast30 = ds.salesHistory(30).groupBy { it.code }.mapValues { (_, v) -> v.sumOf { it.qty } }
        // Each product's velocity is its units sold over the last 30 days divided by 30, whatever
        // the day each sale happened.
        val lines = ds.products().mapNotNull { p ->
            val sold30 = soldLast30[p.code] ?: 0
            // Example: 45 units in 30 days gives 1.5 a day. With 6 on hand that leaves 4 days, the
            // target is ceil(21) = 21, and the order is 15.
            val velocity = sold30 / 30.0
            // Products with no sales in the window are skipped, which also keeps the division
            // below away from zero.
            if (velocity <= 0) return@mapNotNull null
            // Negative stock gives negative days left, so such a product always qualifies as
            // running out.
            val daysLeft = p.qty / velocity
            // Only products with under seven days of cover get a line.
            if (daysLeft >= 7) return@mapNotNull null // الرصيد يكفي أسبوع: مش محتاج
            val target = ceil(velocity * 14).toInt() // تغطية 14 يوم
            // The order tops stock up to 14 days of cover and is at least 1. Example: stock -2 at
            // 1 a day gives target 14 and an order of 16.
            val need = (target - p.qty).coerceAtLeast(1)
            DraftPO.PoLine(p.code, p.name, need, p.qty, velocity)
        }
        if (lines.isEmpty()) return emptyList()
        // Lines are sorted by daily velocity, fastest first, so the body's first four names are
        // the fastest sellers.
        val draft = DraftPO(lines.sortedByDescending { it.dailyVelocity }, "اقتراح طلبية - تغطية 14 يوم")
        val body = buildString {
            append("دول ${arCount(lines.size, "صنف واحد", "صنفين", "أصناف")} هيخلصوا خلال أسبوع: ")
            // Days of cover in the body are truncated to a whole number, for example 4.9 days
            // shows as 4.
            append(draft.lines.take(4).joinToString("، ") { "${it.name} (يكفي ≈ ${if (it.dailyVelocity > 0) (it.onHand / it.dailyVelocity).let { d -> d.toInt() } else 0} يوم) - اطلب ${it.suggestedQty}" })
            // The trailing remark appears only when more than four lines exist; the detail list
            // below still lists every line.
            if (lines.size > 4) append(" وغيرهم.")
        }
        // A single DRAFT_PO card with no action is returned: it informs the user and writes
        // nothing.
        return listOf(
            Card(
                kind = Card.Kind.DRAFT_PO,
                title = "مسودة طلبية شراء",
                body = body,
                why = "دول ${arCount(lines.size, "صنف واحد", "صنفين", "أصناف")} رصيدهم يكفي أقل من 7 يوم بمعدل بيعهم الحالي",
                detail = draft.lines.map { "${it.name}: رصيد ${it.onHand} - بيبيع ${fmt(it.dailyVelocity)} في اليوم - اطلب ${it.suggestedQty}" },
                source = "مبيعات 30 يوم",
            )
        )
    }

    // ----- مسودة فاتورة --------------------------------------------------

    /** يحوّل السلة لمسودة فاتورة مفتوحة في شاشة البيع (مش بتكتب - بتفتحها بس). */
    fun draftInvoice(cart: List<CartLine>): Card? {
        // An empty cart has no draft.
        if (cart.isEmpty()) return null
        val byCode = ds.products().associateBy { it.code }
        var total = 0.0
        val names = mutableListOf<String>()
        val lines = mutableListOf<Map<String, Any>>()
        for (c in cart) {
            // Any cart code missing from the catalogue cancels the whole draft instead of
            // producing a partial one.
            val p = byCode[c.code] ?: return null // صنف غير موجود = مسودة ناقصة
            // The total uses the catalogue's current sale price times the cart quantity. Example:
            // 2 × 15.5 plus 1 × 9 gives 40.
            total += p.salePrice * c.qty
            names.add("${p.name} عدد ${c.qty}")
            // Only code and quantity are passed to the sale form; prices are not, so the sale
            // screen applies its own.
            lines.add(mapOf("code" to p.code, "qty" to c.qty))
        }
        // The action only prefills the sale form and is not a ConfirmWrite, so execute returns
        // null for this card.
        return Card(
            kind = Card.Kind.DRAFT_INVOICE,
            title = "مسودة فاتورة",
            body = names.joinToString("، ") + " - الإجمالي ${money(total)} ج",
            actionLabel = "افتحها في شاشة البيع",
            action = Card.Action.PrefillForm(formId = "sale", values = mapOf("lines" to lines)),
        )
    }

    /*
     * Builds the assistant's summary cards from the data source and the model provider.
     */

    fun dailySummary(): Card {
        // Today's top product is the one with the most sale records in a one-day window, not the
        // most units.
        val todaySales = ds.salesHistory(1)
        // Ties go to whichever code the HashMap yields first.
        val topCode = todaySales.groupingBy { it.code }.eachCount()
            .maxByOrNull { it.value }?.key

        val products = ds.products()
        val prodByCode = products.associateBy { it.code }
        // topName is null when there were no sales today or the top code is not in the catalogue.
        val topName = topCode?.let { prodByCode[it]?.name }
        val hist30 = ds.salesHistory(30)
        // Only the presence of a code in the last 30 days matters here, not its quantity.
        val soldCodes30 = hist30.map { it.code }.toSet()
        // Idle products have stock and no sale record in the last 30 days.
        val neverSold = products.filter { it.qty > 0 && it.code !in soldCodes30 }
        // Derived by subtraction: in-stock products minus distinct codes sold in 30 days, floored
        // at 0. Example: 10 products in stock and 4 of them sold gives 6.
        val idleCount = (products.count { it.qty > 0 } - soldCodes30.size).coerceAtLeast(0)

        // When the provider returns null, a fixed no-data sentence is used as the intro.
        val intro = provider.summaryIntro(topName, idleCount) ?: "لا توجد بيانات."

        val weekQty = HashMap<String, Int>()
        // Weekly units are summed per code and feed the three-item movers list.
        for (r in ds.salesHistory(7)) weekQty[r.code] = (weekQty[r.code] ?: 0) + r.qty
        // Movers are limited to codes present in the catalogue, which every later name lookup on
        // movers relies on.
        val movers = weekQty.entries
            .filter { prodByCode.containsKey(it.key) }
            .sortedByDescending { it.value }.take(3)

        // Idle cash is valued at sale price, not at cost.
        val cashTied = neverSold.sumOf { it.qty * it.salePrice }

        // Days of stock left for each product sold in the last 30 days; the nearest one under a week.
        val hist30b = ds.salesHistory(30)
        // Unlike soldCodes30, this sums units, because days of cover need a rate.
        val qty30 = HashMap<String, Int>()
        for (r in hist30b) qty30[r.code] = (qty30[r.code] ?: 0) + r.qty
        // Days left is stock divided by the 30-day daily rate. Example: 60 units in 30 days is 2 a
        // day; 5 on hand gives 2.5 days.
        val daysLeftOf = products.filter { (qty30[it.code] ?: 0) > 0 }.mapNotNull { p ->
            val perDay = (qty30[p.code] ?: 0) / 30.0
            if (perDay > 0) p to (p.qty / perDay) else null
        }
        // Only products under seven days qualify. The smallest value wins, so negative stock,
        // which gives negative days, ranks first.
        val nearOut = daysLeftOf.filter { it.second < 7 }.minByOrNull { it.second }

        // With idle cash to report, only the intro's first sentence is kept.
        val tiedHinted = neverSold.isNotEmpty() && cashTied > 0 && intro.contains('.')
        // The period is added back after trimming so the sentence still ends cleanly.
        val introText = if (tiedHinted) intro.substringBefore('.').trimEnd() + "." else intro

        // The lead is rewritten only when today's top product is also the week's top mover by
        // name.
        val bestAlreadyInIntro = topName != null && movers.isNotEmpty() &&
            prodByCode[movers.first().key]?.name == topName
        // The rest of the intro, after its first period, is kept only when it was not already
        // trimmed for idle cash.
        val restIntro = if (!tiedHinted && intro.contains('.')) intro.substringAfter('.').trim() else ""
        // The rewritten lead names the product with its 7-day units, then appends the remaining
        // intro text if there is any.
        val bestLead = if (bestAlreadyInIntro) {
            val mv = movers.first()
            "أكثر صنف باع النهارده وأسرعه حركة: $topName، اتباع منه ${mv.value} في آخر 7 أيام." +
                (if (restIntro.isNotEmpty()) " $restIntro" else "")
        } else introText

        // When the lead already names the top mover, it is left out of the movers line so it is
        // not repeated.
        val otherMovers = if (bestAlreadyInIntro) movers.drop(1) else movers
        val body = StringBuilder(bestLead)
        // Each mover is shown with its 7-day units formatted through fmt.
        otherMovers.takeIf { it.isNotEmpty() }?.let { top ->
            body.append("\n").append(top.joinToString("، ") { mv ->
                "${prodByCode[mv.key]?.name ?: mv.key}: ${fmt(mv.value.toDouble())}"
            })
        }
        // The idle-cash line repeats the same condition used for trimming, so the trimmed intro
        // and this line always appear together when the intro contains a period.
        if (neverSold.isNotEmpty() && cashTied > 0) {
            body.append("\n").append("كاش واقف في ${arIdle(neverSold.size)}: ${money(cashTied)} ج").append(".")
        }
        // The near-stockout line shows fractional days through fmt.
        if (nearOut != null) {
            body.append("\n").append("قرب يخلص: ${nearOut.first.name} رصيده يكفي ${fmt(nearOut.second)} يوم").append(".")
        }

        // Exactly one plan is chosen, in this priority: nearest stockout, then idle cash, then
        // keep the top mover stocked, else no movement.
        val dayPlan = when {
            nearOut != null ->
                "ابدأ بـ ${nearOut.first.name}: رصيده يكفي ${fmt(nearOut.second)} يوم."
            neverSold.isNotEmpty() && cashTied > 0 ->
                "فيه ${money(cashTied)} ج كاش واقف، صفّي الواقف الأول."
            // getValue cannot miss here, because movers holds only codes found in prodByCode.
            movers.isNotEmpty() ->
                "النهارده ماشي، خلّي ${prodByCode.getValue(movers.first().key).name} مليان."
            else -> "مفيش حركة النهارده، شوف إيه اللي واقف."
        }

        // The card has no action; its detail list is empty.
        return Card(
            kind = Card.Kind.SUMMARY,
            title = "ملخص اليوم",
            body = body.toString(),
            source = "مبيعات اليوم + 30 يوم",
            opinion = dayPlan,
            detail = arrayListOf()
        )
    }

    /**
     * A day count becomes an inclusive range ending today. Example: days = 7 covers today-6
     * through today, and days = 1 is today only.
     */
    fun salesTotal(days: Int, label: String): Card =
        salesTotal(todayEpochDay - (days - 1), todayEpochDay, label)

    // Ranks customers by priced sales over the last [days] days.
    fun topCustomers(days: Int = 30, n: Int = 3): Card {
        // Without a customer directory, a fixed card is returned before any sales are read.
        if (!ds.hasCustomers) return Card(
            kind = Card.Kind.SUMMARY,
            title = "أكبر العملاء",
            body = "دليل العملاء لسه مش متوصل بالمساعد على الجهاز ده.",
        )
        // Directory entries with a null id are dropped, and for duplicate ids the last entry wins.
        val byId = ds.customers().mapNotNull { c -> c.id?.let { key -> key to c } }.toMap()

        val totals = HashMap<String, Double>()
        val lineCounts = HashMap<String, Int>()
        val nameById = byId.mapValues { it.value.name }
        val labelFor = mutableMapOf<String, String>()
        var noPriceLines = 0
        for (r in ds.salesHistory(days)) {
            // Rows are keyed by customer id when it is not blank. Otherwise the key is "n:" plus
            // the trimmed, lowercased name, so the same name in different case merges. Rows with
            // neither are skipped.
            val key = r.customerId?.takeIf { it.isNotBlank() }
                ?: r.customerName?.takeIf { it.isNotBlank() }?.let { "n:${it.trim().lowercase()}" }
                ?: continue
            // The label prefers the directory name for the id, then the row's trimmed name, then
            // the key without its prefix; the last row seen sets it.
            labelFor[key] = nameById[key] ?: r.customerName?.trim() ?: key.removePrefix("n:")
            // A row with no charged amount is counted as unpriced and left out of the totals and
            // line counts, although its label was already recorded.
            val amt = r.charged()
            if (amt == null) { noPriceLines++; continue }
            totals[key] = (totals[key] ?: 0.0) + amt
            lineCounts[key] = (lineCounts[key] ?: 0) + 1
        }

        // The top n customers by summed charged amount; ties keep HashMap iteration order.
        val ranked = totals.entries.sortedByDescending { it.value }.take(n)
        // The no-customer card is returned when no row had both a customer key and a charged
        // amount.
        if (ranked.isEmpty()) return Card(
            kind = Card.Kind.SUMMARY,
            title = "أكبر العملاء آخر $days يوم",
            body = "مفيش سطر بيع فيه اسم عميل في آخر $days يوم، فمقدرش أقول مين بيشتري أكتر.",
            source = "مبيعات $days يوم",
        )
        val topKey = ranked.first().key
        val topName = labelFor[topKey] ?: topKey.removePrefix("n:")
        // A balance is found only for id keys; name keys get 0, so the footnote is null for them.
        val topBalance = byId[topKey]?.balance ?: 0.0
        val topLines = arCount(lineCounts[topKey] ?: 0,
            "سطر بيع واحد", "سطرين بيع", "سطور بيع", "سطر بيع")
        val body = "أكبر عميل: $topName - ${money(ranked.first().value)} ج في $topLines."
        val balanceNote = if (topBalance > 0) "وعليه ${money(topBalance)} ج دلوقتي." else null
        // The rank lines are followed by one line about unpriced rows whenever any were skipped.
        val rankLines = ranked.map { (key, net) ->
            "${labelFor[key] ?: key.removePrefix("n:")}: ${money(net)} ج"
        } + if (noPriceLines > 0)
            listOf("وفيه $noPriceLines سطر من غير سعر مسجل، مش محسوب") else emptyList()

        return Card(
            kind = Card.Kind.SUMMARY,
            title = "أكبر العملاء آخر $days يوم",
            body = body,
            source = "مبيعات $days يوم",
            footnote = balanceNote,
            detail = rankLines,
        )
    }

    fun negativeStock(maxLines: Int): Card {
        // Only negative stock is listed, most negative first.
        val neg = ds.products().filter { it.qty < 0 }.sortedBy { it.qty }
        if (neg.isEmpty()) return Card(
            Card.Kind.SUMMARY, "أصناف بالسالب",
            "مفيش صنف رصيده بالسالب دلوقتي.", source = "رصيد الفرع"
        )
        // The wording depends on the count: one, two, three to ten, or more than ten.
        val s = when { neg.size == 1 -> "صنف واحد رصيده بالسالب"; neg.size == 2 -> "صنفين رصيدهم بالسالب"
                       neg.size <= 10 -> "${neg.size} أصناف رصيدهم بالسالب"; else -> "${neg.size} صنف رصيدهم بالسالب" } +
            "، يعني الجرد مش متطابق مع الدفاتر."
        // Detail shows the first maxLines products plus a count of the rest.
        return Card(
            Card.Kind.SUMMARY, "أصناف بالسالب", s,
            detail = neg.take(maxLines).map { "${it.name}: ${it.qty}" } +
                if (neg.size > maxLines) listOf("وغيرهم ${neg.size - maxLines}.") else emptyList(),
            source = "رصيد الفرع", opinion = "راجع الجرد على الأصناف دي قبل ما تطلب منها.")
    }

    fun averageInvoice(): Card {
        // Without an invoice source, a fixed card is returned before any lookup.
        if (!ds.hasInvoices) return Card(
            Card.Kind.SUMMARY, "متوسط الفاتورة",
            "الفواتير لسه مش متوصلة بالمساعد على الجهاز ده."
        )
        // An empty query is passed, and whatever list it returns is what gets averaged.
        val invs = ds.findInvoices("")
        if (invs.isEmpty()) return Card(
            Card.Kind.SUMMARY, "متوسط الفاتورة",
            "مفيش فواتير مسجلة أقدر أحسب منها.", source = "الفواتير"
        )
        val sum = invs.sumOf { it.total }
        // Example: invoices of 100, 200 and 300 give a sum of 600 and an average of 200.
        val avg = sum / invs.size
        val lowest = invs.minByOrNull { it.total }
        val highest = invs.maxByOrNull { it.total }
        val s = "متوسط ${arCount(invs.size, "فاتورة واحدة", "فاتورتين", "فواتير", "فاتورة")}: ${money(avg)} ج، " +
            "وإجماليهم ${money(sum)} ج."
        // Lowest and highest lines are shown only when there is more than one invoice.
        val rangeLines = if (invs.size > 1) listOfNotNull(
            lowest?.let { "أقل فاتورة: ${money(it.total)} ج" },
            highest?.let { "أعلى فاتورة: ${money(it.total)} ج" }
        ) else emptyList()
        return Card(
            Card.Kind.SUMMARY, "متوسط الفاتورة", s,
            why = "متوسط على اللي عندي في الجهاز، مش على كل تاريخ المحل",
            detail = rangeLines,
            source = "آخر ${invs.size} فاتورة"
        )
    }

    fun stockValue(): Card {
        // Only products with positive stock are valued; zero and negative stock are ignored.
        val inStock = ds.products().filter { it.qty > 0 }
        if (inStock.isEmpty()) return Card(
            Card.Kind.SUMMARY, "قيمة البضاعة",
            "مفيش صنف في الرصيد دلوقتي.", source = "رصيد الفرع"
        )
        // A cost counts only when it is present and positive.
        val costed = inStock.filter { (it.cost ?: 0.0) > 0 }
        val missingCost = inStock.size - costed.size
        // Example: A has 2 units at cost 10 and price 15; B has 1 unit, no cost, price 20. At cost
        // this gives 20, at retail 50, and one product lacks a cost.
        val atCost = costed.sumOf { it.qty * (it.cost ?: 0.0) }
        val atRetail = inStock.sumOf { it.qty * it.salePrice }
        val extra = if (missingCost > 0)
            "\nوفيه ${arCount(missingCost, "صنف واحد", "صنفين", "أصناف", "صنف")} من غير سعر شراء مسجل، محسوب في سعر البيع بس."
        else ""
        return Card(
            Card.Kind.SUMMARY, "قيمة البضاعة",
            "اللي على الرف بـ ${money(atCost)} ج بسعر الشراء، " +
            "وبيتباع بـ ${money(atRetail)} ج.$extra",
            detail = listOf(
                "بسعر الشراء: ${money(atCost)} ج",
                "بسعر البيع: ${money(atRetail)} ج",
                "${arCount(inStock.size, "صنف واحد", "صنفين", "أصناف", "صنف")} في الرصيد"
            ),
            source = "رصيد الفرع وأسعار الشراء",
        )
    }

    /**
     * Yesterday is a one-day range, so it is compared with the day before it.
     */
    fun salesYesterday(): Card = salesTotal(todayEpochDay - 1, todayEpochDay - 1, "امبارح")

    fun salesTotal(fromEpochDay: Long, toEpochDay: Long, label: String): Card {
        // Rows are fetched for the inclusive range, with today passed along as the reference day.
        val rows = ds.salesHistory(fromEpochDay, toEpochDay, todayEpochDay)
        val qty = rows.sumOf { it.qty }
        // valued reports for the rows whether every row has a known amount, the row count, how
        // many rows are unknown, and the known sum; the branches below use all four.
        val curVal = valued(rows)
        // The previous period has the same length and ends the day before this one starts.
        val days = (toEpochDay - fromEpochDay + 1).coerceAtLeast(1)
        // Example: the range 100..106 is 7 days, so the comparison period is 93..99.
        val prevVal = valued(ds.salesHistory(fromEpochDay - days, fromEpochDay - 1, todayEpochDay))
        return when {
            // Zero total quantity takes priority over every money check.
            qty == 0 -> Card(
                Card.Kind.SUMMARY, "مبيعات $label",
                "مفيش مبيعات مسجلة $label.", source = "مبيعات $label",
                opinion = "مفيش حركة، شوف إيه اللي واقف وابدأ بيه."
            )
            // When any row lacks a charged amount, no total is stated. The known part is shown
            // only if some rows are priced.
            !curVal.complete -> {
                val whyVal = if (curVal.rows > curVal.unknownRows)
                    " المعروف منها ${money(curVal.known)} ج من ${curVal.rows - curVal.unknownRows} سطر."
                else ""
                Card(
                    Card.Kind.SUMMARY, "مبيعات $label",
                    "اتباع $qty قطعة $label. إجمالي الفلوس مش معروف: السعر اللي اتباع بيه مش مسجل لـ ${curVal.unknownRows} من ${curVal.rows} سطر.$whyVal",
                    source = "مبيعات $label",
                    why = "مش بحسب بسعر الصنف النهاردة عشان ممكن يكون اتغيّر"
                )
            }
            else -> {
                val known = curVal.known
                // This default stays when the previous period is complete but has no positive
                // known amount.
                var compare: String? = "دي أول فترة فيها مبيعات، كمّل وسجّل كل بيعة."
                // A comparison needs a previous period that is complete and has rows; its
                // percentage also needs a positive amount.
                if (prevVal.complete && prevVal.rows > 0) {
                    val diff = known - prevVal.known
                    if (prevVal.known > 0) {
                        compare = when {
                            // A 10% band separates better, worse and about the same. Example:
                            // previous 1000 and current 1100 gives diff 100 ≥ 100, so better;
                            // current 950 is within the band.
                            diff >= prevVal.known * 0.10 ->
                                "أحسن من الفترة اللي فاتت بـ ${money(diff)} ج."
                            diff <= -prevVal.known * 0.10 ->
                                "أقل من الفترة اللي فاتت بـ ${money(-diff)} ج."
                            else -> "زي الفترة اللي فاتت تقريبًا، مفيش فرق يستاهل."
                        }
                    }
                } else if (prevVal.rows != 0) {
                    // A previous period with rows but unknown amounts gives no opinion at all,
                    // rather than a misleading comparison.
                    compare = null
                }
                Card(
                    Card.Kind.SUMMARY, "مبيعات $label",
                    "إجمالي مبيعات $label: ${money(known)} ج - $qty قطعة.",
                    source = "مبيعات $label",
                    why = if (prevVal.complete && prevVal.known > 0)
                        "الفترة اللي فاتت: ${money(prevVal.known)} ج" else null,
                    opinion = compare
                )
            }
        }
    }

    // Builds the answer cards for top sellers, expense totals, invoice lookup, total debt and customer balance.
    fun topSellers(days: Int, n: Int): Card {
        val prods = ds.products().associateBy { it.code }
        val tally = HashMap<String, Int>()
        for (line in ds.salesHistory(days)) {
            // Ranking is by summed units.
            tally[line.code] = (tally[line.code] ?: 0) + line.qty
        }
        // Codes missing from the catalogue are dropped before the top n are taken, so every ranked
        // code resolves below.
        val ranked = tally.entries
            .filter { it.key in prods }
            .sortedByDescending { it.value }
            .take(n)
        if (ranked.isEmpty()) {
            return Card(Card.Kind.SUMMARY, "الأكثر مبيعًا", "مفيش مبيعات في الفترة دي.")
        }
        val leaderCode = ranked.first().key
        val leader = prods.getValue(leaderCode)
        // The leader's daily rate over the requested days.
        val perDay = ranked.first().value.toDouble() / days
        // 999 stands in for unlimited days of cover when the leader's units sum to zero.
        val daysLeft = if (perDay > 0) leader.qty / perDay else 999.0
        // Checked in order: very low stock while selling at least one a day, then under seven days
        // of cover, else enough stock. Example: 21 units in 7 days is 3 a day; 12 on hand gives 4
        // days, the second case.
        val v = when {
            leader.qty <= 3 && perDay >= 1 -> "${leader.name} هو اللي بيشيل البيع، ورصيدك ${leader.qty} بس. اطلبه."
            daysLeft < 7 -> "${leader.name} هو اللي بيشيل البيع، رصيده يكفي ${fmt(daysLeft)} يوم. اطلبه."
            else -> "${leader.name} هو اللي بيشيل البيع، رصيده يكفي. خلّيه مليان."
        }
        return Card(
            kind = Card.Kind.SUMMARY,
            title = "الأكثر مبيعًا آخر $days يوم",
            body = ranked.mapIndexed { i, (c, q) -> "${i + 1}. ${prods[c]!!.name} - $q قطعة" }.joinToString("\n"),
            detail = ranked.map { (c, q) -> "${prods.getValue(c).name}: $q قطعة" },
            opinion = v,
            why = "${leader.name} بيبيع ${fmt(perDay)} في اليوم",
        )
    }

    fun expensesTotal(days: Int, label: String): Card {
        val rows = ds.expenses(days)
        // An empty expense list is treated as the ledger not being connected, so a period with
        // genuinely no expenses gets the same card.
        if (rows.isEmpty()) {
            return Card(
                Card.Kind.SUMMARY,
                "مصاريف $label",
                "لسه مش متوصل بدفتر المصاريف - أول ما التطبيق يوصّله هجاوبك منه.",
            )
        }
        // Sums every returned item; the count of items is shown beside the total.
        val total = rows.sumOf { it.amount }
        return Card(
            Card.Kind.SUMMARY,
            "مصاريف $label",
            "إجمالي المصاريف $label: ${money(total)} ج في ${rows.size} بند.",
            source = "دفتر المصاريف",
        )
    }

    fun invoiceLookup(query: String): Card {
        // An empty result covers both a missing archive and no match, and the body says either may
        // be the cause.
        val found = ds.findInvoices(query)
        return if (found.isEmpty()) {
            Card(
                Card.Kind.SUMMARY,
                "بحث الفواتير",
                "لسه مش متوصل بأرشيف الفواتير، أو مفيش فاتورة تطابق «$query».",
                action = Card.Action.PrefillForm("invoices", mapOf("filter" to query)),
                actionLabel = "افتح الفواتير",
            )
        } else {
            // Up to three matches are shown. Both branches offer the same filtered invoices form.
            Card(
                Card.Kind.SUMMARY,
                "نتيجة البحث عن «$query»",
                found.take(3).joinToString("\n", transform = InvoiceLookupLabel),
                action = Card.Action.PrefillForm("invoices", mapOf("filter" to query)),
                actionLabel = "افتح الفواتير",
            )
        }
    }
    fun totalDebt(): Card {
        if (!ds.hasCustomers)
            return Card(Card.Kind.SUMMARY, "الديون", "دليل العملاء لسه مش متوصل بالمساعد على الجهاز ده.")
        val cs = ds.customers()
        // A positive balance means the customer owes; the largest debt comes first.
        val owing = cs.filter { it.balance > 0 }.sortedByDescending { it.balance }
        // A negative balance is credit held for the customer; it is counted separately and never
        // subtracted from the total.
        val credit = cs.filter { it.balance < 0 }
        if (owing.isEmpty()) {
            val extra = if (credit.isNotEmpty()) " وفيه ${arCount(credit.size, "عميل واحد", "عميلين", "عملاء", "عميل")} ليه رصيد عندنا." else ""
            return Card(
                Card.Kind.SUMMARY,
                "الديون",
                "مفيش عميل عليه فلوس دلوقتي.$extra",
                source = "دليل العملاء",
            )
        }
        // The total sums only positive balances.
        val total = owing.sumOf { it.balance }
        val creditNote = if (credit.isNotEmpty())
            " وفيه ${arCount(credit.size, "عميل واحد", "عميلين", "عملاء", "عميل")} ليه رصيد عندنا - مش محسوب في الرقم ده."
        else ""
        val v = "أكبر دين عند ${owing.first().name} - ${money(owing.first().balance)} ج."
        // The first five debtors are listed, plus a count of the rest.
        val lines = owing.take(5).map { "${it.name}: ${money(it.balance)} ج" } +
            if (owing.size > 5) listOf("وغيرهم ${owing.size - 5}.") else emptyList()
        return Card(
            Card.Kind.SUMMARY,
            "الديون كلها",
            "عليهم ${money(total)} ج في ${arCount(owing.size, "عميل واحد", "عميلين", "عملاء", "عميل")}.$creditNote",
            opinion = v,
            detail = lines,
            source = "دليل العملاء",
        )
    }
    fun customerBalance(name: String): Card {
        if (!ds.hasCustomers)
            return Card(Card.Kind.SUMMARY, "حساب عميل", "دليل العملاء لسه مش متوصل بالمساعد على الجهاز ده.")
        // match by the (al)-stripped bare name, either name containing the other
        val q = stripAlName(normalizeAr(name))
        val hits = ds.customers().filter {
            val c = stripAlName(normalizeAr(it.name))
            // A match is either name containing the other. Example: query "X" matches stored "X
            // Y". A stored name that becomes empty after normalization matches any non-empty
            // query, while an empty query matches nothing.
            q.isNotEmpty() && (c.contains(q) || q.contains(c))
        }
        return when {
            // With several matches, up to four names are listed and no balance is given.
            hits.isEmpty() -> Card(Card.Kind.SUMMARY, "حساب عميل", "مفيش عميل بالاسم ده: «$name».")
            hits.size > 1 -> Card(
                Card.Kind.SUMMARY, "حساب عميل",
                "فيه ${hits.size} عملاء بالاسم ده، تقصد أنهي واحد؟ " +
                    hits.take(4).joinToString(" - ") { it.name },
                source = "دليل العملاء",
            )
            else -> {
                val c = hits[0]
                // Positive means the customer owes, negative means credit, zero means settled.
                val phrase = when {
                    c.balance > 0 -> "عليه ${money(c.balance)} ج"
                    c.balance < 0 -> "له ${money(-c.balance)} ج"
                    else -> "حسابه صفّر"
                }
                // The action opens the customer form by name; it is a prefill, not a write.
                Card(
                    Card.Kind.SUMMARY,
                    "حساب ${c.name}",
                    "$phrase.${if (c.phone != null) " تليفونه ${c.phone}." else ""}",
                    "افتح بطاقته",
                    Card.Action.PrefillForm("customer.edit", mapOf("name" to c.name)),
                    severity = "action",
                    source = "دليل العملاء",
                )
            }
        }
    }

    // Drops the leading article from each word so names match loosely.
    private fun stripAlName(x: String): String =
        x.split(" ").joinToString(" ", transform = StripDefiniteArticle)

    /**
     * Gathers what the other branches know about [p]: the cheapest branch and its price and
     * stock, the price gap and its percentage, a freshness stamp, and one summary row per branch.
     */
    private fun branchFacts(p: Product, nowEpochSeconds: Long?): BranchFacts {
        // Every branch figure below comes from these catalogues.
        val catalogs = ds.branchCatalogs()
        // Without catalogues, a zeroed result with catalogs = 0 is returned; callers check that
        // field first.
        if (catalogs.isEmpty()) {
            return BranchFacts(0, null, null, 0, 0.0, 0.0, "", false, emptyList())
        }

        // Find this product in each branch catalogue by code.
        fun Product.inBranch(c: BranchCatalog) = c.products.firstOrNull { it.code == code }

        // Each catalogue is paired with this product's entry matched by code, or null when the
        // branch lacks it.
        val theirPrices = catalogs.map { it to p.inBranch(it) }
        val withPrice = theirPrices.filter { it.second != null }
        // The cheapest is taken among branches that carry the product; it is null when none does.
        val cheapest = withPrice.minByOrNull { it.second!!.salePrice }

        // One line for each of the first three branches; the rest collapse into a single
        // trailing count.
        val rows = theirPrices.take(3).map { (c, prod) ->
            if (prod != null) "${c.branchName}: ${money(prod.salePrice)} \u062c - \u0639\u0646\u062f\u0647\u0645 ${prod.qty}"
            else "${c.branchName}: \u0645\u0641\u064a\u0634 \u0639\u0646\u062f\u0647\u0645 \u0628\u064a\u0627\u0646\u0627\u062a"
        } + if (theirPrices.size > 3)
            // Up to three branch rows are shown, in catalogue order, and any remaining branches
            // collapse into one count row.
            listOf("\u0648\u063a\u064a\u0631\u0647\u0645 ${theirPrices.size - 3} \u0641\u0631\u0639")
        else emptyList()
        // Timestamps that fail to parse are skipped. The oldest parseable one sets both the stamp
        // and staleness.
        val oldestEpoch = catalogs.mapNotNull { isoToEpochSeconds(it.asOfUtc) }.minOrNull()
        // There are three stamp cases: no parseable time; no current time, so the earliest raw
        // stamp is shown as a date; otherwise the age relative to now.
        val stamp = when {
            oldestEpoch == null -> "\u0645\u0634 \u0639\u0627\u0631\u0641 \u0622\u062e\u0631 \u062a\u062d\u062f\u064a\u062b \u0644\u0623\u0633\u0639\u0627\u0631\u0647\u0645"
            // minByOrNull on asOfUtc compares strings, which orders chronologically only when all
            // stamps share one ISO-8601 layout.
            nowEpochSeconds == null ->
                "\u0623\u0633\u0639\u0627\u0631\u0647\u0645 \u0622\u062e\u0631 \u062a\u062d\u062f\u064a\u062b ${dateAr(catalogs.minByOrNull { it.asOfUtc }?.asOfUtc ?: "")}"
            else -> "\u0623\u0633\u0639\u0627\u0631\u0647\u0645 ${ageAr(oldestEpoch, nowEpochSeconds)}"
        }
        // Prices older than 30 days count as stale.
        val stale = oldestEpoch != null && nowEpochSeconds != null &&
            nowEpochSeconds - oldestEpoch > 2_592_000L

        // The gap is positive when we are dearer. Example: ours 50 and theirs 45 give gap 5 and
        // pct 10.
        val gap = if (cheapest != null) p.salePrice - cheapest.second!!.salePrice else 0.0
        // The percentage is relative to our price and is 0 when our price is not positive.
        val pct = if (p.salePrice > 0) abs(gap) / p.salePrice * 100 else 0.0

        return BranchFacts(
            catalogs = catalogs.size,
            cheapestBranch = cheapest?.first?.branchName,
            cheapestPrice = cheapest?.second?.salePrice,
            theirQty = cheapest?.second?.qty ?: 0,
            gap = gap,
            pct = pct,
            stamp = stamp,
            stale = stale,
            rows = rows,
        )
    }

    /**
     * Compares this product's price across the other branches: we sell cheaper, they sell
     * cheaper, or the gap is too small to act on.
     */
    fun branchCompare(p: Product, assumed: Boolean = false, nowEpochSeconds: Long? = null): Card {
        // All branch figures come from branchFacts, so the checks below read from one snapshot.
        val f = branchFacts(p, nowEpochSeconds)
        // The prefix is placed before bodies only when the product was inferred rather than named.
        val lead = if (assumed) {
            "\u0641\u0647\u0645\u062A \u0625\u0646\u0643 \u062A\u0642\u0635\u062F \u00AB${p.name}\u00BB. \u0644\u0648 \u063A\u0644\u0637 \u0642\u0648\u0644 \u0627\u0644\u0627\u0633\u0645. "
        } else ""
        val crossAction = Card.Action.OpenForm("cross_branch")

        // With no catalogues at all, the card points to the branch screen instead of comparing.
        if (f.catalogs == 0) {
            return Card(
                Card.Kind.SUMMARY,
                "\u0627\u0644\u0641\u0631\u0648\u0639 \u0627\u0644\u062A\u0627\u0646\u064A\u0629 \u0644\u0633\u0647 \u0645\u0634 \u0628\u0627\u064A\u0646\u0629",
                "\u0623\u0633\u0639\u0627\u0631 \u0627\u0644\u0641\u0631\u0648\u0639 \u0627\u0644\u062A\u0627\u0646\u064A\u0629 \u0628\u062A\u064A\u062C\u064A \u0644\u0648\u062D\u062F\u0647\u0627 \u0645\u0639 \u0645\u0632\u0627\u0645\u0646\u0629 \u0627\u0644\u0645\u0648\u0628\u0627\u064A\u0644. \u0623\u0648\u0644 \u0645\u0627 \u062A\u0634\u062A\u063A\u0644 \u0647\u062A\u0644\u0627\u0642\u064A\u0647\u0627 \u0647\u0646\u0627.",
                "\u0627\u0641\u062A\u062D \u0634\u0627\u0634\u0629 \u0627\u0644\u0641\u0631\u0648\u0639",
                crossAction,
                source = "\u0643\u062A\u0627\u0644\u0648\u062C\u0627\u062A \u0627\u0644\u0641\u0631\u0648\u0639",
                opinion = "\u0645\u0634 \u0647\u0641\u062A\u064A \u0641\u064A \u0633\u0639\u0631 \u0645\u0634 \u0634\u0627\u064A\u0641\u0647. \u0639\u0646\u062F\u0643 \u0634\u0627\u0634\u0629 \u0627\u0644\u0641\u0631\u0648\u0639 \u062A\u0634\u0648\u0641 \u0628\u064A\u0647\u0627 \u062F\u0644\u0648\u0642\u062A\u064A.",
                why = "\u0627\u0644\u0645\u0632\u0627\u0645\u0646\u0629 \u0648\u0627\u0642\u0641\u0629\u061F \u0634\u063A\u0651\u0644\u0647\u0627 \u0645\u0646 \u0627\u0644\u0625\u0639\u062F\u0627\u062F\u0627\u062A",
            )
        }
        // Catalogues exist but none carries the product, so the stamp alone goes in why.
        if (f.cheapestPrice == null) {
            return Card(
                Card.Kind.SUMMARY,
                "\u0645\u0641\u064A\u0634 \u0628\u064A\u0627\u0646\u0627\u062A \u0645\u0646 \u0627\u0644\u0641\u0631\u0648\u0639 \u0627\u0644\u062A\u0627\u0646\u064A\u0629",
                "$lead\u00AB${p.name}\u00BB \u0645\u0634 \u0641\u064A \u0643\u062A\u0627\u0644\u0648\u062C \u0627\u0644\u0641\u0631\u0648\u0639 \u0627\u0644\u062A\u0627\u0646\u064A\u0629",
                "\u062D\u062F\u0651\u062B \u0627\u0644\u0643\u062A\u0627\u0644\u0648\u062C",
                crossAction,
                source = "\u0643\u062A\u0627\u0644\u0648\u062C\u0627\u062A \u0627\u0644\u0641\u0631\u0648\u0639",
                opinion = "\u0645\u0634 \u0647\u0641\u062A\u064A \u0641\u064A \u0633\u0639\u0631 \u0645\u0634 \u0634\u0627\u064A\u0641\u0647.",
                why = f.stamp,
            )
        }

        val where = f.cheapestBranch.orEmpty()
        val theirLine = "\u0639\u0646\u062F\u0647\u0645 ${money(f.cheapestPrice)} \u062C\u060C \u0639\u0646\u062F\u0643 ${money(p.salePrice)} \u062C"
        val sub = "${f.stamp} - \u0631\u0635\u064A\u062F\u0647\u0645 ${f.theirQty}\u060C \u0631\u0635\u064A\u062F\u0643 ${p.qty}"
        val staleNote = if (f.stale)
            " \u0623\u0633\u0639\u0627\u0631\u0647\u0645 \u0642\u062F\u064A\u0645\u0629\u060C \u0645\u062A\u0627\u062E\u062F\u0634 \u0642\u0631\u0627\u0631 \u0639\u0644\u064A\u0647\u0627 \u0642\u0628\u0644 \u0645\u0627 \u062A\u062D\u062F\u0651\u062B\u0647\u0627."
        else ""
        // The percentage is rounded to a whole number for display.
        val pct = "${Math.round(f.pct).toInt()} \u0641\u064A \u0627\u0644\u0645\u064A\u0629"

        // A gap too small to act on.
        if (f.gap < 3.0 && f.pct < 4.0) {
            // Reached when gap < 3 and pct < 4. Any cheaper-for-us gap passes the first test, so
            // we are cheaper by under 4% also lands here. Example: ours 100 and theirs 98 gives
            // gap 2, pct 2, which lands here. Ours 50 and theirs 47.5 gives pct 5, which goes on.
            val keep = if (f.gap > 0) "\u0645\u062A\u063A\u064A\u0631\u0634 \u062D\u0627\u062C\u0629 \u0639\u0634\u0627\u0646 ${money(f.gap)} \u062C. \u0645\u0634 \u0645\u0633\u062A\u0627\u0647\u0644\u0629." else "\u0645\u062A\u063A\u064A\u0631\u0634 \u062D\u0627\u062C\u0629\u060C \u0625\u062D\u0646\u0627 \u0641\u064A \u0646\u0641\u0633 \u0627\u0644\u0633\u0643\u0629."
            return Card(
                Card.Kind.SUMMARY,
                "\u0627\u0644\u0641\u0631\u0642 \u0628\u0633\u064A\u0637",
                "$lead$theirLine",
                "\u0634\u0648\u0641 \u0627\u0644\u0641\u0631\u0648\u0639",
                crossAction,
                source = "\u0643\u062A\u0627\u0644\u0648\u062C\u0627\u062A \u0627\u0644\u0641\u0631\u0648\u0639",
                opinion = keep,
                why = sub,
                detail = f.rows,
            )
        }

        // They sell meaningfully cheaper and we are out or thin: a stockout problem, not a price one.
        if (f.gap > 0 && p.qty <= 3 && f.theirQty >= 10) {
            // Checked before the price-cut card, so a product with 3 or fewer units when the
            // cheaper branch holds 10 or more gets a stock alert, never a price cut.
            return Card(
                Card.Kind.ALERT,
                "$where \u0623\u0631\u062E\u0635 \u0645\u0646\u0643 \u0628\u0640 ${money(f.gap)} \u062C",
                "$lead$theirLine",
                "\u0631\u0627\u062C\u0639 \u0627\u0644\u0637\u0644\u0628\u064A\u0629",
                Card.Action.PrefillForm("stock", emptyMap()),
                severity = "action",
                detail = f.rows,
                source = "\u0643\u062A\u0627\u0644\u0648\u062C\u0627\u062A \u0627\u0644\u0641\u0631\u0648\u0639",
                opinion = "\u0631\u0635\u064A\u062F\u0643 ${p.qty} \u0628\u0633\u060c \u0648\u0645\u062A\u062E\u0635\u0645\u0634 \u0639\u0644\u0649 \u062D\u0627\u062C\u0629 \u0647\u062A\u062E\u0644\u0635. \u0631\u0627\u062C\u0639 \u0627\u0644\u0637\u0644\u0628\u064A\u0629 \u0627\u0644\u0623\u0648\u0644.$staleNote",
                why = sub,
            )
        }

        // They sell meaningfully cheaper but we have the stock: a pull worth acting on.
        if (f.gap > 0) {
            // The extra remark is added when the gap is 10% or more of our price.
            val bigGapNote = if (f.pct >= 10.0) " \u062F\u0647 \u0627\u062E\u062A\u0644\u0627\u0641 \u062D\u0642\u064A\u0642\u064A." else ""
            val approveNote = "\u0631\u0623\u064A\u064A: \u0646\u0632\u0651\u0644 \u0644\u0640 ${fmt(f.cheapestPrice)}. \u0627\u0644\u0641\u0631\u0642 $pct\u060C " +
                "\u0648\u0633\u0639\u0631\u064A\u0646 \u0644\u0635\u0646\u0641 \u0648\u0627\u062D\u062F \u0641\u064A \u0641\u0631\u0639\u064A\u0646 \u0628\u062A\u0648\u0639\u0643 \u0628\u064A\u0644\u062E\u0628\u0637 \u0627\u0644\u0632\u0628\u0648\u0646." +
                bigGapNote + staleNote
            // The write sets our price to the cheapest branch's price, and the undo restores the
            // product as it is. Because the price falls, execute records it in offerPrices.
            return Card(
                Card.Kind.SUMMARY,
                "$where \u0623\u0631\u062E\u0635 \u0645\u0646\u0643 \u0628\u0640 ${money(f.gap)} \u062C",
                "$lead$theirLine",
                "\u0646\u0632\u0651\u0644 \u0627\u0644\u0633\u0639\u0631 \u0644\u0640 ${fmt(f.cheapestPrice)}",
                Card.Action.ConfirmWrite(
                    Write.SaveProduct(p.copy(salePrice = f.cheapestPrice)),
                    undo = Write.SaveProduct(p),
                ),
                severity = "action",
                before = "${money(p.salePrice)} \u062C",
                after = "${money(f.cheapestPrice)} \u062C",
                detail = f.rows,
                source = "\u0643\u062A\u0627\u0644\u0648\u062C\u0627\u062A \u0627\u0644\u0641\u0631\u0648\u0639",
                opinion = approveNote,
                why = sub,
            )
        }

        // We are cheaper: an observation, nothing to do.
        if (f.gap < 0) {
            // Reached only when we are cheaper by 4% or more, because smaller negative gaps were
            // caught by the small-gap check.
            return Card(
                Card.Kind.SUMMARY,
                "\u0625\u062D\u0646\u0627 \u0623\u0631\u062E\u0635 \u0628\u0640 ${money(-f.gap)} \u062C",
                "$lead$theirLine",
                "\u0634\u0648\u0641 \u0627\u0644\u0641\u0631\u0648\u0639",
                crossAction,
                source = "\u0643\u062A\u0627\u0644\u0648\u062C\u0627\u062A \u0627\u0644\u0641\u0631\u0648\u0639",
                opinion = "\u0631\u0623\u064A\u064A: \u0633\u064A\u0628 \u0633\u0639\u0631\u0643. \u0627\u0644\u0641\u0631\u0642 $pct \u0644\u0635\u0627\u0644\u062D\u0643.$staleNote",
                why = sub,
                detail = f.rows,
            )
        }

        // Same price: never recommend action.
        return Card(
            Card.Kind.SUMMARY,
            "\u0646\u0641\u0633 \u0627\u0644\u0633\u0639\u0631",
            "$lead$theirLine",
            "\u0634\u0648\u0641 \u0627\u0644\u0641\u0631\u0648\u0639",
            crossAction,
            source = "\u0643\u062A\u0627\u0644\u0648\u062C\u0627\u062A \u0627\u0644\u0641\u0631\u0648\u0639",
            opinion = "\u0645\u062A\u0633\u0627\u0648\u064A\u064A\u0646\u060C \u0645\u0641\u064A\u0634 \u062D\u0627\u062C\u0629 \u062A\u0639\u0645\u0644\u0647\u0627.$staleNote",
            why = sub,
            detail = f.rows,
        )
    }

    fun branchWhatIf(p: Product, newPrice: Double, nowEpochSeconds: Long? = null): Card {
        val f = branchFacts(p, nowEpochSeconds)
        // Without catalogue data or a branch price, no comparison or write is offered.
        if (f.catalogs == 0 || f.cheapestPrice == null) return Card(Card.Kind.SUMMARY,
            "لو نزّلت لـ ${fmt(newPrice)}", "أسعار الفروع التانية لسه مش باينة، فمفيش حاجة أقارن بيها.",
            "افتح شاشة الفروع", Card.Action.OpenForm("cross_branch"),
            opinion = "أول ما المزامنة تشتغل هقدر أقولك الفرق.",
            why = "المزامنة واقفة؟ شغّلها من الإعدادات")
        // The non-null assertion follows the check just above.
        val cheapest = f.cheapestPrice!!
        // Example: ours 60, cheapest 50, proposed 55 gives diff 5, still dearer. The card then
        // offers 50 and contrasts the needed cut of 10 with the proposed 5.
        val diff = newPrice - cheapest
        val body = "تبقى ${money(newPrice)} ج، وهم ${money(cheapest)} ج"
        return when {
            // Still dearer: the offered write matches the cheapest branch, not the proposed price.
            diff > 0 -> Card(Card.Kind.SUMMARY, "لو نزّلت لـ ${fmt(newPrice)}", body,
                "نزّل لـ ${fmt(cheapest)}",
                Card.Action.ConfirmWrite(Write.SaveProduct(p.copy(salePrice = cheapest)), Write.SaveProduct(p)),
                severity = "action", before = money(p.salePrice) + " ج", after = money(cheapest) + " ج",
                source = "كتالوجات الفروع",
                opinion = "لسه أغلى بـ ${money(diff)} ج. لو عايز تساويهم، ده ${money(p.salePrice - cheapest)} ج مش ${fmt(p.salePrice - newPrice)}.",
                why = f.stamp)
            // Already cheaper: no write is offered, only the branch screen.
            diff < 0 -> Card(Card.Kind.SUMMARY, "لو نزّلت لـ ${fmt(newPrice)}", body,
                "شوف الفروع", Card.Action.OpenForm("cross_branch"),
                source = "كتالوجات الفروع",
                opinion = "كده تبقى أرخص منهم بـ ${money(-diff)} ج. مش محتاج تنزل أكتر.",
                why = f.stamp)
            else -> Card(Card.Kind.SUMMARY, "لو نزّلت لـ ${fmt(newPrice)}", body,
                "نزّل السعر", Card.Action.ConfirmWrite(Write.SaveProduct(p.copy(salePrice = newPrice)),
                    Write.SaveProduct(p)),
                severity = "action", before = money(p.salePrice) + " ج", after = money(newPrice) + " ج",
                source = "كتالوجات الفروع",
                opinion = "كده تتساوى معاهم بالظبط.",
                why = f.stamp)
        }
    }

    // يشرح في جملة واحدة الفرق بين سعرنا وأرخص سعر في الفروع التانية.
    fun branchExplain(p: Product, nowEpochSeconds: Long? = null): String {
        // Answers in one sentence from the same facts branchCompare uses.
        val f = branchFacts(p, nowEpochSeconds)
        if (f.catalogs == 0) return "أسعار الفروع التانية لسه مش باينة - بتيجي لوحدها مع مزامنة الموبايل."
        val c = f.cheapestPrice
        return if (c != null)
            when {
                // The gap sign picks the wording: positive means their branch is cheaper, negative
                // means we are, and equal prices get a third sentence.
                f.gap > 0 -> "عشان " + f.cheapestBranch + " بيبيعوه بـ " + money(c) + " ج وإحنا بـ " + money(p.salePrice) + " ج. الفرق " + money(f.gap) + " ج."
                f.gap < 0 -> "عشان إحنا بـ " + money(p.salePrice) + " ج و" + f.cheapestBranch + " بـ " + money(c) + " ج. إحنا أرخص بـ " + money(-f.gap) + " ج."
                else -> "السعرين زي بعض: " + money(p.salePrice) + " ج عندنا وعندهم."
            }
        else "«" + p.name + "» مش في كتالوج الفروع التانية، فمفيش رقم أقارن بيه."
    }

    fun productInfo(p: Product, assumed: Boolean = false): Card {
        // Zero and negative stock both count as not on the shelf.
        val avail = if (p.qty > 0) "الموجود منه ${p.qty}." else "مش موجود على الرف دلوقتي - الرصيد صفر."
        val prefix = if (assumed) "فهمت إنك تقصد «${p.name}». لو غلط قول الاسم. " else ""
        // لو فيه جملة سعر بتتقال، ولو الصنف خلصان وليه سعر بتتضاف لها جملة التوفر.
        val priceLine = Say.price(p, withStock = true)
        // Without a sentence from Say.price, a fixed price, stock and category sentence is used.
        // With stock or a non-positive price, the price sentence stands alone. Otherwise
        // Say.availability is appended.
        val say = prefix + (if (priceLine == null) "سعره " + money(p.salePrice) + " ج. " + avail + " القسم: ${p.category}."
            else if (p.qty > 0 || p.salePrice <= 0) priceLine
            else listOfNotNull(priceLine, Say.availability(p)).joinToString(" "))
        return Card(Card.Kind.SUMMARY, if (assumed) "اللي تقصده" else p.name, say,
            "افتح صفحته", Card.Action.PrefillForm("products", mapOf("code" to p.code)),
            source = "الأصناف")
    }

    // الأقسام الأكثر مبيعًا بالكمية في الفترة، والقسم بييجي من الصنف نفسه (Product.category).
    fun topCategories(days: Int = 7, n: Int = 3): Card {
        val products = ds.products()
        // Blank categories and the fixed no-category label do not count as labelled. labeled * 20
        // < size means under 5%. Example: 4 of 100 gives 80 < 100, so the card refuses. An empty
        // catalogue skips this check.
        val labeled = products.count { !it.category.isBlank() && it.category != "بدون قسم" }
        // لو أقل من 5% من الأصناف ليها قسم، مفيش حاجة تتقال عن الأقسام.
        if (products.isNotEmpty() && labeled * 20 < products.size) return Card(Card.Kind.SUMMARY,
            "الأقسام الأكثر مبيعًا", "مفيش أقسام متسجلة: ${labeled} صنف بس من ${products.size} ليهم قسم، فمقدرش أقول أنهي قسم أكتر. (ده مش معناه إن مفيش مبيعات)")
        val byCode = products.associateBy { it.code }
        val qtyByCat = HashMap<String, Int>()
        val moneyByCat = HashMap<String, Double>()
        val unpriced = HashMap<String, Int>()
        for (r in ds.salesHistory(days)) {
            // Rows whose code is not in the catalogue are skipped; all other rows count under
            // their product's category.
            val cat = byCode[r.code]?.category ?: continue
            qtyByCat[cat] = (qtyByCat[cat] ?: 0) + r.qty
            val c = r.charged()
            // Each category tracks priced money and unpriced rows separately, so money is never
            // estimated.
            if (c != null) moneyByCat[cat] = (moneyByCat[cat] ?: 0.0) + c else unpriced[cat] = (unpriced[cat] ?: 0) + 1
        }
        // Categories are ranked by units; ties keep HashMap iteration order.
        val top = qtyByCat.entries.sortedByDescending { it.value }
            .take(n)
        if (top.isEmpty()) return Card(Card.Kind.SUMMARY, "الأقسام الأكثر مبيعًا",
            "مفيش مبيعات في الفترة دي.")
        // The share is relative to the shown top n only. Example: 50, 30 and 20 units give 50%.
        val topShare = if (top.first().value > 0)
            top.first().value * 100.0 / top.sumOf { it.value } else 0.0
        // Money is shown for a category only when none of its rows lacked a charged amount;
        // otherwise the unpriced row count is shown.
        val say = top.mapIndexed { i, e ->
            "${i + 1}. ${e.key} - ${e.value} قطعة" +
                (if ((unpriced[e.key] ?: 0) != 0) " (الفلوس مش معروفة لـ ${unpriced[e.key]} سطر)"
                    else " بـ ${money(moneyByCat[e.key] ?: 0.0)} ج")
        }.joinToString("\n")
        return Card(Card.Kind.SUMMARY, "الأقسام الأكثر مبيعًا آخر $days يوم", say,
            detail = top.map { "${it.key}: ${it.value} قطعة" },
            opinion = "${top.first().key} هي اللي شغالة، خلي رفّها مليان.",
            why = "${top.first().key} لوحدها ${Math.round(topShare)} في المية من اللي اتباع")
    }

    // ── كارت "الأصناف الناقصة" ──
    // أصناف رصيدها قليل (<=3) اتباعت خلال آخر N يوم.
    // ترتيب: رصيد أقل الأول.
    fun runningOut(days: Int, maxLines: Int): Card {
        // Units are summed per code over the window; only a positive sum marks a product as still
        // selling.
        val sold = ds.salesHistory(days).groupBy { it.code }.mapValues { (_, s) -> s.sumOf { it.qty } }
        // Stock of 3 or less includes zero and negative stock, listed lowest first.
        val low = ds.products()
            .filter { (sold[it.code] ?: 0) > 0 && it.qty <= 3 }
            .sortedBy { it.qty }
        if (low.isEmpty()) {
            return Card(Card.Kind.SUMMARY, "النواقص", "مفيش أصناف شغالة رصيدها قليل.")
        }
        val shown = low.take(maxLines)
        // Body and detail show the first maxLines products, while the opinion counts every low
        // product and names the first one, which has the lowest stock.
        return Card(
            Card.Kind.ALERT, "أصناف قربت تخلص",
            shown.joinToString("\n") { "${it.name}: فاضل ${it.qty}" } +
                (if (low.size > maxLines) "\nوغيرهم ${low.size - maxLines}." else ""),
            actionLabel = "اعمل طلبية",
            action = Card.Action.PrefillForm("stock", emptyMap()),
            why = "أصناف لسه بتتباع ورصيدها 3 قطع أو أقل",
            severity = "action",
            detail = shown.map { "${it.name}: فاضل ${it.qty}" },
            source = "مبيعات ${days} يوم + رصيد الفرع",
            opinion = "راجع الطلبية على " + arCount(low.size, "صنف واحد", "صنفين", "أصناف") +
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
        // Any throw from the suggestion pipeline, including data-source failures, yields an empty
        // list.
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
        // A lookup failure is treated the same as no match.
        val invoices = runCatching { ds.findInvoices(invoiceQuery) }.getOrDefault(emptyList())
        // The body depends on hasInvoices, so a connected source with no match is told apart from
        // no source.
        if (invoices.isEmpty()) {
            return Card(
                Card.Kind.ALERT,
                "مفيش فاتورة تطابق «${invoiceQuery}»",
                if (ds.hasInvoices) {
                    "دورت في فواتير المحل ومفيش فاتورة بالرقم ده."
                } else {
                    "لسه مش متوصل بفواتير المحل."
                },
                why = "المرتجع لازم يبدأ من فاتورة حقيقية، مش من رقم في دماغي",
            )
        }
        // More than one match is never guessed between; up to three numbers, with dates when
        // present, are listed.
        if (invoices.size > 1) {
            return Card(
                Card.Kind.SUMMARY,
                "فيه ${invoices.size} فاتورة تطابق «${invoiceQuery}»",
                invoices.take(3).joinToString("\n") { "#${it.number}" + if (it.date.isNotBlank()) " - ${it.date}" else "" },
                why = "قول رقم الفاتورة بالظبط عشان المرتجع ميروحش على فاتورة غلط",
            )
        }

        val invoice = invoices.first()
        // Unreadable or empty lines stop the flow before any amount is computed.
        val lines = runCatching { ds.invoiceLines(invoice.number) }.getOrDefault(emptyList())
        if (lines.isEmpty()) {
            return Card(
                Card.Kind.SUMMARY,
                "فاتورة ${invoice.number}",
                "مقدرتش أقرأ سطور الفاتورة دي، فمش هحسب مبلغ المرتجع.",
                actionLabel = "افتح المرتجعات",
                action = Card.Action.OpenForm("returns"),
                why = "مفيش حساب من غير السطور - افتحها وأنا مش هخمن",
            )
        }
        // An exact code match is tried first, then mutual containment of normalized names; the
        // first line found wins.
        val target = productName?.let { q ->
            val nq = normalizeAr(q)
            lines.firstOrNull { it.code == q }
                ?: lines.firstOrNull { normalizeAr(it.name).let { ns -> ns.contains(nq) || nq.contains(ns) } }
        }
        // A named product missing from the invoice gets an alert listing up to four of the
        // invoice's lines.
        if (productName != null && target == null) {
            return Card(
                Card.Kind.ALERT,
                "«$productName» مش في فاتورة ${invoice.number}",
                "الفاتورة فيها: " + lines.take(4).joinToString("، ") { it.name },
                why = "مرتجع لصنف مش في الفاتورة دي مش هينفع",
            )
        }
        // With no product named, every line on the invoice is returned.
        val returnLines = if (target != null) listOf(target) else lines
        // The override quantity applies only when a single line was targeted. Example: unit price
        // 12.5 with qty 2 gives 25; without qty, the invoice line quantity is used.
        val amount = returnLines.sumOf { it.unitPrice * (if (target != null && qty != null) qty else it.qty) }
        // The action opens the returns screen and is not a ConfirmWrite, so execute returns null
        // for this card.
        return Card(
            kind = Card.Kind.SUMMARY,
            title = "مرتجع من فاتورة ${invoice.number}",
            body = returnLines.joinToString("، ") {
                "${it.name} ×${if (target != null && qty != null) qty else it.qty} (${money(it.unitPrice * if (target != null && qty != null) qty else it.qty)} ج)"
            } + " - الفاتورة ${money(invoice.total)} ج" +
                (invoice.customerName?.let { " للعميل $it" } ?: ""),
            actionLabel = "افتح المرتجعات",
            action = Card.Action.OpenForm("returns"),
            why = "المرتجع بيشيل الصنف من الفاتورة ويرجّعه للمخزون، ومفيش تراجع بعد الحفظ - كمّله من شاشة المرتجعات",
            severity = "action",
            // مبلغ المرتجع المحسوب من السطور.
            footnote = "${money(amount)} ج",
            source = "فاتورة ${invoice.number}" + if (invoice.date.isNotBlank()) " - ${invoice.date}" else "",
        )
    }

    // ════════════════════════════════════════════════════════════════
    //  تنفيذ الكروت والتراجع
    // ════════════════════════════════════════════════════════════════

    /** يحفظ حالة التنفيذ (الكروت المنفذة، أسعار العروض، مراجع الحفظ) - best-effort. */
    private fun persistState() {
        // Each collection is copied with toSet or toMap before saving, so the store does not
        // receive the live mutable collections.
        try {
            // Any exception from the three saves is swallowed, so memory and the store can differ
            // until the next successful save.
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
        // A null or blank reference records nothing and saves nothing.
        if (!reference.isNullOrBlank()) {
            // The key is the card's content hash, so the same card must later be passed to canUndo
            // and undoExecuted to find this reference.
            writeRefs[cardId(card)] = reference
            persistState()
        }
    }

    /**
     * بيرجع سبب صريح لو التراجع عن كارت اتنفذ مش ممكن، أو null لو ممكن.
     * المخزون بيتفحص وقت طلب التراجع مش وقت صنع الكارت.
     */
    fun canUndo(card: Card): String? {
        // Cards without a ConfirmWrite always get a reason.
        val exec = card.action as? Card.Action.ConfirmWrite
            ?: return "الكارت ده مفيهوش حفظ أصلاً"
        // The reason depends on the write's type; this method does not check whether the card was
        // executed.
        when (val w = exec.write) {
            is Write.ReceiveStock -> {
                // If the product read fails, every line counts as 0 in stock, so any line with a
                // positive quantity blocks the undo.
                val byCode = runCatching { ds.products().associateBy { it.code } }.getOrElse { emptyMap() }
                // The first received line whose current stock is below the received quantity
                // blocks the undo. Example: 10 received and 7 left blocks it; unknown codes count
                // as 0.
                val broken = w.lines.firstOrNull { (byCode[it.code]?.qty ?: 0) < it.qty }
                return if (broken != null) {
                    // The message falls back to the code when the product is no longer in the
                    // catalogue.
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
        // null means the undo is allowed.
        return null
    }

    /** معرّف ثابت لأي كارت بنعرضه (بيدخل في "هل دي نقرة جديدة ولا تكرار؟"). */
    fun cardId(card: Card): String {
        // Kind, title, body, action label and nonce are joined with '|', and nulls become empty
        // text. Identical text gives the same id, so only the nonce separates otherwise identical
        // cards, while any change in wording or numbers gives a new id.
        val bytes = "${card.kind.name}|${card.title}|${card.body}|${card.actionLabel ?: ""}|${card.nonce ?: ""}"
            .toByteArray(Charsets.UTF_8)
        // هاش FNV-1a بـ 64 بت
        var hash = -3750763034362895579L
        for (b in bytes) {
            // Each UTF-8 byte goes through an xor-then-multiply step, and Long overflow simply
            // wraps.
            hash = (hash xor b.toLong()) * 1099511628211L
        }
        // A negative hash renders with a leading '-' in hex.
        return hash.toString(16)
    }

    /** الكارت ده اتنفذ قبل كده ولا لأ؟ */
    fun isExecuted(card: Card): Boolean = cardId(card) in executedCards

    /**
     * سجّل الكارت ده إنه اتنفذ. ترجع الحركة اللي متسجلت، أو null لو الكارت
     * ده مكنش قابل للتنفيذ أصلاً أو كان اتنفذ قبل كده (عشان يمنع ازدواج الضغط).
     */
    fun execute(card: Card): Card.Action.ConfirmWrite? {
        // Non-write cards are not recorded at all.
        val exec = card.action as? Card.Action.ConfirmWrite ?: return null
        val id = cardId(card)
        // add returns false when the id is already present, so a second tap returns null without
        // saving anything.
        if (!executedCards.add(id)) return null
        // لو الحركة دي خفّضت سعر البيع، نسجّل سعر العرض.
        if (exec.write is Write.SaveProduct && exec.undo is Write.SaveProduct) {
            val offer = exec.write.product
            // Only a lower price on the same product is recorded. Example: 50 to 45 records 45; a
            // rise records nothing.
            if (offer.code == exec.undo.product.code && offer.salePrice < exec.undo.product.salePrice) {
                offerPrices[offer.code] = offer.salePrice
            }
        }
        // State is saved before the action is returned; the write itself is left to the caller.
        persistState()
        // Returns the action so the caller can perform the write; the engine itself does not.
        return exec
    }

    /** يشيل من اللستة أي كارت خلص تنفيذه. */
    fun pruneExecuted(cards: List<Card>): List<Card> = cards.filterNot { isExecuted(it) }

    /** يفك علامة التنفيذ عن كارت. */
    fun reopenCard(card: Card): Boolean = executedCards.remove(cardId(card))


    /**
     * Forget an executed card and return the write that undoes it, or null when
     * the card is not an executed confirm-write card or nothing can undo it.
     */
    fun undoExecuted(card: Card): Write? {
        // Only ConfirmWrite cards can be undone.
        val a = card.action as? Card.Action.ConfirmWrite ?: return null
        val id = cardId(card)
        // A card that was never executed, or was already undone, returns null.
        if (!executedCards.contains(id)) return null
        // An executed HOLD is undone by reversing the external side effect (unhold
        // that same invoice). Missing anything that knows how to reverse it →
        // report failure and keep the memory.
        val undo = when (a.write) {
            is Write.HoldInvoice -> writeRefs[id]?.let { Write.UnholdInvoice(it) }
            else -> a.undo
        } ?: return null
        // Reached only when a reversing write exists. The executed mark, the reference and any
        // offer price for a SaveProduct code are then cleared, and the state is saved. Clearing
        // the offer price lets deadStockOffers consider the product again.
        executedCards.remove(id)
        writeRefs.remove(id)
        (a.write as? Write.SaveProduct)?.let { offerPrices.remove(it.product.code) }
        persistState()
        return undo
    }

    /**
     * The three producers run in order inside one runCatching, so a throw in any of them discards
     * the cards already built, including the summary.
     */
    fun backgroundRun(): List<Card> = runCatching {
        // The daily summary, dead-stock offers and purchase-order drafts; any
        // failure yields no cards.
        listOf(dailySummary()) + deadStockOffers() + purchaseOrderDrafts()
    }.getOrDefault(emptyList())

    fun onSaleClosed(sale: List<CartLine>) {
        // Intentionally does nothing.
    }

    /**
     * Catalog facts across branches: the cheapest branch and price, their quantity,
     * the price gap and percentage, a stamp with its staleness, and the rows.
     */
    data class BranchFacts(
        val catalogs: Int,
        val cheapestBranch: String?,
        val cheapestPrice: Double?,
        val theirQty: Int,
        val gap: Double,
        val pct: Double,
        val stamp: String,
        val stale: Boolean,
        val rows: List<String>,
    )
}
