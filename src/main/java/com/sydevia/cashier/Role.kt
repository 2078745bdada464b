/*
 * Lists user roles, each with an Arabic display label in ar.
 */
package com.sydevia.cashier

enum class Role(val ar: String) { OWNER("مالك"), MANAGER("مدير"), CASHIER("كاشير"), SYNCED("مستخدم") }
