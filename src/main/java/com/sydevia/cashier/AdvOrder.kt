package com.sydevia.cashier

/** طلب: رقم + عميل + وقت الإنشاء + أصناف. */
class AdvOrder(val number: String, val customer: String, val createdAtMs: Long, val lines: List<AdvLine>) {
    /**
     * Recomputed on every read. Empty lines give 0.0, and 2 × 7.5 + 1 × 3.0 = 18.0.
     */
    val value: Double get() = lines.sumOf { it.qty * it.unit }
}
