/*
 * Orders products by qty ascending, so the products with the fewest units left come first.
 */
package com.sydevia.assistant

private class RunningOutAscending<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as Product).qty, (b as Product).qty)
}
