package com.sydevia.cashier

import org.json.JSONObject

/**
 * Reads the public catalogue under `storefrontPublic/{pub}/products/{key}` and edits price, offer
 * and stock there; deletion also hides the admin copy under `storefronts/{uid}/products/{key}`.
 */
class StorefrontManager(
    private val fb: FbStore,
    private val pub: String,
    private val uid: String,
    private val remove: (String) -> Unit,
    private val nowIso: () -> String,
) {
    class Item(val code: String, val name: String, val price: Double, val discount: Double?, val qty: Int)

    /**
     * Both trees use StorefrontKey, so one code maps to the same key in each.
     */
    private fun pubPath(code: String) = "storefrontPublic/$pub/products/${StorefrontKey.of(code)}"
    private fun adminPath(code: String) = "storefronts/$uid/products/${StorefrontKey.of(code)}"

    fun list(): List<Item> {
        val out = ArrayList<Item>()
        for (k in fb.keys("storefrontPublic/$pub/products")) {
            fb.get("storefrontPublic/$pub/products/$k")?.let {
                // The has() check keeps an absent offer null; optDouble would otherwise give NaN.
                val disc = if (it.has("discountPrice")) it.optDouble("discountPrice") else null
                out.add(Item(it.optString("code"), it.optString("name"), it.optDouble("price", 0.0), disc, it.optInt("qty", 0)))
            }
        }
        return out.sortedBy { it.name }
    }

    /** Edit one public doc; null on success or the user-facing Arabic error. */
    private fun edit(code: String, f: (JSONObject) -> String?): String? {
        val doc = fb.get(pubPath(code)) ?: return "الصنف ده مش منشور على الموقع"
        // An error from the callback returns before anything is stamped or written.
        f(doc)?.let { return it }
        doc.put("updatedAtUtc", nowIso())
        fb.put(pubPath(code), doc)
        return null
    }

    /** A null offer clears it; a value ≤ 0 or ≥ price is rejected with an error. */
    fun setOffer(code: String, discount: Double?): String? = edit(code) { doc ->
        if (discount == null) { doc.remove("discountPrice"); null }
        else if (discount <= 0 || discount >= doc.optDouble("price", 0.0)) "سعر العرض لازم يبقى أقل من السعر ومش صفر"
        else { doc.put("discountPrice", discount); null }
    }

    fun setPrice(code: String, price: Double): String? = edit(code) { doc ->
        if (price <= 0) "السعر لازم يبقى أكبر من صفر"
        else {
            doc.put("price", price)
            // An offer at or above the new price is dropped, which keeps discount below price. For
            // example, with price 50 and offer 45, a new price of 40 removes the offer.
            if (doc.has("discountPrice") && doc.optDouble("discountPrice") >= price) doc.remove("discountPrice")
            null
        }
    }

    /** Sets stock to 0 and keeps the item visible; pricing fields are not touched. */
    fun markSoldOut(code: String): String? = edit(code) { doc ->
        doc.put("qty", 0).put("visible", true)
        null
    }

    /** Removes the public doc, then hides the admin copy. */
    fun delete(code: String): String? {
        // The public doc is removed unconditionally. The admin copy is only hidden and is skipped
        // if it is missing, and this method always returns null.
        remove(pubPath(code))
        fb.get(adminPath(code))?.let { doc ->
            doc.put("visible", false)
            fb.put(adminPath(code), doc)
        }
        return null
    }
}
