package com.sydevia.cashier

import android.util.Base64

// Per-product storefront settings, kept as meta strings keyed by the trimmed product code.
object SitePicks {
    /**
     * Codes are trimmed, so " AB1" and "AB1" share one setting.
     */
    private fun pickKey(code: String) = "site.pick.${code.trim()}"
    private fun priceKey(code: String) = "site.price.${code.trim()}"

    fun picked(db: Db, code: String) = db.meta(pickKey(code)) == "1"
    /**
     * Unpicking writes an empty string instead of deleting the entry, and only "1" counts as
     * picked.
     */
    fun setPicked(db: Db, code: String, on: Boolean) = db.setMeta(pickKey(code), if (on) "1" else "")

    /**
     * Zero, negative or unparsable stored prices also fall back to the catalogue price.
     */
    fun sitePrice(db: Db, code: String, catalogue: Double) =
        db.meta(priceKey(code))?.toDoubleOrNull()?.takeIf { it > 0 } ?: catalogue  // empty → catalogue price

    fun hasSitePrice(db: Db, code: String) = (db.meta(priceKey(code))?.toDoubleOrNull() ?: 0.0) > 0

    /**
     * A null or non-positive price clears the override, so 0.0 stores an empty string.
     */
    fun setSitePrice(db: Db, code: String, price: Double?) = db.setMeta(priceKey(code), if (price == null || price <= 0) "" else "$price")

    fun count(db: Db) = db.metaCount("site.pick.", "1")

    // per-listing promo: one light STRING meta; "" = no discount
    private fun discountKey(code: String) = "site.disc.${code.trim()}"
    private fun picsKey(code: String) = "site.pics.${code.trim()}"
    fun discount(db: Db, code: String) = db.meta(discountKey(code))?.toDoubleOrNull()?.takeIf { it > 0 }
    fun setDiscount(db: Db, code: String, d: Double?) = db.setMeta(discountKey(code), if (d == null || d <= 0) "" else "$d")
    // extra photos: STRING meta holding a base64 JSON array; undecodable entries are skipped
    fun extras(db: Db, code: String): List<ByteArray> = try {
        // When no photos are stored, the lookup parses as an empty array.
        val a = org.json.JSONArray(db.meta(picsKey(code)) ?: "[]")
        (0 until a.length()).mapNotNull { runCatching { Base64.decode(a.getString(it), Base64.NO_WRAP) }.getOrNull() }
    } catch (e: Exception) { emptyList() }
    /**
     * Replaces the whole list, and an empty list stores "[]".
     */
    fun setExtras(db: Db, code: String, list: List<ByteArray>) = db.setMeta(picsKey(code),
        org.json.JSONArray().apply { list.forEach { put(Base64.encodeToString(it, Base64.NO_WRAP)) } }.toString())
    // sold-out flag: a STRING sentinel meta, absent = in stock
    private fun soldKey(code: String) = "site.out.${code.trim()}"
    private fun descKey(code: String) = "site.desc.${code.trim()}"
    // product description: a light STRING meta, trimmed on save; absent = empty
    fun desc(db: Db, code: String) = db.meta(descKey(code)) ?: ""
    fun setDesc(db: Db, code: String, text: String) = db.setMeta(descKey(code), text.trim())
    fun sold(db: Db, code: String) = db.meta(soldKey(code)) == "1"
    fun setSold(db: Db, code: String, on: Boolean) = db.setMeta(soldKey(code), if (on) "1" else "")

    /**
     * Only picked products become rows, and each row makes several meta reads.
     */
    fun rows(db: Db, prods: List<Engine.Prod>, image: (String) -> ByteArray?): List<PublishRow> =
        prods.filter { picked(db, it.code) }.map {
            PublishRow(it.code, it.name, sitePrice(db, it.code, it.sale), it.qty, it.type,
                image(it.code), discount(db, it.code), extras(db, it.code), sold(db, it.code),
                desc(db, it.code))
        }
}
