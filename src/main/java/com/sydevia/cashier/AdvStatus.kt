/*
 * The two outcomes for an order row: serve it today, or wait.
 */
package com.sydevia.cashier

enum class AdvStatus { SERVE, WAIT }
