/*
 * Supplier that returns true on every call, ignoring all state.
 */
package com.sydevia.cashier

internal object AlwaysTrue : () -> Boolean {
    override fun invoke(): Boolean = true
}
