package com.sydevia.cashier

import android.app.AlertDialog
import android.widget.LinearLayout

internal class CategoryPicked(private val thisCategoryManager: MainActivity, private val name: String, private val listCol: LinearLayout, private val onPick: (String) -> Unit,
                              private val dlg: AlertDialog, private val licence: Licence): (ByteArray) -> Unit {
    override fun invoke(b: ByteArray) {
        // Saving before the refresh means the rebuilt list already contains this category with
        // these bytes.
        thisCategoryManager.engine.saveCategory(name, b)
        categoryManagerRefresh(listCol, thisCategoryManager, onPick, dlg, licence)
    }
}
