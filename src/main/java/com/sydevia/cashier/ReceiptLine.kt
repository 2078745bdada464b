/*
 * Holds one receipt line's text with its size, bold, centering and gap settings.
 */
package com.sydevia.cashier

class ReceiptLine(
    val text: String,
    val size: Float = 9f,
    val bold: Boolean = false,
    val center: Boolean = false,
    val gap: Int = 6,
)
