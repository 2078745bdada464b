/*
 * Checks a sale line's values as it is built, so every SaleLine that exists has a positive id,
 * amounts with at most two decimals, and a discount no larger than quantity times price.
 */
package com.sydevia.salepush

import java.math.BigDecimal

/**
 * A line being rung up.
 *
 * [lineDiscount] is optional, non-negative and never more than
 * quantity * unitPrice.
 */
data class SaleLine(
    val productId: Long,
    val quantity: BigDecimal,
    val unitPrice: BigDecimal,
    val lineDiscount: BigDecimal? = null,
) {
    init {
        require(productId > 0) { "productId must be > 0" }
        // Stripping trailing zeros judges decimals by value, so 1.500 counts as one decimal and
        // passes, while 1.005 fails.
        require(quantity.signum() > 0 && quantity <= BigDecimal(100_000)
            && quantity.stripTrailingZeros().scale() <= 2) {
            "quantity must be >0, <=100000, at most 2 decimals"
        }
        require(unitPrice.signum() >= 0 && unitPrice.stripTrailingZeros().scale() <= 2) {
            "unitPrice must be >=0, at most 2 decimals"
        }
        lineDiscount?.let {
            require(it.signum() >= 0) { "lineDiscount must be >=0" }
            require(it.stripTrailingZeros().scale() <= 2) { "lineDiscount must be at most 2 decimals" }
            // For example, quantity 2 at 3.50 allows a discount of up to 7.00.
            require(it <= quantity * unitPrice) { "lineDiscount must not exceed quantity * unitPrice" }
        }
    }
}
