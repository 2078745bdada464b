package com.sydevia.assistant

/** A product code with its quantity. */
data class IntakeLine(val code: String, val qty: Int)
