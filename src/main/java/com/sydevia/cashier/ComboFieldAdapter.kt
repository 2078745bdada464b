/*
 * List adapter whose rows are text views built by the activity, one per string, with 16dp side and
 * 12dp top and bottom padding.
 */
package com.sydevia.cashier

import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

class ComboFieldAdapter(private val activity: MainActivity, list: List<String>): ArrayAdapter<String>(activity, 0, list) {
    /**
     * A null item shows as empty text.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
        activity.tv(getItem(position) ?: "", 14.5f, activity.LABEL).apply { setPadding(activity.dp(16), activity.dp(12), activity.dp(16), activity.dp(12)) }
}
