package com.sydevia.cashier

/** One entry of the menu */
class MenuItem(val t: String, val ic: Int, val show: Boolean, val f: () -> Unit)
