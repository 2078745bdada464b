package com.sydevia.assistant

/** تنسيق سطر بند مستلم في الإدخال. */
internal class IntakeLineLabel(private val byCode: Map<String, Product>) : (IntakeLine) -> CharSequence {
    /**
     * Missing products still render, showing the raw code in place of the name.
     */
    override fun invoke(l: IntakeLine): CharSequence {
        // سطر بند مستلم: «الكمية الاسم».
        val name = byCode[l.code]?.name ?: l.code
        return "${l.qty} $name"
    }
}
