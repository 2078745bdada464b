package com.sydevia.assistant

/**
 * سجل بيعة واحدة:
 *  - [atEpochDay] بالأيام.
 *  - [atMillis] بالـ ms لو متوفر.
 * باقي الحقول اختيارية.
 */
data class SaleRecord(
    val code: String,
    val qty: Int,
    val atEpochDay: Long,
    val customerId: String? = null,
    val withCodes: List<String> = emptyList(),
    val atMillis: Long? = null,
    val unitPrice: Double? = null,
    val lineTotal: Double? = null,
    val customerName: String? = null
)
