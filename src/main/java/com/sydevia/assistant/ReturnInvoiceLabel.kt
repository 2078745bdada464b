/*
 * Labels an invoice by number, customer and total; a null customer is replaced by a fixed Arabic
 * placeholder.
 */
package com.sydevia.assistant

private object ReturnInvoiceLabel : (InvoiceInfo) -> CharSequence {
    override fun invoke(it: InvoiceInfo): CharSequence = "فاتورة ${it.number} - ${it.customerName ?: "من غير اسم"} - ${money(it.total)} ج"
}
