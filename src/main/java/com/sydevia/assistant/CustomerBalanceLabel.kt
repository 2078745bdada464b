package com.sydevia.assistant

/** تنسيق سطر رصيد عميل. */
private val CustomerBalanceLabel: (CustomerInfo) -> CharSequence = { p ->
    // اسم العميل مغلفاً بـ «...» متبوعاً برصيده.
    "«${p.name}» - رصيد ${money(p.balance)} ج"
}
