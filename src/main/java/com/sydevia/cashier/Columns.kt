/*
 * Builds the cells and headers of numeric column grids for MainActivity: read-only number cells,
 * wrapping text cells, decimal input cells, header labels, canvas-drawn number cells and
 * full-width labels. Number cells and labels do not wrap or truncate. Instead, they call
 * fitOneLine, which turns on uniform auto-sizing between a small floor and the view's current text
 * size. numHead and numCell share a 72dp default minimum width, so a header and its values start
 * from the same width.
 */
package com.sydevia.cashier

import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.InputType
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.TextViewCompat

/* ═════════ شبكات الأعمدة ═════════ */

// خلية رقم: سطر واحد بلا اختصار، يُصغَّر حتى يسع عرض العمود.
fun MainActivity.numCell(text: String, size: Float = 13.5f, color: Int = LABEL, bold: Boolean = true,
                   align: Int = Gravity.CENTER, minDp: Int = 72): TextView = tv(text, size, color, bold).apply {
    // With ellipsize off, digits are never cut with an ellipsis; overflow is handled only by the
    // auto-size shrink below.
    maxLines = 1; ellipsize = null; gravity = align or Gravity.CENTER_VERTICAL
    // fitOneLine must run after tv has set the text size, because it reads textSize as the largest
    // size auto-sizing may use.
    minimumWidth = dp(minDp); fitOneLine(); includeFontPadding = false; setPadding(dp(2), 0, dp(2), 0)
}

// خلية نص عادية قابلة للالتفاف حتى حدّ (للأسماء/المحتوى الطويل).
fun MainActivity.textCell(text: String, size: Float = 14f, color: Int = LABEL, bold: Boolean = false,
                    lines: Int = 1): TextView = tv(text, size, color, bold).apply {
    maxLines = lines; ellipsize = TextUtils.TruncateAt.END
    gravity = Gravity.START or Gravity.CENTER_VERTICAL; includeFontPadding = false
}

// نصّ بلا التفاف: يُصغَّر حتى يسع السطر الواحد عند الضيق.
fun TextView.fitOneLine(minDp: Int = 12) {
    val base = textSize                                   // حجم الأساس بالبكسل
    // The floor is capped at one pixel below the base, so min never exceeds base. At density 2
    // with a 27px base, min = min(24, 26) = 24px.
    val min = minOf(minDp * resources.displayMetrics.density, base - 1f)
    if (base - min < 1f) return                           // لا نطاق كافٍ → لا شيء
    maxLines = 1
    // The bounds are truncated to whole pixels and stepped 1px at a time in PX units, so the range
    // runs from min down-rounded to base down-rounded.
    TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this, min.toInt(), base.toInt(), 1,
        TypedValue.COMPLEX_UNIT_PX)
}

// حقل إدخال رقمي عشري في خلية: سطر واحد، خط عريض، وزر "تم" في لوحة المفاتيح.
fun MainActivity.numFieldCell(value: String, size: Float = 13f, minDp: Int = 40,
                      background: Drawable? = null, label: String = ""): EditText = EditText(this).apply {
    setText(value); textSize = size; setTextColor(LABEL)
    setTypeface(typeface, Typeface.BOLD)
    gravity = Gravity.CENTER; isSingleLine = true; maxLines = 1
    minimumHeight = dp(30); minimumWidth = dp(minDp); setPadding(dp(4), dp(4), dp(4), dp(4))
    // Decimal numeric input accepts digits and a decimal point, but not a sign.
    inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
    imeOptions = EditorInfo.IME_ACTION_DONE
    if (background != null) this.background = background
    // The label defaults to empty, which leaves the field without a spoken description.
    contentDescription = label
}

/**
 * Header for a number column. If weight is positive, it takes width 0 plus that weight share of
 * the row. Otherwise it leaves any layout params for the caller to set.
 */
fun MainActivity.numHead(label: String, weight: Float = 0f, minDp: Int = 72): TextView =
    tv(label, 10.5f, LABEL2, true).apply {
        isSingleLine = true; gravity = Gravity.CENTER; textAlignment = View.TEXT_ALIGNMENT_CENTER
        minimumWidth = dp(minDp)
        if (weight > 0f) layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weight)
    }

// خلية رقم تُرسَم على Canvas عبر NumPaintView؛ الحجم بوحدة sp ويُحوَّل إلى بكسل.
fun MainActivity.numPaintCell(text: String, size: Float = 13f, color: Int = LABEL, minDp: Int = 72): View =
    NumPaintView(this, text, size * resources.displayMetrics.scaledDensity, color, true, dp(minDp))

// تسمية بعرض كامل تُصغَّر لتسع سطرًا واحدًا (fitOneLine).
fun MainActivity.fitLabel(text: String, size: Float, color: Int): TextView =
    tv(text, size, color).apply {
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Uses a 10dp floor instead of the 12dp default, so a full-width label can shrink further
        // before it hits its limit.
        fitOneLine(10)
    }
