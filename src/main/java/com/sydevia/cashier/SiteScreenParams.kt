/*
 * Returns new params on each call, with matching width, wrapped height and a bottom margin of
 * activity.dp(8), the same as SiteProductsParams.
 */
package com.sydevia.cashier

class SiteScreenParams(private val activity: MainActivity) : () -> android.widget.LinearLayout.LayoutParams {
    override fun invoke(): android.widget.LinearLayout.LayoutParams = android.widget.LinearLayout.LayoutParams(-1,-2).apply { bottomMargin = activity.dp(8) }
}
