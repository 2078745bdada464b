/*
 * Orders products by qty ascending, so the most negative stock comes first, e.g. -5 before -1.
 */
package com.sydevia.assistant

private class NegativeStockAscending<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as Product).qty, (b as Product).qty)
}
