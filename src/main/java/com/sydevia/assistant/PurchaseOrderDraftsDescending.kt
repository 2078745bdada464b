/*
 * Orders draft purchase-order lines by dailyVelocity, fastest first; an element that is not a
 * DraftPO.PoLine throws ClassCastException.
 */
package com.sydevia.assistant

private class PurchaseOrderDraftsDescending<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val x = a as DraftPO.PoLine; val y = b as DraftPO.PoLine
        return compareValues(y.dailyVelocity, x.dailyVelocity)
    }
}
