/*
 * Orders map entries by Double value, largest first, e.g. 80.0 before 12.5; any other value type
 * throws ClassCastException.
 */
package com.sydevia.assistant

private class TopCustomersDescending<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val x = a as Map.Entry<*, *>; val y = b as Map.Entry<*, *>
        return compareValues(y.value as Double, x.value as Double)
    }
}
