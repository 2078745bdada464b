package com.sydevia.cashier

/**
 * Thrown when a credit sale asks for more than the available balance;
 * [available] tells how much is left.
 */
class CreditExceedsBalance(val asked: Double, val available: Double) :
    Exception("credit $asked > available $available")
