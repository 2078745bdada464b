/*
 * Sort key function that orders events by their createdAtUtc value.
 */
package com.sydevia.cashier

internal object CreatedAtUtcKey : (Ev) -> Comparable<*> {
    override fun invoke(e: Ev): Comparable<*> = e.createdAtUtc
}
