/*
 * Puts the picked string into the given text box and places the cursor after it.
 */
package com.sydevia.cashier

import android.widget.EditText

internal class CategoryPicker(private val catBox: EditText) : (String) -> Unit {
    override operator fun invoke(picked: String) { catBox.setText(picked); catBox.setSelection(catBox.length()) }
}
