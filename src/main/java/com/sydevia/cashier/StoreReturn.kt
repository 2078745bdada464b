package com.sydevia.cashier

/**
 * A return request placed on the store.
 */
data class StoreReturn(
    val id: String,
    val code: String,
    val orderId: String,
    val phone: String,
    val customer: String,
    val items: List<Triple<String, String, Int>>,
    val reason: String,
    val status: String,
    val storeNote: String,
    val createdUtc: String,
)
