/*
 * Callback that stores received bytes as the named category's data, then rebuilds the categories
 * form in the given rows container.
 */
package com.sydevia.cashier

import android.widget.LinearLayout

internal class CategoryBytesAction(
    private val activity: MainActivity,
    private val name: String,
    private val rows: LinearLayout,
    private val licence: Licence
) : (ByteArray) -> Unit {
    override fun invoke(b: ByteArray) {
        activity.engine.saveCategory(name, b)
        showCategoriesFormRefresh(rows, activity, licence)
    }
}
