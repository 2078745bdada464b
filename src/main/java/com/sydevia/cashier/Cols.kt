package com.sydevia.cashier

object Cols {
    /** أدنى عرض لعمود الكمية */
    const val QTY_MIN_DP = 40
    /** أدنى عرض لعمود الخصم */
    const val DISC_MIN_DP = 52
    /** أدنى عرض لعمود المبلغ */
    const val MONEY_MIN_DP = 72
}
