package com.sydevia.cashier

import org.json.JSONObject

/** Cloud seam: put a JSON document at a path, or remove it. */
interface DeleteCloud {
    fun put(path: String, json: JSONObject)
    /**
     * Removal takes only the path, and no document body is sent.
     */
    fun remove(path: String)
}
