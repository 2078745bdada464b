package com.sydevia.cashier

/** Uygulama geneli erişim durumu. */
object AccessCtl {
    @Volatile var current: Access = Access.OPEN
}
