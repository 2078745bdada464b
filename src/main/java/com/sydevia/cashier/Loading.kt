/*
 * Builds the loading block: a centred right-to-left column holding a 64dp stack, with the spinner
 * under the launcher icon, and an optional caption.
 */
package com.sydevia.cashier

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

/** The centred loading block: the app logo inside an orange spinner. */
internal fun MainActivity.busyBox(text: String, heightDp: Int = 200): View {
    val b = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        layoutDirection = View.LAYOUT_DIRECTION_RTL
    }
    // The main icon, wrapped in the orange circle-gap spinner.
    val stack = FrameLayout(this)
    // Added before the icon so the icon draws over it; with both centred, a 15dp ring of spinner
    // shows around the 34dp icon.
    stack.addView(LogoSpinner(this).apply { arcColor = ORANGE; trackColor = al(LABEL, 0.12f) }, FrameLayout.LayoutParams(dp(64), dp(64), Gravity.CENTER))
    stack.addView(ImageView(this).apply {
        setImageResource(R.mipmap.ic_launcher); scaleType = ImageView.ScaleType.CENTER_INSIDE
        contentDescription = "جاري التحميل"
    }, FrameLayout.LayoutParams(dp(34), dp(34), Gravity.CENTER))
    b.addView(stack, LinearLayout.LayoutParams(dp(64), dp(64)))
    // Blank or whitespace-only text adds no caption.
    if (text.isNotBlank()) b.addView(tv(text, 13.5f, LABEL2).apply { gravity = Gravity.CENTER; textAlignment = View.TEXT_ALIGNMENT_CENTER }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(12) })
    // Keeps the block at least heightDp tall, 200dp by default, with its content centred in that
    // space.
    b.minimumHeight = dp(heightDp)
    b.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    return b
}
