/*
 * Builds new params on each call: full width (-1), wrapped height (-2) and a bottom margin of
 * activity.dp(8).
 */
package com.sydevia.cashier

import android.widget.LinearLayout

class SiteProductsParams(private val activity: MainActivity) : () -> LinearLayout.LayoutParams {
    override fun invoke(): LinearLayout.LayoutParams = LinearLayout.LayoutParams(-1,-2).apply { bottomMargin = activity.dp(8) }
}
