package com.sydevia.assistant

/** تنسيق سطر بند فاتورة معلقة. */
internal class HoldLineLabel(private val byCode: Map<String, Product>) : (CartLine) -> CharSequence {
    /**
     * Missing products still render, showing the raw code in place of the name.
     */
    override fun invoke(l: CartLine): CharSequence {
        // سطر بند معلّق: «الكمية الاسم».
        val name = byCode[l.code]?.name ?: l.code
        return "${l.qty} $name"
    }
}
