package com.sydevia.assistant

/**
 * بيانات عميل: الاسم مطلوب، والهاتف والمعرّف اختياريان.
 */
data class CustomerInfo(
    val name: String,
    /** هاتف العميل؛ قد يكون null. */
    val phone: String?,
    val balance: Double,
    val id: String? = null,
)
