/*
 * Holds the per-item counts returned for one backup restore, parsed from JSON through the
 * companion's from().
 */
package com.sydevia.cashier

import org.json.JSONObject

data class RestoreReport(
    val backupId: String,
    val mode: String,
    val productsAdded: Int,
    val productsUpdated: Int,
    val productsKept: Int,
    val categoriesAdded: Int,
    val imagesAdded: Int,
    val imagesAlreadyThere: Int,
) {
    companion object {
        /**
         * Missing or non-numeric count fields read as 0, a missing backupId as an empty string,
         * and a missing mode as "missing".
         */
        fun from(j: JSONObject) = RestoreReport(
            backupId = j.optString("backupId"),
            mode = j.optString("mode", "missing"),
            productsAdded = j.optInt("productsAdded"),
            productsUpdated = j.optInt("productsUpdated"),
            productsKept = j.optInt("productsKept"),
            categoriesAdded = j.optInt("categoriesAdded"),
            imagesAdded = j.optInt("imagesAdded"),
            imagesAlreadyThere = j.optInt("imagesAlreadyThere"),
        )
    }
}
