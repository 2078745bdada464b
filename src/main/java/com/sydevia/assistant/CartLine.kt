package com.sydevia.assistant

/** A line in the current draft document. */
data class CartLine(val code: String, val qty: Int)
