package com.sydevia.cashier

// A form draft: scroll position and field values.
data class FormMemo(val scroll: Int, val values: List<String>)
