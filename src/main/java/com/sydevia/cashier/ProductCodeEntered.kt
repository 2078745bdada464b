package com.sydevia.cashier

import android.widget.EditText

internal class ProductCodeEntered(
    private val qBox: () -> EditText,
    private val activity: MainActivity,
    private val canEdit: Boolean,
    private val licence: Licence,
) : (String) -> Unit {
    /**
     * The box is fetched through qBox on each call, and the cursor is placed after the code.
     */
    override operator fun invoke(code: String) { qBox().setText(code); qBox().setSelection(code.length)
        // an unknown code opens the product dialog with the code filled in
        if (activity.engine.products(code).isEmpty() && canEdit && licence.fullAccess) activity.productDialog(licence, null, code)
    }
}
