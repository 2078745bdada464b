/*
 * Declares the path-keyed store that Firebase implements, reading and writing JSON objects, raw
 * JSON text and shallow key lists.
 */
package com.sydevia.cashier

import org.json.JSONException
import org.json.JSONObject

/** Minimal RTDB surface. */
interface FbStore {
    fun get(path: String): JSONObject?

    fun put(path: String, o: JSONObject)
    @Throws(JSONException::class)
    fun keys(path: String): List<String>
    fun putRaw(path: String, raw: String) // already serialized JSON
    fun getRaw(path: String): String?
    fun remove(path: String) {
        // Implementations without a remove override throw here.
        throw UnsupportedOperationException("remove")
    }
}
