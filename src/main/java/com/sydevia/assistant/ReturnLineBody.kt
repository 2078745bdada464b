/*
 * Formats a return line as quantity × name = price, with the price from money; qty replaces each
 * line's own quantity only when wanted is also non-null, e.g. qty 2 at unitPrice 12.5 gives
 * money(25.0).
 */
package com.sydevia.assistant

private class ReturnLineBody(private val wanted: InvoiceLineInfo?, private val qty: Int?) : (InvoiceLineInfo) -> CharSequence {
    override fun invoke(l: InvoiceLineInfo): CharSequence {
        val n = if (wanted != null && qty != null) qty else l.qty
        return "$n × ${l.name} = ${money(l.unitPrice * n)} ج"
    }
}
