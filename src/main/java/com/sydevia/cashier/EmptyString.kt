/*
 * Supplier that returns the empty string on every call.
 */
package com.sydevia.cashier

internal object EmptyString : () -> String {
    override fun invoke(): String = ""
}
