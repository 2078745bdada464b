/*
 * Labels an invoice line with its name, an Arabic count word and its quantity.
 */
package com.sydevia.assistant

private object ReturnLineLabel : (InvoiceLineInfo) -> CharSequence {
    override fun invoke(it: InvoiceLineInfo): CharSequence = "${it.name} عدد ${it.qty}"
}
