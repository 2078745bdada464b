/*
 * Orders map entries by Int value, largest first, e.g. 9 before 4; any other entry or value type
 * throws ClassCastException.
 */
package com.sydevia.assistant

private class TopSellersDescending<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val x = a as Map.Entry<*, *>; val y = b as Map.Entry<*, *>
        return compareValues(y.value as Int, x.value as Int)
    }
}
