/*
 * Each edit is routed to sayOffer; the preview layout, both fields and siteNow are fixed at
 * construction and reused unchanged on every call.
 */
package com.sydevia.cashier

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.LinearLayout

/**
 * OfferTextWatcher
 *
 * Refreshes the offer preview through sayOffer after every text
 * change.
 */
class OfferTextWatcher(
    private val preview: LinearLayout,
    private val offField: EditText,
    private val theirs: EditText,
    private val siteNow: Double,
    private val activity: MainActivity
) : TextWatcher {
    override fun afterTextChanged(s: Editable) {
        // The Editable s is not passed on; only the captured fields and siteNow reach sayOffer.
        activity.sayOffer(preview, offField, theirs, siteNow)
    }

    /**
     * Empty: nothing runs before or during an edit.
     */
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
}
