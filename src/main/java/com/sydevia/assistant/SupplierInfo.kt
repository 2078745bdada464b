package com.sydevia.assistant

/** A supplier account's identity + its balance (null phone when the account is phoneless). */
data class SupplierInfo(val name: String, val phone: String?, val balance: Double)
