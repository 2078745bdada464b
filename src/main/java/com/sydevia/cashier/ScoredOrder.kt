package com.sydevia.cashier

/** طلب مع درجات ترتيبه. */
class ScoredOrder(
    val order: AdvOrder,
    val history: AdvHistory?,
    val hours: Long,
    val waitScore: Double,   // 40
    val repeatScore: Double, // 20
    val paidScore: Double,   // 15
    val valueScore: Double   // 25
) { val total get() = waitScore + repeatScore + paidScore + valueScore }
