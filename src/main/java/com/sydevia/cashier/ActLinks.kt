package com.sydevia.cashier

object ActLinks {
    fun product(code: String) = "se://product/$code"
    fun invoice(no: String) = "se://invoice/$no"

    /** رابط للنشاط لو له فاتورة أو منتج. */
    fun of(a: Act): String? = when {
        // When both are set, the invoice link wins over the product link.
        a.invoice.isNotBlank() -> invoice(a.invoice); a.productCode.isNotBlank() -> product(a.productCode); else -> null
    }

    /** وجهة الرابط: نوع + مفتاح. فاتورة → بالرقم، منتج → بالكود. */
    fun targetOf(a: Act): Pair<String, String>? = when {
        (a.action == "sale" || a.action.startsWith("return")) && a.invoice.isNotBlank() -> "invoice" to a.invoice
        // "product.deleted" is excluded, so a deleted product gets no target even when its code is
        // set.
        a.action.startsWith("product") && a.action != "product.deleted" && a.productCode.isNotBlank() ->
            "product" to a.productCode
        else -> null
    }
}
