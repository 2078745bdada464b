/*
 * Sort key function that orders events by their seq number.
 */
package com.sydevia.cashier

internal object SeqKey : (Ev) -> Comparable<*> {
    override fun invoke(e: Ev): Comparable<*> = e.seq
}
