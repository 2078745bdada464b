package com.sydevia.assistant

/** تسمية مورد في أمر الإدخال. */
private val SupplierLabel: (SupplierInfo) -> CharSequence = { p ->
    // اسم المورد مغلفاً بـ «...».
    "«${p.name}»"
}
