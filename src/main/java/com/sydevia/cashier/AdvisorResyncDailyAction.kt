/*
 * Emits one advisor.expected event per row, taking code, expected date and update time from the
 * triple's three parts, then stores today under the reserved code __resendDay.
 */
package com.sydevia.cashier

import org.json.JSONObject

/**
 * Re-emits the advisor's expected dates and records the day of the resend.
 */
internal class AdvisorResyncDailyAction(
    private val rows: ArrayList<Triple<String, String, String>>,
    private val engine: Engine,
    private val today: String
) : () -> Unit {
    override operator fun invoke() {
        for (r in rows) engine.emit("advisor.expected",
            JSONObject().put("code", r.first).put("expectedDate", r.second)
                .put("updatedUtc", r.third))
        // Runs only after every row has been emitted.
        engine.d().execSQL("INSERT OR REPLACE INTO AdvisorExpected(Code,ExpectedDate,UpdatedAt) VALUES('__resendDay',?,?)",
            arrayOf(today, engine.advisorNowTs()))
    }
}
