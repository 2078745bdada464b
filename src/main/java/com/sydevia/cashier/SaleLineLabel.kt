/*
 * Labels a sale line as code, " x" and quantity, e.g. A1 x3.
 */
package com.sydevia.cashier

internal object SaleLineLabel : (SaleLine) -> CharSequence {
    override fun invoke(l: SaleLine): CharSequence = l.code + " x" + l.qty
}
