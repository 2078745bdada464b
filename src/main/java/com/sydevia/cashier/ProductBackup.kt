/*
 * Holds one product backup entry's metadata and builds it from a JSON object, with each field read
 * through an org.json opt call.
 */
package com.sydevia.cashier

import org.json.JSONObject

/** One product backup entry, read from its JSON form. */
data class ProductBackup(
    val id: String,
    val createdAtUtc: String,
    val note: String,
    val products: Int,
    val categories: Int,
    val images: Int,
    val imagesSkipped: Int,
    val fileBytes: Long,
    val sha256: String
) {
    companion object {
        /**
         * Missing keys do not throw: text fields become empty and numbers become 0, so a blank id
         * or zero count may just mean the key was absent.
         */
        fun from(j: JSONObject) = ProductBackup(
            id = j.optString("id"),
            createdAtUtc = j.optString("createdAtUtc"),
            note = j.optString("note", ""),
            products = j.optInt("products"),
            categories = j.optInt("categories"),
            images = j.optInt("images"),
            imagesSkipped = j.optInt("imagesSkipped"),
            fileBytes = j.optLong("fileBytes"),
            sha256 = j.optString("sha256")
        )
    }
}
