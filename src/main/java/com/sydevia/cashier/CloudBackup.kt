package com.sydevia.cashier

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cloud backup of the product catalogue (products + categories), one per
 * account: `/backupCatalogue/{accountKey}/latest/meta` + `/data`.
 *
 * The data node holds the catalogue JSON as a string; the meta node carries its
 * SHA-256 digest and counts, and the digest is checked again on [fetch].
 * Product images are not part of the payload; they travel separately through
 * [ImageBackup].
 */
class CloudBackup(
    private val host: CloudHost,
    private val store: FbStore,
    /** Null: the catalogue goes up and comes back without pictures. */
    private val images: ImageBackup? = null
) {

    class Entry(
        val id: String, val createdUtc: String,
        val products: Int, val categories: Int, val withImages: Int, val bytes: Long
    )

    /**
     * Lowercase hex, two characters per byte, giving 64 characters for SHA-256.
     */
    private fun sha256(s: String) = MessageDigest.getInstance("SHA-256")
        .digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    /** The account's localId is the cloud root key; only letters, digits,
     *  '-' and '_' are accepted, anything else gives "". */
    fun accountKey(): String {
        // An empty result means no push, list or fetch is attempted.
        val k = host.cfg.localId.trim()
        return if (k.isNotEmpty() && k.all { it.isLetterOrDigit() || it == '-' || it == '_' }) k else ""
    }

    private fun stamp(): String = String.format(
        Locale.US, "%1\$tY%1\$tm%1\$td-%1\$tH%1\$tM%1\$tS", Date()
    )

    /* ---------- build / verify the payload (the wire format) ---------- */

    private val REAL_COLS = setOf("WholesalePrice", "SalePrice", "MaxDiscount", "Quantity", "Debt")
    private val INT_COLS = setOf(
        "AlertQuantity", "ExpirationAlertDays", "ShowInCategory", "ShowAsButton"
    )
    private val PRODUCT_COLS = listOf(
        "Code", "Name", "WholesalePrice", "SalePrice", "MaxDiscount", "Quantity", "AlertQuantity",
        "ExpirationDate", "ExpirationAlertDays", "Supplier", "Phone", "Debt",
        "ProductType", "ShowInCategory", "ShowAsButton", "ImagePath", "UpdatedAt"
    )

    /** Returns (payload, productsWithImages). Images are not inlined; a
     *  product or category that has one only carries an `image` flag. */
    fun catalogue(): Pair<JSONObject, Int> {
        val db = host.db.readableDatabase
        val products = JSONArray()
        var withImages = 0
        val colExpr = PRODUCT_COLS.joinToString(",")
        db.rawQuery(
            "SELECT ${colExpr}, CASE WHEN ImageData IS NULL OR LENGTH(ImageData)=0 THEN 0 ELSE 1 END FROM Products ORDER BY Code", null
        ).use { c ->
            while (c.moveToNext()) {
                val o = JSONObject()
                for ((i, col) in PRODUCT_COLS.withIndex()) {
                    // SQL NULLs are left out of the JSON, so on restore those columns get no value
                    // from the payload.
                    if (c.isNull(i)) continue
                    when {
                        col in REAL_COLS -> o.put(col, c.getDouble(i))
                        col in INT_COLS -> o.put(col, c.getInt(i))
                        else -> o.put(col, c.getString(i))
                    }
                }
                // The extra CASE column sits right after the listed columns, at index
                // PRODUCT_COLS.size.
                if (c.getInt(PRODUCT_COLS.size) == 1) { o.put("image", true); withImages++ }
                products.put(o)
            }
        }
        val cats = JSONArray()
        db.rawQuery(
            "SELECT CategoryName, UpdatedAt, CASE WHEN ImageData IS NULL OR LENGTH(ImageData)=0 THEN 0 ELSE 1 END FROM ProductCategories ORDER BY CategoryName",
            null
        ).use { c ->
            while (c.moveToNext()) {
                val o = JSONObject().put("CategoryName", c.getString(0))
                if (!c.isNull(1)) o.put("UpdatedAt", c.getString(1))
                if (c.getInt(2) == 1) o.put("image", true)
                cats.put(o)
            }
        }
        val doc = JSONObject()
            .put("format", FORMAT)
            .put("version", 1)
            .put("createdUtc", Fmt.iso(Date()))
            .put("shop", host.db.meta("shop.name") ?: "")
            .put("deviceCode", host.deviceCode)
            .put("products", products)
            .put("categories", cats)
        return Pair(doc, withImages)
    }

    /** Outcome of [push] as a flag plus the status message. */
    class Push(val ok: Boolean, val message: String) {
        /**
         * Both session-expired messages, from push and from failed, start with this word, and this
         * flag depends on it.
         */
        val authFailed get() = message.startsWith("الجلسة")
    }

    fun pushResult(): Push {
        val m = push()
        // Success is read from the message prefix, so the opening words of upload's result must
        // stay in step with this check.
        return Push(ok = m.startsWith("تم رفع"), message = m)
    }

    fun push(): String {
        if (!host.backupAllowed()) return "النسخة على السحابة مش مسموحة على الجهاز ده."
        if (accountKey().isEmpty()) return "مفيش جلسة دخول على التليفون. سجّل دخول من جديد وبعدين ارفع النسخة."
        return try { upload() } catch (e: Firebase.AuthExpired) {
            // Expired short-lived token: refresh once and retry, never a loop.
            val refreshed = try { LicenceService.tokenRefresher?.invoke() == true } catch (_: Exception) { false }
            // Only one retry is made. A second AuthExpired goes to failed and gets the generic
            // message.
            if (refreshed) try { upload() } catch (e2: Exception) { failed(e2) } else
                "الجلسة انتهت. سجّل دخول من جديد وبعدين ارفع النسخة."
        } catch (e: Exception) { failed(e) }
    }

    private fun failed(e: Exception): String {
        val why = "${e.javaClass.simpleName}${if (e.message.isNullOrBlank()) "" else ": ${e.message}"}"
        return when (e) {
            is Firebase.Denied -> "السحابة رفضت رفع النسخة على الحساب ده. ($why)"
            is Firebase.SessionExpired -> "الجلسة انتهت. سجّل دخول من جديد وكرر. ($why)"
            else -> "مش قادر أرفع النسخة على السحابة دلوقتي. جرّب تاني بعد شوية. ($why)"
        }
    }

    private fun upload(): String {
        val (doc, withImages) = catalogue()
        val text = doc.toString()
        val uid = accountKey()
        val bytes = text.toByteArray().size.toLong()
        // The limit counts characters, while `bytes` counts the encoded size. Arabic letters take
        // two bytes each, so `bytes` can be close to twice `text.length`.
        if (text.length > MAX_CHARS) return tooBig(text.length)
        // slim catalogue: no ImageData inline
        store.putRaw("${ROOT}/$uid/${CURRENT}/data", JSONObject.quote(text))
        val meta = JSONObject()
            .put("id", CURRENT)
            .put("format", FORMAT)
            .put("version", 1)
            .put("createdUtc", doc.optString("createdUtc"))
            .put("sha256", sha256(text))
            .put("bytes", bytes)
            .put("products", doc.getJSONArray("products").length())
            .put("categories", doc.getJSONArray("categories").length())
            .put("withImages", withImages)
            .put("deviceCode", host.deviceCode)
            .put("shop", doc.optString("shop"))
            .put("appVersion", versionName())
        store.put("${ROOT}/$uid/${CURRENT}/meta", meta)
        // Pictures go up after the catalogue is stored. A picture failure never fails the push; it
        // only shows in the status text.
        val pushed = pushPictures(uid)

        // The id is recorded only after data and meta are both written.
        rememberId(CURRENT)
        host.db.setMeta("backup.cloud.last", meta.optString("createdUtc"))
        host.db.setMeta("backup.cloud.needsignin", "0")
        // Integer KB, so 1500 bytes shows as 1 KB.
        return "تم رفع نسخة على السحابة: ${meta.optInt("products")} صنف · ${meta.optInt("categories")} فئة · ${bytes / 1024} KB" +
            when {
                pushed.why != null -> " · الصور ما اترفعتش: ${pushed.why}"
                pushed.written > 0 -> " · ${pushed.written} صورة"
                else -> ""
            }
    }

    private fun tooBig(chars: Int) =
        "الكتالوج أكبر من اللي السحابة بتقبله في نسخة واحدة: $chars حرف من ${MAX_CHARS}. ارفع نسخة من غير صور، أو قسّم الأصناف."

    /* ---------- list / fetch ---------- */

    /** Data stored as an object whose `json` field holds the catalogue; read
     *  when no raw data string is found. */
    private fun oldData(id: String, uid: String): JSONObject? = try {
        store.get("${ROOT}/$uid/$id/data")
    } catch (_: Exception) { null }

    /**
     * At most one entry, since only the latest slot exists.
     */
    fun list(): List<Entry> = listOfNotNull(current())

    /** The latest entry, or null; a refused read throws Firebase.Denied. */
    fun current(): Entry? {
        val uid = accountKey()
        if (uid.isEmpty()) return null
        val m = try {
            store.get("${ROOT}/$uid/${CURRENT}/meta")
        } catch (e: Firebase.Denied) { throw e } catch (_: Exception) { null } ?: return null
        return Entry(
            CURRENT, m.optString("createdUtc"), m.optInt("products"),
            m.optInt("categories"), m.optInt("withImages"), m.optLong("bytes")
        )
    }

    /** Download + verify the catalogue (digest check, format check). */
    fun fetch(id: String): JSONObject? {
        val uid = accountKey()
        if (uid.isEmpty()) return null
        val meta = try {
            store.get("${ROOT}/$uid/$id/meta")
        } catch (_: Exception) { null } ?: return null
        // The raw string is tried first, then an object whose json field holds the text. If
        // neither exists, the result is blank and fetch returns null.
        val data = (try { store.getRaw("${ROOT}/$uid/$id/data") } catch (_: Exception) { null })
            ?: oldData(id, uid)?.optString("json") ?: ""
        if (data.isBlank()) return null
        // The digest in meta is taken over the exact catalogue text written to data, so any change
        // to the stored string fails this check and gives null.
        if (sha256(data) != meta.optString("sha256")) return null
        val doc = try { JSONObject(data) } catch (_: Exception) { return null }
        if (doc.optString("format") != FORMAT) return null
        return doc
    }

    /* ---------- apply ---------- */

    /**
     * Restores a catalogue payload. Without [replace] and without [only] the
     * device must be empty. With [only], just the listed product codes are
     * written and nothing is deleted; otherwise products and categories are
     * wiped and rebuilt from the payload. Returns a status line.
     */
    fun apply(payload: JSONObject, replace: Boolean, only: Set<String>? = null): String {
        if (!host.backupAllowed()) return "الاسترجاع مش مسموح على الجهاز ده."
        // A plain restore is allowed only on an empty database. replace or only must be passed to
        // overwrite.
        if (!replace && only == null && !host.databaseEmpty())
            return "الجهاز فيه بيانات بالفعل. الاسترجاع مسموح على جهاز جديد أو بعد حذف البيانات، أو باستبدال بتأكيد منك."
        val db = host.db.writableDatabase
        // Keep images already on the device across a replace.
        val prodImages = HashMap<String, ByteArray>()
        val catImages = HashMap<String, ByteArray>()
        // The payload never carries image bytes, so current images are captured before the DELETE
        // below, keyed by code and by category name.
        if (replace) {
            db.rawQuery("SELECT Code, ImageData FROM Products WHERE ImageData IS NOT NULL", null)
                .use { c -> while (c.moveToNext()) prodImages[c.getString(0)] = c.getBlob(1) }
            db.rawQuery("SELECT CategoryName, ImageData FROM ProductCategories WHERE ImageData IS NOT NULL", null)
                .use { c -> while (c.moveToNext()) catImages[c.getString(0)] = c.getBlob(1) }
        }
        var count = 0
        val needImage = ArrayList<String>()     // codes to restore by reference
        // The wipe and rebuild share one transaction. An exception rolls back and leaves the old
        // catalogue in place.
        db.beginTransaction()
        try {
            if (only == null) {
                db.execSQL("DELETE FROM Products")
                db.execSQL("DELETE FROM ProductCategories")
            }
            val products = payload.optJSONArray("products") ?: JSONArray()
            for (i in 0 until products.length()) {
                val o = products.getJSONObject(i)
                // Products with no code are skipped, both here and in the count.
                if (o.optString("Code").isBlank()) continue
                // selective restore: only the requested codes
                if (only != null && o.optString("Code") !in only) continue
                val cv = ContentValues()
                for (k in o.keys()) {
                    // The image flag only marks products whose pictures need fetching by
                    // reference.
                    if (k == "image") continue                    // cloud marker, not a column
                    // An Int value goes in as an integer column; any other number is stored as a
                    // double.
                    when (val v = o.get(k)) {
                        is Int -> cv.put(k, v)
                        is Number -> cv.put(k, v.toDouble())
                        is String -> cv.put(k, v)
                    }
                }
                val keep = prodImages[o.optString("Code")]
                if (keep != null) cv.put("ImageData", keep)
                else if (o.optBoolean("image")) needImage.add(o.optString("Code"))
                // A duplicate code in the payload overwrites the earlier row, but count still
                // includes both. A selective restore updates only the backed-up columns of a row
                // that exists, keeping its other columns and image, and inserts a missing one.
                if (only == null || db.update("Products", cv, "Code=?", arrayOf(o.optString("Code"))) == 0)
                    db.insertWithOnConflict("Products", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
                count++
            }
            // a selective restore leaves categories alone
            val categories = if (only != null) JSONArray()
                else (payload.optJSONArray("categories") ?: JSONArray())
            for (i in 0 until categories.length()) {
                val o = categories.getJSONObject(i)
                val name = o.optString("CategoryName")
                if (name.isBlank()) continue
                val cv = ContentValues()
                cv.put("CategoryName", name)
                if (o.has("UpdatedAt")) cv.put("UpdatedAt", o.optString("UpdatedAt"))
                catImages[name]?.let { cv.put("ImageData", it) }
                db.insertWithOnConflict("ProductCategories", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
            }
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }

        // This timestamp is written after the commit, so it is only recorded once the catalogue
        // rows have been written.
        host.db.setMeta("backup.cloud.applied", System.currentTimeMillis().toString())

        // Pictures: by reference, with the account's images key.
        var pictured = 0; var missing = needImage.size; var keyMissing = false
        // Pictures are fetched after the commit, outside the transaction. Each one is written by
        // its own UPDATE, so a failure here leaves the rows restored without images.
        if (images != null && needImage.isNotEmpty()) {
            val uid = accountKey()
            // With no account key, nothing is fetched and every flagged product counts as missing.
            if (uid.isNotEmpty()) {
                val keyHex = try { store.getRaw("storeKeys/$uid") } catch (_: Exception) { null }
                val summary = try {
                    images.restore(uid, keyHex, needImage) { code, jpg ->
                        host.db.writableDatabase.execSQL(
                            "UPDATE Products SET ImageData=? WHERE Code=?", arrayOf<Any>(jpg, code))
                    }
                } catch (_: Exception) {
                    ImageBackup.Summary(needImage.size, 0, needImage.size, false)
                }
                pictured = summary.withImage; missing = summary.empty; keyMissing = summary.keyMissing
            }
        }
        return when {
            only != null -> "تم استرجاع $count صنف من النسخة"
            else -> "تم استرجاع كتالوج السحابة: $count صنف"
        } +
            (if (pictured > 0) "، $pictured بصورة" else "") +
            (if (missing > 0) "، $missing منهم من غير صورة" else "") +
            (if (keyMissing) " مفتاح صور المحل مش موجود على الجهاز ده، فالأصناف رجعت من غير صور." else "")
    }

    /* ---------- local list of pushed backup ids ---------- */

    private fun localIds(): List<String> =
        (host.db.meta("backup.cloud.ids") ?: "").split(",").map { it.trim() }.filter { it.isNotEmpty() }

    private fun rememberId(id: String) {
        host.db.setMeta(
            "backup.cloud.ids",
            (localIds() + id).distinct().takeLast(20).joinToString(",")
        )
    }

    /* ---------- images: account key ---------- */

    private class PicPush(val written: Int, val why: String?)

    /** The account's image key: the stored one when it parses, otherwise a
     *  new random key is written and the stored value read back wins over it.
     *  Null when the new key can't be written. */
    private fun storeKey(uid: String): ByteArray? {
        val path = "storeKeys/$uid"
        val localHex = try { store.getRaw(path) } catch (_: Exception) { null }
        /**
         * A key already stored is reused, so images pushed from other devices stay readable with
         * it.
         */
        ImageBackup.parseKey(localHex)?.let { return it }
        val candidate = ByteArray(32)
        SecureRandom().nextBytes(candidate)
        try {
            store.putRaw(path, JSONObject.quote(ImageBackup.keyNode(candidate, host.deviceCode)))
        } catch (_: Exception) { return null }
        /**
         * Read back after writing. If another device stored its key at the same time, the stored
         * value wins and every device uses one key. The candidate is used only when the read-back
         * doesn't parse.
         */
        val after = try { store.getRaw(path) } catch (_: Exception) { null }
        return ImageBackup.parseKey(after) ?: candidate
    }

    private fun why(e: Exception) =
        "${e.javaClass.simpleName}${if (e.message.isNullOrBlank()) "" else ": ${e.message}"}"

    /** Upload this device's product images with the account's image key. */
    private fun pushPictures(uid: String): PicPush {
        val img = images ?: return PicPush(0, null)
        val key = try { storeKey(uid) } catch (e: Exception) {
            return PicPush(0, "مفتاح الصور: ${why(e)}")
        }
        if (key == null) return PicPush(0, "مفتاح الصور مش اتكتب على السحابة")
        val imgs = LinkedHashMap<String, ByteArray>()
        host.db.readableDatabase.rawQuery(
            "SELECT Code, ImageData FROM Products WHERE ImageData IS NOT NULL AND LENGTH(ImageData) > 0 ORDER BY Code", null
        ).use { c -> while (c.moveToNext()) {
            // Rows with a null code or a null blob are skipped rather than sent.
            val code = c.getString(0) ?: continue
            val jpg = c.getBlob(1) ?: continue
            imgs[code] = jpg
        } }
        return try {
            PicPush(img.pushChanged(uid, key, imgs).getWritten(), null)
        }
        catch (e: Exception) { PicPush(0, why(e)) }
    }

    private fun versionName(): String = host.appVersion()

    companion object {
        const val FORMAT = "se-catalogue"
        const val ROOT = "backupCatalogue"
        const val CURRENT = "latest"
        /** Largest catalogue JSON, in characters, that goes up in one write. */
        const val MAX_CHARS = 5_000_000
    }
}
