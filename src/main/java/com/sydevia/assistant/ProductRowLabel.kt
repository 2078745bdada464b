package com.sydevia.assistant

/** تنسيق سطر منتج عند توضيح المنتجات. */
private val ProductRowLabel: (Product) -> CharSequence = { p ->
    // صف منتج: «الاسم» باركود X - Y ج - رصيد Z.
    "«${p.name}» باركود ${p.code} - ${money(p.salePrice)} ج - رصيد ${p.qty}"
}
