package com.sydevia.assistant

/** توصية عرض جاهزة لصنف: السعر القديم والجديد والسبب، واختياريًا صنف مرافق. */
data class Offer(
    val code: String,
    val title: String,
    val oldPrice: Double,
    val newPrice: Double,
    val reason: String,
    val bundleWith: String? = null
)
