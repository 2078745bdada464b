package com.sydevia.cashier

import android.view.ViewGroup
import android.widget.LinearLayout

/**
 * LayoutParamsProvider
 *
 * Builds full-width, wrap-height LinearLayout.LayoutParams with an 8dp
 * bottom margin for sitePickScreen's rows.
 */
class LayoutParamsProvider(private val activity: MainActivity) : () -> LinearLayout.LayoutParams {
    /**
     * A new object is built on every call, so no two rows share one params instance.
     */
    override fun invoke(): LinearLayout.LayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).also { it.bottomMargin = activity.dp(8) }
}
