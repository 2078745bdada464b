/*
 * Holds one logged action: who did what on which device, with product, quantity, amount, invoice
 * and details.
 */
package com.sydevia.cashier

data class Act(
    val key: String,
    val tsUtc: String,
    val date: String,
    val time: String,
    val actor: String,
    val device: String,
    val action: String,
    val productCode: String,
    val productName: String,
    val qty: Int,
    val amount: Double,
    val invoice: String,
    val details: String,
)
