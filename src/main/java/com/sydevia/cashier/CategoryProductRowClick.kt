package com.sydevia.cashier

import android.app.AlertDialog
import android.view.View
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

/**
 * Click handler that carries its captured values. shown is a shared mutable counter, so each click
 * reads its current value, not its construction-time value.
 */
class CategoryProductRowClick(private val activity: MainActivity, private val prod: Engine.Prod, private val name: String, private val layout: LinearLayout, private val shown: Ref.IntRef, private val index: Int,
                      private val onPick: (Engine.Prod) -> Unit, private val dialog: AlertDialog, private val licence: Licence): View.OnClickListener {
    override fun onClick(v: View?) {
        activity.categoryProductActions(prod, name, layout, shown, index, onPick, dialog, licence, v)
    }
}
