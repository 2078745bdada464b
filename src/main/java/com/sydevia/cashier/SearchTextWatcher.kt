/*
 * Each search edit is routed to draw; the holder, search box, full product list, layout-params
 * factory, pub, licence and fbOverride are fixed at construction and reused unchanged on every
 * call.
 */
package com.sydevia.cashier

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.LinearLayout

/**
 * SearchTextWatcher
 *
 * Redraws sitePickScreen's product list against whatever is currently
 * in the search box after every text change.
 */
class SearchTextWatcher(
    private val holder: LinearLayout,
    private val search: EditText,
    private val all: List<Engine.Prod>,
    private val activity: MainActivity,
    private val lp: () -> LinearLayout.LayoutParams,
    private val pub: String,
    private val licence: Licence,
    private val fbOverride: FbStore?
) : TextWatcher {
    override fun afterTextChanged(s: Editable) {
        // The whole list all is passed each time, never an earlier result, and the Editable s is
        // unused because draw receives the search EditText itself.
        activity.draw(holder, search, all, lp, pub, licence, fbOverride)
    }

    /**
     * Empty, so draw runs once per edit, only after the change.
     */
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
}
