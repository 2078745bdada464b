package com.sydevia.cashier

class SaleLine(val code: String, val name: String, qty: Number, val unitPrice: Double,
               val wholesale: Double, val discount: Double = 0.0) {
    // any Number is accepted and kept as a Double, so fractional quantities work
    val qty: Double = qty.toDouble()
    // line total after the line discount
    val total get() = qty * unitPrice - discount
}
