package com.sydevia.cashier

// Form taslağı: kaydırma konumu ve alan değerleri.
data class FormMemo(val scroll: Int, val values: List<String>)
