package com.sydevia.cashier

/** تاريخ عميل: عدد المشتريات ومجموع ما دفعه. */
class AdvHistory(val purchases: Int, val paid: Double, val sameName: Int = 1)
