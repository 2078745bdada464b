package com.sydevia.assistant

/** تسمية عميل في أمر تعليق الفاتورة. */
private val HeldCustomerLabel: (Pair<CustomerInfo, String>) -> CharSequence = { p ->
    // اسم العميل مغلفاً بـ «...».
    "«${p.first.name}»"
}
