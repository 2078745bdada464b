package com.sydevia.cashier

import android.widget.EditText

// مواصفة قائمة منسدلة:
//  - items: دالة تُعيد العناصر
//  - manageLabel/onManage: خيار إدارة اختياري
class ComboSpec(
    val items: () -> List<String>,
    val manageLabel: String? = null,
    val onManage: ((EditText) -> Unit)? = null
)
