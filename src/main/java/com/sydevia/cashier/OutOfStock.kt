package com.sydevia.cashier

/** Thrown when a product lacks the quantity being sold. */
class OutOfStock(val code: String) : Exception("insufficient quantity: $code")
