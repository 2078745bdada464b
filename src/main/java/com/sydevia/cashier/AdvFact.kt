package com.sydevia.cashier

/** حقيقة بيع: فاتورة + صنف + كمية + وقت. */
class AdvFact(val atMs: Long, val saleId: String, val code: String, val name: String, val qty: Int)
