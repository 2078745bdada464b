package com.sydevia.cashier

/** App-wide access state. */
object AccessCtl {
    @Volatile var current: Access = Access.OPEN
}
