package com.sydevia.cashier

/** Transient failure: the operation should be retried later. */
class RetryLater(msg: String) : Exception(msg)
