package com.sydevia.cashier

/** Shared literals */
object Defaults {
    const val LOCK_SECONDS = 30                 // lockout window in seconds
    const val MAX_FAILS = 5                    // failed-attempts lockout trigger
    /**
     * A different count gives a different derived key for the same password and salt.
     */
    const val PBKDF2_ITER = 100_000             // PBKDF2 iteration count
}
