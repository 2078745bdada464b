package com.sydevia.cashier

// التحليل — مادة لازم تتجهّز
class AdvPrepare(
    val code: String,
    val name: String,
    val onHand: Int,
    val openDemand: Int,               // مكشوف حالياً (طلبات لم يُصرف لها)
    val perDay: Double,
    val daysLeft: Double?,             // كم يوم يغطّي المخزون
    val buy: Int,
    val why: String,                   // عربي: ليه لازم تجهّزه
)
