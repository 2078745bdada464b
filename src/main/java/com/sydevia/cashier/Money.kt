package com.sydevia.cashier

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Money rounding: HALF_UP to 2 decimals (.005 -> .01), applied via BigDecimal
 * to remove floating-point drift in cents.
 *
 * Idempotent — round(round(x)) == round(x).
 */
object Money {
    const val MARK = "money.rounded.v1"

    /** NaN / Infinity map to 0.0; otherwise HALF_UP to 2 decimals */
    fun round(v: Double): Double {
        if (v.isNaN() || v.isInfinite()) return 0.0
        // valueOf goes through the Double's shortest decimal string, so 1.005 rounds to 1.01
        // rather than drifting to 1.00.
        return BigDecimal.valueOf(v).setScale(2, RoundingMode.HALF_UP).toDouble()
    }

    /** true when v already equals its value rounded to two decimals */
    fun isWhole(v: Double): Boolean = round(v) == v

    /** difference between the rounded value and v */
    fun delta(v: Double): Double = round(v) - v
}
