/*
 * Item shortfall: missing is need minus have, negative when stock exceeds need.
 */
package com.sydevia.cashier

class AdvShort(
    val code: String,
    val name: String,
    val need: Int,
    val have: Int,
) {
    val missing: Int get() = need - have
}
