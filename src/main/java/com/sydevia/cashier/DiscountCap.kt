package com.sydevia.cashier

/** Discount cap. Per unit: a product with a recorded cost may be discounted up
 *  to its profit (selling price − cost), capped by a per-product max when set.
 *  A product with no cost follows its per-product max, else the shop % of its
 *  price (settable 0–90, default [DEFAULT_PERCENT]). */
object DiscountCap {
    const val FLOOR = 0.01

    // Meta key holding the shop discount percent.
    const val PERCENT_KEY = "shop.discountPct"
    const val DEFAULT_PERCENT = 20.0
    fun percent(db: Db): Double =
        (db.meta(PERCENT_KEY)?.trim()?.toDoubleOrNull() ?: DEFAULT_PERCENT)
            .coerceIn(0.0, 90.0)

    fun perUnit(
        price: Double,
        cost: Double,
        maxDiscount: Double? = null,
        shopPercent: Double = DEFAULT_PERCENT,
    ): Double {
        val p = price.coerceAtLeast(0.0)
        // A free or negatively priced item never gets a discount.
        if (p <= 0.0) return 0.0
        val profit = (p - cost).coerceAtLeast(0.0)
        // A max of zero or below counts as unset.
        val cap = maxDiscount?.takeIf { it > 0.0 }
        val pct = shopPercent.coerceIn(0.0, 90.0) / 100.0
        // Costed product: the profit is the limit; a per-product max lowers it
        // (whichever is lower wins).
        // No cost recorded: the product max is the limit, else the shop % of the price.
        val disc = if (cost > 0.0) {
            if (cap != null) minOf(profit, cap) else profit
        } else {
            cap ?: p * pct
        }
        // Caps the discount at price minus FLOOR, so a discounted unit never reaches zero. For a
        // price of 10 with no cost and no max at 20%, the discount is 2.0.
        return disc.coerceIn(0.0, (p - FLOOR).coerceAtLeast(0.0))
    }

    /** Why a real discount (> 0) on this item is "not allowed" — null when fine.
     *  Distinguishes shop % = 0 (set it in Settings or set a cost) from an item
     *  priced at/below cost (nothing to discount), so the UI can show what to fix. */
    fun reason(
        price: Double,
        cost: Double,
        maxDiscount: Double? = null,
        shopPercent: Double = DEFAULT_PERCENT,
    ): String? {
        // The messages below apply only when the computed per-unit cap is zero.
        if (perUnit(price, cost, maxDiscount, shopPercent) > 0.0) return null
        // An item priced at zero or below has no margin to discount, whatever its cost or max.
        val noCost = cost <= 0.0 && price > 0.0
        val noMax = maxDiscount == null || maxDiscount <= 0.0
        return when {
            noCost && noMax ->
                "الخصم على المحل متوقف على صفر، والصنف ده مفيهوش تكلفة مسجّلة. ظبّط " +
                "نسبة الخصم من إعدادات المحل، أو سجّل تكلفة الصنف أو أقصى خصم له."
            noCost -> "أقصى خصم الصنف ده صفر. عدّله من شاشة الأصناف لو عايز تسمح بخصم."
            else -> "الصنف ده سعره مش أعلى من تكلفته، فمفيش هامش يتخصم منه."
        }
    }

    /** Recompute a line's whole discount under the current cap. Discounts over
     *  the cap are clamped to it (rounded to 2 places); others are returned
     *  untouched. */
    fun fitDiscount(
        discount: Double,
        unit: Double,
        qty: Number,
        cost: Double,
        maxDiscount: Double?,
        shopPercent: Double,
    ): Double {
        if (discount <= 0.0) return 0.0
        val cap = perUnit(unit, cost, maxDiscount, shopPercent) * qty.toDouble().coerceAtLeast(0.0)
        // The 1e-9 margin keeps float noise from clamping a discount that equals the cap. For a
        // unit of 10, cost 6 and qty 2, the cap is 8, so a discount of 9 becomes 8.0.
        if (discount > cap + 1e-9) return Math.round(cap * 100.0) / 100.0
        return discount
    }
}
