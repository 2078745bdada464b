/*
 * Order line; AdvOrder adds up qty times unit as value.
 */
package com.sydevia.cashier

class AdvLine(val code: String, val name: String, val qty: Int, val unit: Double)
