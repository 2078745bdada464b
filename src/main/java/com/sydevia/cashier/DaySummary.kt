package com.sydevia.cashier

/**
 * Totals for one period: sales and returns kept apart, plus cart removals,
 * product edits and deletes, and a count per user.
 */
data class DaySummary(
    val sales: Int,
    val salesTotal: Double,
    val returns: Int,
    val returnsTotal: Double,
    val cartRemoved: Int,
    val productEdits: Int,
    val productDeletes: Int,
    val perUser: Map<String, Int>   // user → count
)
