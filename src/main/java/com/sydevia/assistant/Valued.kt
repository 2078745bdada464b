package com.sydevia.assistant

/** Valuation result: the sum of the known values, how many rows couldn't be valued, and the row count. */
data class Valued(val known: Double, val unknownRows: Int, val rows: Int) {
    /**
     * True only when every row was valued, so known covers all rows.
     */
    val complete get() = unknownRows == 0
}
