package com.sydevia.cashier

import java.util.Date
import org.json.JSONObject

/** Turns a device record (controlPanel/devices/<key>) into a Licence. */
object LicenceRules {
    private const val DAY_MS = 86_400_000L

    fun evaluate(rec: JSONObject, now: Date, offline: Boolean = false): Licence {
        val status = rec.optString("status").lowercase()
        val reason = rec.optString("statusReason").ifBlank { rec.optString("disableReason") }
        if (rec.optBoolean("banned", false) || status == "banned") return Licence(LState.BLOCKED, null, null, offline, reason)
        if (status == "disabled") return Licence(LState.DISABLED, null, null, offline, reason)
        // Anything not yet approved (a new "pending" record included) waits for the admin.
        if (status != "approved") return Licence(LState.PENDING, null, null, offline, "")
        // Approved but switched off by the admin.
        if (!rec.optBoolean("accessEnabled", false)) return Licence(LState.DISABLED, null, null, offline, reason)

        val endRaw = rec.optString("subscriptionEndUtc")
        val end = Fmt.parse(endRaw)
            // No end date set: approved without a limit. A date that cannot be read counts as ended.
            ?: return if (endRaw.isBlank()) Licence(LState.APPROVED, null, null, offline, "")
                      else Licence(LState.GRACE_ENDED, null, null, offline, "")
        val graceEnd = Date(end.time + Const.GRACE_DAYS * DAY_MS)
        return when {
            !now.after(end) -> Licence(LState.APPROVED, end, graceEnd, offline, "")
            !now.after(graceEnd) -> Licence(LState.GRACE, end, graceEnd, offline, "")
            else -> Licence(LState.GRACE_ENDED, end, graceEnd, offline, "")
        }
    }
}
