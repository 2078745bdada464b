/*
 * Builds a one-line invoice label from the number, date, total formatted by money, a line-count
 * phrase and an optional customer.
 */
package com.sydevia.assistant

internal object InvoiceLookupLabel : (InvoiceInfo) -> CharSequence {
    override fun invoke(it: InvoiceInfo): CharSequence {
        // arCount gets the line count along with three Arabic word forms.
        val art = arCount(it.linesCount, "صنف واحد", "صنفين", "أصناف")
        // A null customer adds nothing, so the label then ends at the line-count phrase.
        val cust = if (it.customerName != null) " - ${it.customerName}" else ""
        return "فاتورة ${it.number} - ${it.date} - ${money(it.total)} ج - $art$cust"
    }
}
