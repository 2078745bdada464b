/*
 * Names seven states, from PENDING and APPROVED to BLOCKED and NO_ACCESS.
 */
package com.sydevia.cashier

enum class LState { PENDING, APPROVED, GRACE, GRACE_ENDED, DISABLED, BLOCKED, NO_ACCESS }
