package com.sydevia.cashier

/** NoOpAlternateAction — a second callback for siteProductScreen that
 * does nothing. */
val NoOpAlternateAction: () -> Unit = {}
