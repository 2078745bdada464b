/*
 * Bundles a TextView with a function mapping Engine.Prod to a String–Int pair.
 */
package com.sydevia.cashier

import android.widget.TextView

class ProductsContentChip(val view: TextView, val pick: (Engine.Prod) -> Pair<String, Int>)
