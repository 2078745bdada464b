package com.sydevia.assistant

/** One line of an invoice. */
data class InvoiceLineInfo(
    val code: String,
    val name: String,
    val qty: Int,
    val unitPrice: Double
)
