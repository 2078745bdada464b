package com.sydevia.assistant

/**
 * One product the dead-stock agent has priced for liquidation.
 *
 * [capitalAtCost] and [capitalAtSale] are the capital tied up in the product,
 * valued at cost (when a cost is known) and at the proposed offer price.
 */
data class DeadStockCandidate(
    val product: Product,
    val daysSinceLastSale: Long?,
    val capitalAtCost: Double?,
    val capitalAtSale: Double,
    val daysToExpiry: Long?,
    /** Discount actually applied, in percent. */
    val pct: Int,
    /** Sale price after applying [pct]. */
    val newPrice: Double,
    /** True when the cost floor stopped this line short of its suggested discount. */
    val clampedByCost: Boolean,
    /** Why this product could not get an offer (null when it got one). */
    val noOfferReason: String? = null,
)
