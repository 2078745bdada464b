package com.sydevia.cashier

import org.json.JSONObject
import java.util.Date

/**
 * Pulls the web store's catalogue into the local till.
 *
 * The source is the store's public mirror:
 *   storefrontPublic/<storeKey>/products     — the sellable list
 *   storefrontPublic/<storeKey>/categories   — the store's categories
 *
 * Products the till already has are only overwritten when
 * `updateExisting=true` is passed.
 */
class StorePull(private val act: MainActivity, private val store: FbStore) {

    companion object {
        const val NO_STORE = "مفيش متجر مرتبط بالحساب ده. اعمل المتجر من الكمبيوتر أو من إعدادات المتجر، وبعدين جرّب تاني."
        const val DENIED = "السحابة رفضت قراءة أصناف المتجر على الحساب ده."
        const val EMPTY = "المتجر مفيهوش أصناف لسه. ضيف أصنافك في المتجر الأول وبعدين ارجع هنا."
    }

    /** The store's publicKey, needed for the public-catalogue paths. Tries
     *  [storePublicKey] first, then the cached `store.publicKey` meta. */
    fun storeKey(): String? {
        // A thrown lookup is treated like no key; a blank cached value also counts as none.
        return try { act.storePublicKey() } catch (e: Exception) { null }
            ?: act.db.meta("store.publicKey")?.takeIf { it.isNotBlank() }
    }

    /** Adds the categories and products the till doesn't have yet. Does NOT
     *  touch a product you already have. */
    fun pullMissing(): String = pull(updateExisting = false)

    fun pull(updateExisting: Boolean = true): String {
        val key = storeKey() ?: return NO_STORE
        val products = try {
            store.get("storefrontPublic/$key/products")
        } catch (e: Firebase.Denied) {
            return "$DENIED (${why(e)})"
        } catch (e: Firebase.AuthExpired) {
            return "الجلسة انتهت. سجّل دخول من جديد وكرر."
        } catch (e: Exception) {
            return "مش قادر أقرأ أصناف المتجر دلوقتي. (${why(e)})"
        } ?: return EMPTY
        if (products.length() == 0) return EMPTY

        // Categories first so a new product can land under the right one.
        var catsMade = 0
        try {
            val cats = store.get("storefrontPublic/$key/categories")
            if (cats != null) {
                val k = cats.keys()
                while (k.hasNext()) {
                    val name = cats.optJSONObject(k.next())?.optString("name")?.trim().orEmpty()
                    // Counted only when saveCategory returns null; any other result is not
                    // counted.
                    if (name.isNotBlank() && act.engine.saveCategory(name) == null) catsMade++
                }
            }
        } catch (e: Exception) { /* categories are a nicety; products still import */ }

        val existing = HashSet<String>()
        act.db.readableDatabase.rawQuery("SELECT Code FROM Products", null).use { c ->
            while (c.moveToNext()) existing.add(c.getString(0).orEmpty())
        }

        var added = 0; var updated = 0; var skipped = 0
        val keys = products.keys()
        while (keys.hasNext()) {
            val p = products.optJSONObject(keys.next())
            if (p == null) { skipped++; continue }
            val code = p.optString("code").ifBlank { p.optString("barcode") }.trim()
            val name = p.optString("name").trim()
            val price = firstPositive(p, "price")
            val discount = firstPositive(p, "discountPrice")
            // With no positive price the discount becomes the sale price; it then equals sale, so
            // no discount is kept.
            val sale = if (price > 0) price else discount
            if (code.isEmpty() || name.isEmpty() || sale <= 0) { skipped++; continue }
            // A discount price is only kept when it is below the sale price.
            val discountOf = discount.takeIf { d -> d > 0 && d < sale }
            val cost = firstPositive(p, "wholesalePrice", "costPrice", "purchasePrice")
            val category = p.optString("categoryName").trim()
                .ifBlank { p.optString("category").trim() }

            // Codes are checked against the snapshot taken before the loop, so a code repeated in
            // one pull counts as new each time.
            val isNew = code !in existing
            if (isNew || updateExisting) {
                try {
                    act.engine.saveProduct(code, name, cost, sale, category)
                    SitePicks.setDiscount(act.db, code, discountOf)
                    // Bring the local stock to the store's quantity when the
                    // store sends one.
                    val qty = p.optInt("qty", -1)
                    // Moves local stock by the difference, not the total: store qty 10 with 4 on
                    // hand receives 6; with 12 on hand it receives -2. No local stock counts as 0.
                    if (qty >= 0) act.engine.receiveStock(code, qty - (act.engine.stock(code) ?: 0), "site-pull")
                    if (isNew) added++ else updated++
                } catch (e: Exception) { skipped++ }
            } else {
                // Don't overwrite an existing product's price on a passive pull.
                skipped++
            }
        }

        val summary = "تم جلب ${added + updated} صنف من المتجر · جديد $added · محدّث $updated" +
            (if (catsMade > 0) " · $catsMade فئة" else "") +
            (if (skipped > 0) " · متخطي $skipped" else "")
        // Only written when the pull reaches here, never on the early returns; the count excludes
        // skipped products.
        act.db.setMeta("store.pull.last", Fmt.iso(Date()))
        act.db.setMeta("store.pull.count", (added + updated).toString())
        return summary
    }

    private fun why(e: Exception): String =
        e.javaClass.simpleName + (e.message?.takeIf { it.isNotBlank() }?.let { ": $it" } ?: "")

    /** First positive number among the candidate keys, or 0.0 if none. */
    private fun firstPositive(p: JSONObject, vararg keys: String): Double {
        for (k in keys) {
            // A missing key, a JSON null, a non-number, zero or a negative all fall through to the
            // next key.
            if (p.has(k) && !p.isNull(k)) {
                val v = p.optDouble(k, 0.0)
                if (v > 0) return v
            }
        }
        return 0.0
    }
}
