package com.sydevia.cashier

/**
 * A no-op for places that require a () -> Unit action.
 */
internal object NoOpAddNow : () -> Unit {
    override fun invoke() {
        // Nothing to do.
    }
}
