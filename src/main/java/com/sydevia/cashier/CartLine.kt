package com.sydevia.cashier

class CartLine(
    val code: String,
    val name: String,
    qty: Number,
    var unit: Double,
    val wholesale: Double,
    var discount: Double = 0.0,           // خصم على البند ذاته
    val maxDiscount: Double? = null       // الحد الأقصى للخصم
) { var qty: Double = qty.toDouble()
    val total: Double get() = qty * unit - discount
}
