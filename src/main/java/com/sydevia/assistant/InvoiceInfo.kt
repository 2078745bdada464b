package com.sydevia.assistant

/**
 * A read-only invoice summary. [customerName] may be null.
 */
data class InvoiceInfo(
    val number: String,
    val date: String,
    val customerName: String?,
    val total: Double,
    val linesCount: Int
)
