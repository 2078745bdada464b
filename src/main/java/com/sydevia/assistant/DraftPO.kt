/*
 * Plain immutable data holder pairing a list of nested PoLine entries with one note string.
 */
package com.sydevia.assistant

data class DraftPO(val lines: List<PoLine>, val note: String) {
    data class PoLine(val code: String, val name: String, val suggestedQty: Int, val onHand: Int, val dailyVelocity: Double)
}
