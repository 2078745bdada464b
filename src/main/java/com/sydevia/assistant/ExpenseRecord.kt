package com.sydevia.assistant

/** One expense row, dated by epoch day. */
data class ExpenseRecord(
    val amount: Double,
    val description: String,
    val atEpochDay: Long,
)
