package com.sydevia.assistant

/**
 * Dead-stock detector: finds products with stock on hand that have sold ZERO units in the
 * last windowDays, and suggests a discount that keeps the price at or above recorded cost.
 *
 * Nothing is flagged while the sales history is too thin ([MIN_WINDOW_SALE_LINES] sale
 * lines inside the window) or while the store itself is younger than the window. Products
 * first seen after the window opened are counted ([DeadStockAnalysis.skippedNew]), never
 * flagged.
 */
object DeadStock {

    /** There must be at least this many sale *lines* in the window before anything is flagged. */
    const val MIN_WINDOW_SALE_LINES = 5

    /** Expiry window in days, and the bonus percentages for near-expiry and expired stock. */
    const val EXPIRY_URGENT_DAYS = 30L
    const val EXPIRY_BONUS_PCT = 10
    const val EXPIRED_BONUS_PCT = 20
    /** Ceiling on the automatically suggested discount. */
    const val MAX_AUTO_PCT = 50
    /** Below this the item gets guidance text instead of a discount offer. */
    const val MIN_OFFER_PCT = 5

    /** Tiered discount by stock value at sale price plus an expiry bonus. null todayEpochDay skips expiry. */
    fun tierPct(p: Product, todayEpochDay: Long? = null): Int {
        val capital = p.qty * p.salePrice
        // Capital is counted at sale price. For example, 20 units at 60 gives 1200, so the tier is
        // 30; 150 gives 10, and 500 gives 20.
        var pct = if (capital < 200) 10 else if (capital < 1000) 20 else 30
        p.expirationEpochDay?.let { exp ->
            if (todayEpochDay != null) {
                val daysLeft = exp - todayEpochDay
                pct += when {
                    // Expiry today (daysLeft 0) already counts as expired. The example above,
                    // expired, reaches 30 + 20 = 50, which is exactly MAX_AUTO_PCT.
                    daysLeft <= 0L -> EXPIRED_BONUS_PCT
                    daysLeft <= EXPIRY_URGENT_DAYS -> EXPIRY_BONUS_PCT
                    else -> 0
                }
            }
        }
        return pct.coerceAtMost(MAX_AUTO_PCT)
    }

    /** Tier pct clamped so price never drops below recorded cost. */
    fun suggestedDiscountPct(p: Product, todayEpochDay: Long? = null): Int =
        clampToCostFloor(p, tierPct(p, todayEpochDay))

    /**
     * Arabic guidance for an item without a usable discount: no recorded cost, cost at or
     * above the sale price, or too little room above the cost for a worthwhile discount.
     */
    fun noOfferReason(p: Product, pct: Int): String = costFloorReason(p)

    /** Warning that no purchase price is recorded, so the new price can't be checked against cost. */
    fun noCostNote(p: Product): String =
        "تنبيه: سعر الشراء مش مسجل لـ«${p.name}» فمقدرش أضمن إن السعر الجديد فوق التكلفة - سجّل سعر الشراء الأول لو عايز أراجع عليه."

    /** Inline note when a nonzero tier pct had to be clamped to the cost floor. */
    fun clampedNote(p: Product, pct: Int): String {
        val cost = p.cost
        return "الخصم اتقلّل لـ $pct في المية عشان السعر مينزلش تحت التكلفة (${cost?.let { money(it) }} ج)"
    }

    /**
     * Lowers [pct] one point at a time until the discounted price is no longer below the
     * recorded cost. Without a positive cost or sale price, [pct] is returned unchanged.
     */
    fun clampToCostFloor(p: Product, pct: Int): Int {
        val cost = p.cost
        var result = pct
        if (cost != null && cost > 0.0 && p.salePrice > 0.0) {
            // Terminates at 0 at worst. When even the full sale price sits below cost, the result
            // is 0 rather than a negative percentage.
            while (result > 0 && discounted(p.salePrice, result) < cost) result--
        }
        return result
    }

    fun analyze(
        products: List<Product>,
        sales: List<SaleRecord>,
        todayEpochDay: Long,
        windowDays: Int = 30,
        lookbackDays: Int = 90,
    ): DeadStockAnalysis {
        // How long the store has been selling at all - measured from the earliest
        // recorded sale. No sales yet = this could be a brand-new store, so "every
        // product is dead" would be a guess, not a finding.
        val storeHistoryDays = sales.minByOrNull { it.atEpochDay }?.atEpochDay
            ?.let { todayEpochDay - it }
        // Null only when the sales list is empty. Otherwise it is today minus the earliest sale
        // day.
        if (storeHistoryDays == null) {
            return DeadStockAnalysis(
                windowDays = windowDays,
                storeHistoryDays = null,
                thinReason = "مفيش ولا بيعة متسجلة لحد دلوقتي. أول ما يتسجل شوية بيع هقدر أقولك إيه الصنف الواقف - قبل كده أي حكم هيكون تخمين.",
                candidates = emptyList(),
                skippedNew = 0,
                noOffer = emptyList(),
            )
        }

        // Guard 1: a thin sales history would make nearly everything look dead.
        val windowSaleLines = sales.count { it.atEpochDay > todayEpochDay - windowDays }
        // Checked before the store-age guard, so a thin window reports the sale count even for a
        // young store.
        if (windowSaleLines < MIN_WINDOW_SALE_LINES) {
            return DeadStockAnalysis(
                windowDays = windowDays,
                storeHistoryDays = storeHistoryDays,
                thinReason = "اتسجلت ${arCount(windowSaleLines, "بيعة واحدة", "بيعتين", "بيعات", "بيعة")} في آخر $windowDays يوم، فمش باين لسه إيه اللي واقف. كمّل تسجيل مبيعاتك وأنا هبص تاني.",
                candidates = emptyList(),
                skippedNew = 0,
                noOffer = emptyList(),
            )
        }

        // Guard 2: thin history is fine for Guard 1 to pass on, but if the store hasn't
        // been selling for a full window yet, nearly any product this young will show as
        // dead simply because it hasn't had a full window to be sold in yet.
        if (storeHistoryDays < windowDays) {
            return DeadStockAnalysis(
                windowDays = windowDays,
                storeHistoryDays = storeHistoryDays,
                thinReason = "المحل شغال بس عمره $storeHistoryDays يوم بس. صنف مباعش في محل لسه بدأ مش صنف واقف - استنى لما يكمل $windowDays يوم وأنا هحكم بالأرقام.",
                candidates = emptyList(),
                skippedNew = 0,
                noOffer = emptyList(),
            )
        }

        // Products that never sold have no entry, so lastSaleDay is null for them.
        val lastSaleByCode = sales.groupBy { it.code }
            .mapValues { (_, rows) -> rows.maxOf { it.atEpochDay } }

        val cutoff = todayEpochDay - windowDays
        val candidates = mutableListOf<DeadStockCandidate>()
        val noOffer = mutableListOf<DeadStockCandidate>()
        var skippedNew = 0
        for (p in products) {
            // Items with no stock, or negative stock, are neither flagged nor counted as new.
            if (p.qty <= 0) continue
            // Dead = no units sold inside the window, i.e. last sale (if any) <= cutoff.
            val lastSaleDay = lastSaleByCode[p.code]
            // Uses the same bound as the window count. With today 100 and window 30, a last sale
            // on day 70 is dead, but day 71 is not.
            if (lastSaleDay != null && lastSaleDay > cutoff) continue

            // A brand-new item (first seen after the window opened) has not been on
            // the shelf long enough to have been sold yet - never call it dead.
            val seen = p.firstSeenEpochDay
            // A null first-seen day is treated as old stock and may be flagged.
            if (seen != null && seen > cutoff) {
                skippedNew++
                continue
            }

            val daysLeft = p.expirationEpochDay?.let { it - todayEpochDay }
            val tier = tierPct(p, todayEpochDay)
            val clamped = clampToCostFloor(p, tier)
            // True only when the cost floor actually lowered the tier, which requires a positive
            // cost and sale price.
            val clampedFlag = p.cost != null && clamped < tier
            // Below the offer floor: no discount, just the guidance text.
            val candidate = if (clamped < MIN_OFFER_PCT) {
                // Keeps the item with pct 0 and its current price. The guidance text is chosen
                // from the clamped percentage.
                DeadStockCandidate(
                    product = p,
                    daysSinceLastSale = lastSaleDay?.let { todayEpochDay - it },
                    capitalAtCost = p.cost?.takeIf { it > 0.0 }?.let { it * p.qty },
                    capitalAtSale = p.qty * p.salePrice,
                    daysToExpiry = daysLeft,
                    pct = 0,
                    newPrice = p.salePrice,
                    clampedByCost = clampedFlag,
                    noOfferReason = noOfferReason(p, clamped),
                )
            } else {
                DeadStockCandidate(
                    product = p,
                    daysSinceLastSale = lastSaleDay?.let { todayEpochDay - it },
                    capitalAtCost = p.cost?.takeIf { it > 0.0 }?.let { it * p.qty },
                    capitalAtSale = p.qty * p.salePrice,
                    daysToExpiry = daysLeft,
                    pct = clamped,
                    newPrice = discounted(p.salePrice, clamped),
                    clampedByCost = clampedFlag,
                )
            }
            // The branch above sets pct to 0 below MIN_OFFER_PCT and to at least MIN_OFFER_PCT
            // otherwise, so this routing matches that split.
            if (candidate.pct < MIN_OFFER_PCT) noOffer.add(candidate) else candidates.add(candidate)
        }
        // Worst first: already expired, then expiring within 30 days, then the rest;
        // then most capital frozen, then longest without a sale (never sold first).
        val order = compareBy<DeadStockCandidate> {
            when {
                // A missing expiry ranks with far-off expiry, not as urgent.
                it.daysToExpiry == null -> 2
                it.daysToExpiry <= 0 -> 0
                it.daysToExpiry <= EXPIRY_URGENT_DAYS -> 1
                else -> 2
            }
        }.thenByDescending { it.capitalAtCost ?: it.capitalAtSale }
            .thenByDescending { it.daysSinceLastSale ?: Long.MAX_VALUE }
        candidates.sortWith(order)
        noOffer.sortWith(order)
        // A null thinReason tells the caller the lists are meaningful.
        return DeadStockAnalysis(windowDays, storeHistoryDays, null, candidates, skippedNew, noOffer)
    }
}
