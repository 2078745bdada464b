/*
 * Wraps the arguments of categoryProductsDialogRefresh in a no-argument function, so one
 * category's product dialog can be redrawn later without passing them again.
 */
package com.sydevia.cashier

import android.app.AlertDialog
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

internal class CategoryProductsRefresh(private val col: LinearLayout, private val activity: MainActivity, private val cat: String, private val shown: Ref.IntRef,
                                       private val catTotal: Int, private val onProduct: (Engine.Prod) -> Unit, private val dlg: AlertDialog, private val licence: Licence): () -> Unit {
    override fun invoke() {
        // shown is a shared IntRef, so each call passes its current value, not one fixed at
        // construction.
        categoryProductsDialogRefresh(col, activity, cat, shown, catTotal, onProduct, dlg, licence)
    }
}
