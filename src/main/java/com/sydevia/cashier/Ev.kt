/*
 * Holds one sales event and converts it to and from a JSONObject. toJson writes every field plus a
 * fixed schemaVersion of 1, and fromJson reads the fields back without checking schemaVersion.
 */
package com.sydevia.cashier

import org.json.JSONException
import org.json.JSONObject

/** Sales event serializable to JSON (schemaVersion 1). */
class Ev(
    val eventId: String,
    val branchId: String,
    val deviceId: String,
    val seq: Long,
    val createdAtUtc: String,
    val type: String,
    val payload: JSONObject,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("eventId", eventId).put("branchId", branchId).put("deviceId", deviceId)
        .put("seq", seq).put("createdAtUtc", createdAtUtc).put("type", type)
        .put("payload", payload).put("schemaVersion", 1)

    companion object {
        // Missing string fields or a missing payload throw JSONException, but a missing or
        // non-numeric seq becomes 0 through optLong.
        @Throws(JSONException::class)
        fun fromJson(j: JSONObject) = Ev(
            j.getString("eventId"), j.getString("branchId"), j.getString("deviceId"),
            j.optLong("seq"), j.getString("createdAtUtc"), j.getString("type"), j.getJSONObject("payload"),
        )
    }
}
