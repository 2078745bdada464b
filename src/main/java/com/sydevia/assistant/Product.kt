package com.sydevia.assistant

/**
 * سجل صنف: السعر والكمية، واختياريًا التكلفة وتاريخ الصلاحية وأول يوم ظهر فيه.
 */
data class Product(
    val code: String,
    val name: String,
    val category: String,
    val salePrice: Double,
    val qty: Int,
    val cost: Double? = null,
    val expirationEpochDay: Long? = null,
    val firstSeenEpochDay: Long? = null
)
