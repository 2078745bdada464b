/*
 * Four claim phases, and ClaimState starts at NONE by default.
 */
package com.sydevia.cashier

enum class ClaimPhase { NONE, AWAITING, LIVE, SUPPORT }
