package com.sydevia.cashier

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView

/** Shared screen-shell styling and element factories for the cashier's
 *  screens, written as extensions on the activity. */

/** Text colour on the orange primary button (white). */
const val ACCENT_LABEL = -1

// ── Reusable element factories ────────────────────────────────────────
fun MainActivity.sectionHead(t: String): View =
    tv(t, 13f, LABEL2, bold = true).apply { setPadding(dp(4), dp(12), dp(4), dp(4)) }

/**
 * Each child fills the card's width and wraps its own height; the card lays out right-to-left.
 */
fun MainActivity.cardBox(vararg children: View): LinearLayout = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    layoutDirection = View.LAYOUT_DIRECTION_RTL; background = glass(22)
    setPadding(dp(16), dp(12), dp(16), dp(12))
    children.forEach { addView(it, LinearLayout.LayoutParams(-1, -2)) }
}

/** Orange primary task button. */
fun MainActivity.btnPrimary(text: String, onTap: () -> Unit): View = FrameLayout(this).apply {
    background = fill(ORANGE, 22); setPadding(dp(16), dp(16), dp(16), dp(16))
    addView(tv(text, 16f, ACCENT_LABEL, bold = true).apply { gravity = Gravity.CENTER },
        FrameLayout.LayoutParams(-1, -2))
    // The label doubles as the accessibility description, and a tap only runs onTap.
    pressable(this); contentDescription = text; setOnClickListener { onTap() }
}

/** Neutral secondary button on a glass background. */
fun MainActivity.btnSecondary(text: String, onTap: () -> Unit): View = FrameLayout(this).apply {
    background = glass(22); setPadding(dp(16), dp(16), dp(16), dp(16))
    addView(tv(text, 15.5f, LABEL, bold = true).apply { gravity = Gravity.CENTER },
        FrameLayout.LayoutParams(-1, -2))
    pressable(this); contentDescription = text; setOnClickListener { onTap() }
}

/** The RTL back control: back icon centered; callers set its size. */
fun MainActivity.backButton(back: () -> Unit): View = FrameLayout(this).apply {
    background = glass(22)
    // The icon stays 22dp and centred whatever size the caller gives the control.
    addView(icon(R.drawable.ic_back, LABEL, 22), FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER))
    pressable(this); contentDescription = "رجوع"; setOnClickListener { back() }
}

/** Screen header row: back control, title and an optional subtitle. */
fun MainActivity.screenHead(title: String, sub: String, back: () -> Unit): View =
    LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        layoutDirection = View.LAYOUT_DIRECTION_RTL
        setPadding(dp(16), dp(12), dp(16), dp(8))
        // The back control is 48x48dp. In RTL the end margin falls on its left, which puts the gap
        // between it and the title.
        addView(backButton(back), LinearLayout.LayoutParams(dp(48), dp(48)).apply {
            marginEnd = dp(12) })
        // Zero width with weight 1 lets the title column take all the width left over after the
        // back control.
        addView(LinearLayout(this@screenHead).apply {
            orientation = LinearLayout.VERTICAL
            addView(tv(title, 26f, LABEL, bold = true))
            // A blank subtitle adds no view, so no empty line sits under the title.
            if (sub.isNotBlank()) addView(tv(sub, 13f, LABEL2))
        }, LinearLayout.LayoutParams(0, -2, 1f))
    }

/** A full-screen page: the header above a scrollable body. Returns
 *  (rootView, contentColumn). */
fun MainActivity.screenBody(head: View, bottomDp: Int = 24): Pair<LinearLayout, LinearLayout> {
    val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    root.addView(head, LinearLayout.LayoutParams(-1, -2))
    val content = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(16), dp(4), dp(16), dp(bottomDp))
    }
    // Zero height with weight 1 makes the scroller fill the space under the header, so the header
    // stays put while the content column scrolls.
    root.addView(ScrollView(this).apply { isVerticalScrollBarEnabled = false; addView(content) },
        LinearLayout.LayoutParams(-1, 0, 1f))
    return root to content
}
