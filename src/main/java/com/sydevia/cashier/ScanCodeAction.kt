/*
 * Writes a scanned code into an edit field and puts the cursor after its last character.
 */
package com.sydevia.cashier

import android.widget.EditText

internal class ScanCodeAction(
    private val text: EditText
) : (String) -> Unit {
    override fun invoke(code: String) {
        text.setText(code)
        text.setSelection(code.length)
    }
}
