/*
 * Orders customers by balance, largest first, e.g. 500 before 20.
 */
package com.sydevia.assistant

private class TotalDebtDescending<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((b as CustomerInfo).balance, (a as CustomerInfo).balance)
}
