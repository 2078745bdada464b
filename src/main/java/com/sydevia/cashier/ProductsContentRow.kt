package com.sydevia.cashier

import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

// ---------------------------------------------------------------------------
// Products screen
// ---------------------------------------------------------------------------

class ProductsContentRow(
    val root: LinearLayout,
    val pic: FrameLayout,
    val name: TextView,
    val code: TextView,
    val chips: List<ProductsContentChip>
)
