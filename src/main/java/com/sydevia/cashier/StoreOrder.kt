/*
 * Holds one customer order with its (item, count) lines and totals the counts.
 */
package com.sydevia.cashier

/** طلب زبون من متجرو */
data class StoreOrder(
    val id: String, val customer: String, val phone: String, val address: String, val notes: String,
    val items: List<Pair<String, Int>>,   // (الصنف، الكمية)
    val status: String,
    val createdUtc: String,
) {
    /**
     * Adds every line's count, so an order with no items gives 0.
     */
    val quantity get() = items.sumOf { it.second }
}
