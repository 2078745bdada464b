/*
 * One ranked order from the advisor, with its score, dispatch position, serve-or-wait status, the
 * factor points behind it, and any missing items.
 */
package com.sydevia.cashier

class AdvRow(
    val order: AdvOrder,
    val score: Double,                 // الأكبر = أحق
    val position: Int,                 // تسلسل الصرف
    val status: AdvStatus,
    val waitHours: Long,
    val purchases: Int,
    val paid: Double,
    val isNew: Boolean,
    val waitPts: Double,
    val repeatPts: Double,
    val paidPts: Double,
    val valuePts: Double,
    val missing: List<AdvShort>,       // لو مبلوكة: إيه الناقص
    val reason: String,                // عربي
)
