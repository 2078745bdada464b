package com.sydevia.cashier

/** How a backup restore treats rows that already exist; [wire] is the value sent to the server. */
enum class RestoreMode(val wire: String) {
    MISSING("missing"),
    OVERWRITE("overwrite"),
}
