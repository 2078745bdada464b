package com.sydevia.cashier

/** NoOpAction — a callback for siteProductScreen that does nothing. */
val NoOpAction: () -> Unit = {}
