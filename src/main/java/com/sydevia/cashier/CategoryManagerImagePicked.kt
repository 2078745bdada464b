/*
 * Receives picked image bytes, stores them for the named category through the engine, then redraws
 * the category manager list.
 */
package com.sydevia.cashier

import android.app.AlertDialog
import android.widget.LinearLayout

internal class CategoryManagerImagePicked(private val activity: MainActivity, private val name: String, private val listCol: LinearLayout, private val onPick: (String) -> Unit,
                              private val dlg: AlertDialog, private val licence: Licence): (ByteArray) -> Unit {
    override fun invoke(b: ByteArray) {
        activity.engine.saveCategory(name, b)
        // Runs after the save, so the redrawn list reflects the stored data.
        categoryManagerRefresh(listCol, activity, onPick, dlg, licence)
    }
}
