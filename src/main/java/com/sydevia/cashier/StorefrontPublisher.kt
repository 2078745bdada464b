package com.sydevia.cashier

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import java.io.ByteArrayOutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * Pushes this shop's catalog to the public storefront tree
 * `storefrontPublic/{pub}`. Products land under `StorefrontKey.of(code)` keys.
 * [PublishReport.denied] counts the writes rejected with [Firebase.Denied].
 */
class StorefrontPublisher(
    private val fb: FbStore,
    private val pub: String,
    /** Account id whose `storefronts/{uid}` tree also receives newly created
     *  categories; empty to skip that write. */
    private val uid: String = "",
    private val nowIso: () -> String,
) {
    private val root get() = "storefrontPublic/$pub"

    /** Copies the shop profile (name / address / phone / logo) into the public
     *  tree's `settings`. Blank values are skipped. Returns the keys it wrote. */
    fun publishProfile(name: String, address: String, phone: String, logo: ByteArray?): List<String> {
        val e = mutableListOf<String>()
        fun put(k: String, v: String?) {
            if (!v.isNullOrBlank()) { fb.putRaw("$root/settings/$k", JSONObject.quote(v.trim())); e += k }
        }
        put("storeName", name)
        put("address", address)
        put("phoneNumber", phone)
        put("logoBase64", dataUrl(logo))
        return e
    }

    /** Writes this shop's name and update time to `storefrontDirectory/{pub}`.
     *  Returns whether it wrote. */
    fun publishDirectory(name: String): Boolean {
        if (name.isBlank()) return false
        fb.putRaw("storefrontDirectory/$pub/name", JSONObject.quote(name.trim()))
        fb.putRaw("storefrontDirectory/$pub/updatedAtUtc", JSONObject.quote(nowIso()))
        return true
    }

    /**
     * Writes whichever of the profile settings (name, address, phone, logo) are
     * missing from the public tree, never overwriting a value already there,
     * and republishes the directory entry when its name differs from [name].
     * Returns the keys it wrote, plus `directory` when the directory was written.
     */
    fun ensureStore(name: String, address: String, phone: String,
                    logo: ByteArray?): List<String> {
        val e = mutableListOf<String>()
        val settings = fb.get("$root/settings")
        // Counts as missing when settings is null, the key is absent, or its value is blank. The
        // `!= false` turns the null case into true.
        fun missing(k: String) = settings?.optString(k)?.isBlank() != false
        fun putIfMissing(k: String, v: String?) {
            if (!v.isNullOrBlank() && missing(k)) {
                fb.putRaw("$root/settings/$k", JSONObject.quote(v.trim())); e += k
            }
        }
        putIfMissing("storeName", name)
        putIfMissing("address", address)
        putIfMissing("phoneNumber", phone)
        // The logo is only encoded when it is missing.
        if (missing("logoBase64")) {
            putIfMissing("logoBase64", dataUrl(logo))
        }
        // An unreadable directory entry counts as unclaimed.
        val claimed = (try { fb.getRaw("storefrontDirectory/$pub/name") } catch (ex: Exception) { null })
            ?.trim('"')
        // The stored name comes back as a JSON string literal, so the quotes are trimmed before
        // comparing. A blank name is never written, because publishDirectory returns false.
        if (claimed != name.trim() && publishDirectory(name)) e += "directory"
        return e
    }

    /** The visible categories of the public tree: trimmed name → key. */
    fun siteCategories(): Map<String, String> {
        val cats = fb.get("$root/categories") ?: return emptyMap()
        val out = mutableMapOf<String, String>()
        for (key in cats.keys()) {
            val e = cats.optJSONObject(key) ?: continue
            // Only an explicit `visible: false` hides a category; a node without the flag counts
            // as visible.
            if (e.has("visible") && !e.optBoolean("visible", true)) continue
            val name = e.optString("name").trim()
            if (name.isNotEmpty()) out[name] = key
        }
        return out
    }

    /** Whether a published node already has any picture. */
    private fun hadPic(e: JSONObject): Boolean {
        val imgs = e.optJSONArray("images") ?: return false
        return imgs.length() > 0
    }

    /** Lowercased names of the categories marked not visible in the public tree. */
    private fun hiddenCategoryNames(): Set<String> {
        val cats = fb.get("$root/categories") ?: return emptySet()
        return cats.keys().asSequence().mapNotNull { k ->
            val e = cats.optJSONObject(k) ?: return@mapNotNull null
            if (!e.has("visible") || e.optBoolean("visible", true)) return@mapNotNull null
            e.optString("name").trim().lowercase()
        }.toSet()
    }

    /** Publish [rows] into the public store, creating missing categories. */
    fun publishProducts(rows: List<PublishRow>): PublishReport {
        val hidden = hiddenCategoryNames()
        // Category name → key, seeded from the public tree.
        val catKeys = siteCategories().toMutableMap()
        // New categories are numbered after the visible ones. For example, with 3 visible, the
        // first new category gets sortOrder 4.
        var nextOrder = catKeys.size
        val skipped = mutableListOf<String>()
        var published = 0; var skippedNoCode = 0; var pictureRejected = 0
        var failed = 0; var noPicture = 0; var categoriesCreated = 0; var denied = 0

        for (r in rows) {
            val code = r.code.trim()
            if (code.isEmpty()) { skippedNoCode++; continue }
            val catName = r.category.trim()
            // An exact name match wins; otherwise the first case-insensitive match is used.
            var catKey = catKeys[catName] ?: catKeys.entries
                .firstOrNull { it.key.equals(catName, true) }?.value

            // Rows without a category or in a hidden one are skipped.
            if (catName.isBlank() || catName.lowercase() in hidden) { skipped += code; continue }

            if (catKey == null) {
                val newKey = StorefrontKey.of(catName)
                try {
                    if (uid.isNotBlank())
                        // This write uses nextOrder + 1 and the next one uses ++nextOrder, so both
                        // trees get the same sortOrder.
                        fb.put("storefronts/$uid/categories/$newKey", JSONObject()
                            .put("name", catName).put("visible", true)
                            .put("sortOrder", nextOrder + 1)
                            .put("updatedAtUtc", nowIso()))
                    fb.put("$root/categories/$newKey", JSONObject()
                        .put("name", catName).put("sortOrder", ++nextOrder))
                    // Later rows in the same category reuse this key instead of creating it again.
                    catKeys[catName] = newKey; categoriesCreated++
                } catch (t: Exception) {
                    // A denied write is counted as its own outcome; anything
                    // else skips the row.
                    if (t is Firebase.Denied) denied++ else skipped += code
                    continue
                }
                catKey = newKey
            }

            val prodPath = "$root/products/${StorefrontKey.of(code)}"
            try {
                // Fields of an existing node that are not set below are kept.
                val prod = fb.get(prodPath) ?: JSONObject()
                prod.put("code", code)
                    .put("name", r.name.trim())
                    .put("price", r.price)
                    .put("qty", if (r.sold) 0 else r.qty)
                    .put("categoryName", catName)
                    .put("categoryKey", catKey)
                    .put("visible", true)
                    .put("updatedAtUtc", nowIso())
                // Optional fields are written only when present.
                r.description?.trim()?.takeIf { it.isNotBlank() }
                    ?.let { prod.put("description", it) }
                // A discount is written only when it is strictly between 0 and the price; otherwise
                // any offer already on the node is removed.
                r.discount?.takeIf { it > 0.0 && it < r.price }
                    ?.let { prod.put("discountPrice", it) } ?: prod.remove("discountPrice")
                // Pictures go out as data URLs (`dataUrl` → `shrink`). When none
                // of them encodes, the node's existing images are kept.
                val imgs = JSONArray()
                val urls = mutableListOf<String>()
                dataUrl(r.image)?.let(urls::add)
                for (b in r.extra) dataUrl(b)?.let(urls::add)
                if (urls.isNotEmpty()) {
                    for (url in urls) imgs.put(url)
                    prod.put("images", imgs)
                } else {
                    if (!prod.has("images")) prod.put("images", JSONArray()) // text-only row
                    // pictureRejected counts rows whose main image failed to encode. noPicture
                    // counts rows without a main image whose node still has no pictures.
                    if (r.image != null) pictureRejected++ else if (!hadPic(prod)) noPicture++
                }
                fb.put(prodPath, prod)
                published++
            } catch (t: Firebase.Denied) {
                denied++
            } catch (t: Exception) {
                failed++
            }
        }
        return PublishReport(published, skipped, skippedNoCode, pictureRejected,
            failed, noPicture, categoriesCreated, denied)
    }

    companion object {
        // Byte budget for one picture in a data: URL.
        const val MAX_PICTURE_BYTES = 150_000

        /** Wraps a JPEG, PNG or WebP image as a `data:` URL, re-encoded as a
         *  smaller JPEG when it exceeds [MAX_PICTURE_BYTES]; null for anything
         *  else or when it cannot be shrunk enough. */
        fun dataUrl(b: ByteArray?): String? {
            // Twelve bytes guarantee that the header checks below stay in range.
            if (b == null || b.size < 12) return null
            // Masked so the bytes compare as unsigned values.
            val b0 = b[0].toInt() and 0xFF; val b1 = b[1].toInt() and 0xFF
            val (mime, _) = when {
                b0 == 0xFF && b1 == 0xD8 -> "image/jpeg" to null
                b0 == 0x89 && b1 == 0x50 && b[2].toInt() == 0x4E && b[3].toInt() == 0x47 -> "image/png" to null
                // A RIFF container with "WE" at offset 8.
                b0 == 0x52 && b1 == 0x49 && b[8].toInt() == 0x57 && b[9].toInt() == 0x45 -> "image/webp" to null
                else -> return null // not a supported raster
            }
            // Images within budget pass through unchanged and keep their own type.
            val small = if (b.size <= MAX_PICTURE_BYTES) b else shrink(b) ?: return null
            // Only a re-encoded image is a different array, and re-encoding always produces JPEG.
            val out = if (small === b) mime else "image/jpeg"
            // NO_WRAP keeps line breaks out of the URL.
            return "data:$out;base64," + Base64.encodeToString(small, Base64.NO_WRAP)
        }

        // Re-encode (downscale + lower JPEG quality) until under budget.
        fun shrink(b: ByteArray): ByteArray? {
            // Bytes that BitmapFactory cannot decode give null.
            val bmp = BitmapFactory.decodeByteArray(b, 0, b.size) ?: return null
            for (maxDim in intArrayOf(900, 700, 500, 300)) {
                // The scale is capped at 1, so images are never enlarged. For example, 1800×1200
                // at maxDim 900 gives scale 0.5, so the result is 900×600.
                val scale = minOf(1f, maxDim / maxOf(bmp.width, bmp.height).toFloat())
                val scaled = if (scale < 1f)
                    // A very thin image could round a side to 0, which createScaledBitmap rejects.
                    Bitmap.createScaledBitmap(bmp, (bmp.width * scale).toInt().coerceAtLeast(1),
                        (bmp.height * scale).toInt().coerceAtLeast(1), true) else bmp
                // There are at most 12 attempts, from 900px at quality 85 down to 300px at quality
                // 55.
                for (quality in intArrayOf(85, 70, 55)) {
                    val buf = ByteArrayOutputStream()
                    scaled.compress(Bitmap.CompressFormat.JPEG, quality, buf)
                    if (buf.size() <= MAX_PICTURE_BYTES) return buf.toByteArray()
                }
            }
            // Even the smallest attempt was over budget.
            return null
        }
    }
}
