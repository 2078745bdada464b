/*
 * One high-sales day, its average against normal, and items to prepare.
 */
package com.sydevia.cashier

class AdvSpike(
    val dayLabel: String,
    val avgSales: Double,
    val normalAvg: Double,
    val topItems: List<AdvPrepare>,
    val hours: String,
)
