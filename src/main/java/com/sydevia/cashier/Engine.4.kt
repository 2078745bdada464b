package com.sydevia.cashier

import android.content.ContentValues
import android.database.Cursor
import android.util.Base64
import org.json.JSONObject

class Engine(val db: Db) {

    /* ===================== CATEGORIES ===================== */

    fun categories(): List<String> {
        val list = mutableListOf<String>()
        // يجمع أسماء التصنيفات من ProductCategories ومن ProductType في Products،
        // مع دمج المكرر دون مراعاة حالة الأحرف وترتيبها أبجدياً.
        d().rawQuery(
            "SELECT N FROM (" +
            "SELECT TRIM(CategoryName) AS N FROM ProductCategories WHERE TRIM(COALESCE(CategoryName,''))<>'' " +
            "UNION ALL " +
            "SELECT TRIM(ProductType) FROM Products WHERE TRIM(COALESCE(ProductType,''))<>''" +
            ") GROUP BY N COLLATE NOCASE ORDER BY N COLLATE NOCASE", null
        ).use { while (it.moveToNext()) list.add(it.getString(0) ?: "") }
        return list
    }

    /**
     * Returns null on success, otherwise a message for the user. A blank name writes nothing.
     */
    fun saveCategory(name: String, imageBytes: ByteArray? = null): String? {
        val n = name.trim()
        if (n.isEmpty()) return "اكتب اسم التصنيف"
        val now = now()
        tx {
            val cv = ContentValues().apply {
                put("CategoryName", n); put("UpdatedAt", now)
                // ImageData is set only when bytes are given, so a save without an image keeps the
                // stored one.
                if (imageBytes != null) put("ImageData", imageBytes)
            }
            // Matching is by trimmed, case-insensitive name, and a match rewrites the stored
            // spelling: saving "drinks" over " Drinks" leaves one row named "drinks". A row is
            // inserted only when nothing matched.
            val updated = d().update("ProductCategories", cv, "TRIM(COALESCE(CategoryName,''))=TRIM(?) COLLATE NOCASE", arrayOf(n))
            if (updated == 0) d().insert("ProductCategories", null, cv)
        }
        log("category.saved", "", n)
        val payload = JSONObject().put("name", n).put("updatedUtc", now)
        // A missing imageB64 means the image is unchanged. Removal is sent separately with
        // imageRemoved.
        if (imageBytes != null) payload.put("imageB64", android.util.Base64.encodeToString(imageBytes, android.util.Base64.NO_WRAP))
        emit("category.upsert", payload)
        return null // نجاح
    }

    // صورة تصنيف منفردة: يقرأ الـ BLOB للتصنيف المطلوب فقط.
    fun categoryImage(name: String): ByteArray? =
        d().rawQuery("SELECT ImageData FROM ProductCategories WHERE TRIM(COALESCE(CategoryName,''))=TRIM(?) COLLATE NOCASE", arrayOf(name))
            .use { it.moveToFirst().let { ok -> if (ok && !it.isNull(0)) it.getBlob(0) else null } }

    // إعادة تسمية التصنيف + ترحيل أصنافه (ProductType) في معاملة واحدة، ويُنشر حدث مزامنة.
    fun renameCategory(old: String, new: String): String? {
        val from = old.trim(); val to = new.trim()
        if (to.isEmpty()) return "اكتب اسم التصنيف"
        // A rename that differs only in letter case returns success without writing anything.
        if (from.equals(to, ignoreCase = true)) return null
        // This is checked before the transaction. Without it, renaming onto an existing name would
        // merge two categories.
        val taken = d().rawQuery("SELECT 1 FROM ProductCategories WHERE TRIM(COALESCE(CategoryName,''))=TRIM(?) COLLATE NOCASE", arrayOf(to))
            .use { it.moveToFirst() }
        if (taken) return "يوجد تصنيف بهذا الاسم بالفعل"
        val now = now()
        tx {
            d().execSQL("UPDATE ProductCategories SET CategoryName=?, UpdatedAt=? WHERE TRIM(COALESCE(CategoryName,''))=TRIM(?) COLLATE NOCASE", arrayOf(to, now, from))
            // Products are moved in the same transaction, so categories() never shows the old name
            // through ProductType.
            d().execSQL("UPDATE Products SET ProductType=? WHERE TRIM(COALESCE(ProductType,''))=TRIM(?) COLLATE NOCASE", arrayOf(to, from))
        }
        log("category.renamed", "", to, 0, 0.0, "", "من «$from»")
        emit("category.upsert", JSONObject().put("name", to).put("updatedUtc", now).apply {
            // The image is re-read under the new name so the upsert, which is keyed by name, still
            // carries it.
            categoryImage(to)?.let { put("imageB64", android.util.Base64.encodeToString(it, android.util.Base64.NO_WRAP)) }
        })
        return null
    }

    // نقل صنف إلى تصنيف آخر: يُعدّل ProductType ويُنشر حدث product.upsert
    // ببيانات الصنف كاملة.
    fun setProductCategory(code: String, cat: String) {
        val p = d().rawQuery(
            "SELECT Name,WholesalePrice,SalePrice,ProductType,COALESCE(Supplier,''),AlertQuantity,MaxDiscount,COALESCE(ExpirationDate,''),ExpirationAlertDays FROM Products WHERE Code=?",
            arrayOf(code)
        ).use {
            // The array follows the SELECT column order. The p[0]..p[8] casts below depend on it,
            // so change both together.
            if (!it.moveToFirst()) null else arrayOf<Any?>(
                it.getString(0) ?: "", it.getDouble(1), it.getDouble(2), it.getString(3) ?: "", it.getString(4),
                if (it.isNull(5)) null else it.getInt(5), if (it.isNull(6)) null else it.getDouble(6),
                it.getString(7), if (it.isNull(8)) null else it.getInt(8)
            )
        } ?: return
        val newCat = cat.trim(); val now = now()
        tx {
            d().execSQL("UPDATE Products SET ProductType=?, UpdatedAt=? WHERE Code=?", arrayOf(newCat, now, code))
        }
        val productName = p[0] as String
        val oldCat = p[3] as String
        log("product.edited", code, productName, 0, 0.0, "", "التصنيف: «$oldCat» ← «$newCat»")
        emit("product.upsert", JSONObject()
            .put("code", code).put("name", productName).put("wholesalePrice", p[1] as Double).put("salePrice", p[2] as Double)
            .put("productType", newCat).put("supplier", p[4] as String)
            .put("expirationDate", p[7] as String)
            .apply { (p[8] as Int?)?.let { put("expirationAlertDays", it) } }
            .apply { (p[5] as Int?)?.let { put("alertQuantity", it) } }
            .apply { (p[6] as Double?)?.let { put("maxDiscount", it) } }
            .put("updatedUtc", now))
    }

    // إزالة صورة التصنيف فقط (يبقى التصنيف موجوداً)، ويُنشر النزع بوسم صريح (imageRemoved).
    fun clearCategoryImage(name: String) {
        val n = name.trim(); if (n.isEmpty()) return
        val now = now()
        tx { d().execSQL("UPDATE ProductCategories SET ImageData=NULL, UpdatedAt=? WHERE CategoryName=?", arrayOf(now, n)) }
        emit("category.upsert", JSONObject().put("name", n).put("updatedUtc", now).put("imageRemoved", true))
    }

    fun emitUserUpsert(payload: JSONObject) = tx {
        val name = payload.optString("username"); log("user.flags.saved", name, name)
        emit("user.upsert", payload)
    }

    /* ===================== SHOP PROFILE ===================== */

    fun saveShopProfile(name: String, contact: String, address: String, currency: String, taxRate: Double,
                        logo: ByteArray?) = tx {
        val now = now()
        val profile = JSONObject().put("name", name).put("contact", contact).put("address", address)
            .put("currency", currency).put("taxRate", taxRate).put("updatedUtc", now)
        if (logo != null) profile.put("logoB64", Base64.encodeToString(logo, Base64.NO_WRAP))
        // The whole stored profile is replaced, so an earlier logo survives only if it is passed
        // again.
        d().execSQL("INSERT OR REPLACE INTO Meta(K,V) VALUES(?,?)", arrayOf("shop.profile", profile.toString()))
        emit("shop.profile", profile)
    }

    // روابط التواصل: تُحفظ المفاتيح المعروفة فقط (الفارغ يُحفظ نصاً فارغاً).
    fun saveShopSocial(social: Map<String, String>) {
        val now = now()
        val clean = JSONObject()
        for (key in listOf("instagram", "facebook", "whatsapp", "x")) {
            // Unknown keys are dropped. A missing known key is stored as "".
            clean.put(key, social[key]?.trim() ?: "")
        }
        clean.put("updatedUtc", now)
        tx { d().execSQL("INSERT OR REPLACE INTO Meta(K,V) VALUES(?,?)", arrayOf("shop.social", clean.toString())) }
        // The same data is sent twice: nested in shop.profile and as shop.social.
        emit("shop.profile", JSONObject().put("social", clean).put("updatedUtc", now))
        emit("shop.social", clean)
    }

    // يعيد القيم غير الفارغة فقط؛ وخريطة فارغة إن لم يوجد حفظ أو تعذّرت القراءة.
    fun shopSocial(): Map<String, String> {
        val raw = db.meta("shop.social") ?: return emptyMap()
        val o = try { JSONObject(raw) } catch (e: Exception) { return emptyMap() }
        val out = HashMap<String, String>()
        // updatedUtc is non-empty, so it comes back in the map alongside the links.
        for (key in o.keys()) {
            val v = o.optString(key).trim()
            if (v.isNotEmpty()) out[key] = v
        }
        return out
    }

    fun saveReturnPolicy(enabled: Boolean, days: Int, conditions: String, allowPartial: Boolean) {
        val now = now()
        // For example, 0 days is stored as 1 and 400 as 365. Conditions are cut to 1000
        // characters.
        val o = JSONObject().put("enabled", enabled).put("days", days.coerceIn(1, 365))
            .put("conditions", conditions.trim().take(1000))
            .put("allowPartial", allowPartial).put("updatedUtc", now)
        tx { d().execSQL("INSERT OR REPLACE INTO Meta(K,V) VALUES(?,?)", arrayOf("shop.returnPolicy", o.toString())) }
        emit("shop.profile", JSONObject().put("returnPolicy", o).put("updatedUtc", now))
    }

    fun returnPolicy(): JSONObject? =
        db.meta("shop.returnPolicy")?.let { try { JSONObject(it) } catch (e: Exception) { null } }

    /* ===================== READ HELPERS ===================== */

    // يحوّل صفوف استعلام الأصناف إلى قائمة Prod.
    private fun readProducts(c: android.database.Cursor): List<Prod> =
        buildList {
            while (c.moveToNext()) {
                // Column indexes 0..10 must match the caller's SELECT order.
                add(Prod(
                    c.getString(0),
                    c.getString(1) ?: "",
                    c.getDouble(2),
                    c.getDouble(3),
                    c.getDouble(4),
                    if (c.isNull(5)) null else c.getInt(5),
                    c.getString(6) ?: "",
                    c.getString(7) ?: "",
                    if (c.isNull(8)) null else c.getDouble(8),
                    c.getString(9) ?: "",
                    if (c.isNull(10)) null else c.getInt(10)
                ))
            }
        }

}
