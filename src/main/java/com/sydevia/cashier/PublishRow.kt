package com.sydevia.cashier

/** One product as the live store wants it: its own category and a picture. */
class PublishRow(
    val code: String,
    val name: String,
    val price: Double,
    val qty: Double,
    val category: String,
    /** The MAIN photo; null when there is none. */
    val image: ByteArray?,
    /** Promotion percent; null when not given. */
    val discount: Double? = null,
    /** The product's EXTRA pictures, in order. */
    val extra: List<ByteArray> = emptyList(),
    /** Sold by weight or length. */
    val sold: Boolean = false,
    /** The product's description; null when not given. */
    val description: String? = null,
)
