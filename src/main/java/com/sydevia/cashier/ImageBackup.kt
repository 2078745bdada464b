/*
 * Encrypts item pictures per uid and keeps them as Base64 strings in a path-keyed ObjectStore,
 * next to a sealed manifest that lists each image's code, sealed-object SHA-256, sealed size and
 * plaintext hash. pushChanged opens the previous manifest, keeps entries whose plaintext hash
 * still matches, reseals only new or changed pictures, removes codes that are gone, then rewrites
 * the manifest. push reseals everything. restore parses the key from a key-node JSON, opens the
 * manifest and checks each object's size and hash before opening it. Companion helpers build every
 * path under IMAGE_ROOT/uid.
 */
package com.sydevia.cashier

import android.util.Base64
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/**
 * نسخ صور الأصناف السحابية المشفّرة.
 *
 * السحابة لا تقرأ شيئاً منها — الفرع عنده المفتاح بس.
 */
class ImageBackup(
    private val store: ObjectStore,
    private val storeId: String
) {
    /** تخزين عام بالمسار. */
    interface ObjectStore {
        /**
         * Callers treat a null result as absent data: no manifest in readEntries and restore, no
         * image in restore and fetchOne.
         */
        fun read(path: String): String?
        fun write(path: String, value: String)
        fun keys(path: String): List<String>
        fun remove(path: String)
    }

    class PushResult(
        private val written: Int,
        private val unchanged: Int,
        private val removed: Int
    ) {
        fun getWritten(): Int = written
        fun getUnchanged(): Int = unchanged
        fun getRemoved(): Int = removed
        /**
         * Unchanged pictures are not counted here; for example, 2 written and 1 removed gives 3.
         */
        fun getChanged(): Int = written + removed
    }

    /** ObjectStore فوق FbStore؛ القيمة بتتخزن كنص JSON مقتبس. */
    class FbObjectStore(private val fb: FbStore) : ObjectStore {
        override fun read(path: String): String? = fb.getRaw(path)
        override fun write(path: String, value: String) {
            // The Base64 text is wrapped as a JSON string literal before putRaw, so the raw value
            // stored is quoted JSON.
            fb.putRaw(path, JSONObject.quote(value))
        }
        override fun keys(path: String): List<String> = fb.keys(path)
        /**
         * Removal writes the JSON literal null at the path instead of calling a separate delete.
         */
        override fun remove(path: String) { fb.putRaw(path, "null") }
    }

    /**
     * يرفع الصور المتغيّرة بس ويحذف اللي اتمسح —
     * فإعادة الرفع مش بتعيد رفع كل الصور كل مرة،
     * ومش بتسيب صورة محذوفة تفضل على السحابة.
     */
    fun pushChanged(
        uid: String,
        key: ByteArray,
        pictures: Map<String, ByteArray>
    ): PushResult {
        // With a blank uid nothing is read or written, and every picture is reported as unchanged.
        if (uid.isBlank()) return PushResult(0, pictures.size, 0)
        var written = 0
        var unchanged = 0
        var removed = 0
        // A missing manifest, or one that fails to open, parse or match FORMAT, gives an empty
        // map. Every picture is then resealed, and the manifest is written even if pictures is
        // empty.
        val prevByCode = readEntries(uid, key) ?: emptyMap<String, JSONObject>()

        val entries = JSONArray()
        for ((code, bytes) in pictures) {
            // Blank codes are skipped and appear in none of the three counts.
            if (code.isBlank()) continue
            val plain = ImageBox.sha256Hex(bytes)
            val prev = prevByCode[code]
            // An old entry is reused only when its plaintext hash matches and it has a non-empty
            // sha256. A matching entry without sha256 is resealed. A reused entry is copied as is,
            // so its updatedUtc keeps its old value.
            if (prev != null && prev.optString("plain") == plain) {
                val prevSha = prev.optString("sha256")
                if (prevSha.isNotEmpty()) {
                    entries.put(prev)
                    unchanged++
                    continue
                }
            }
            // The sha256 and size are taken from the sealed bytes, not the plaintext, because
            // restore checks the downloaded object against them before opening it.
            val sealed = ImageBox.sealImage(key, code, bytes)
            store.write(imagePath(uid, code), sealed.b64())
            written++
            entries.put(
                JSONObject()
                    .put("code", code)
                    .put("object", "$code.seimg")
                    .put("sha256", ImageBox.sha256Hex(sealed))
                    .put("bytes", sealed.size)
                    .put("plain", plain)
                    .put("updatedUtc", stamp())
            )
        }
        // Any code listed in the old manifest but absent from pictures loses its stored object.
        // Its entry is also dropped, because entries is built only from pictures.
        for (code in prevByCode.keys) {
            if (!pictures.containsKey(code)) {
                store.remove(imagePath(uid, code))
                removed++
            }
        }
        // When everything is unchanged, the stored manifest and its createdUtc are left untouched.
        if (written > 0 || removed > 0 || prevByCode.isEmpty()) {
            writeManifest(uid, key, entries)
        }
        return PushResult(written, unchanged, removed)
    }

    /** يرفع كل الصور مشفّرة؛ بيرجع عدد اللي اترفعت. */
    fun push(uid: String, key: ByteArray, pictures: Map<String, ByteArray>): Int {
        // push does no comparison. Each non-blank code is resealed and the manifest is always
        // replaced. Objects under codes missing from pictures are left in place.
        if (uid.isBlank()) return 0
        var pushed = 0
        val entries = JSONArray()
        for ((code, bytes) in pictures) {
            if (code.isBlank()) continue
            val sealed = ImageBox.sealImage(key, code, bytes)
            store.write(imagePath(uid, code), sealed.b64())
            pushed++
            entries.put(
                JSONObject()
                    .put("code", code)
                    .put("object", "$code.seimg")
                    .put("sha256", ImageBox.sha256Hex(sealed))
                    .put("bytes", sealed.size)
                    .put("plain", ImageBox.sha256Hex(bytes))
                    .put("updatedUtc", stamp())
            )
        }
        val manifest = JSONObject()
            .put("format", FORMAT)
            .put("version", 1)
            .put("storeId", storeId)
            .put("createdUtc", stamp())
            .put("images", entries)
        // The manifest is sealed under the name MANIFEST. readEntries and restore pass the same
        // name to ImageBox.open, so the two must stay equal.
        val mBlob = ImageBox.seal(
            key, MANIFEST, manifest.toString().toByteArray(Charsets.UTF_8), false
        )
        store.write(manifestPath(uid), mBlob.b64())
        return pushed
    }

    private fun writeManifest(uid: String, key: ByteArray, entries: JSONArray) {
        val manifest = JSONObject()
            .put("format", FORMAT)
            .put("version", 1)
            .put("storeId", storeId)
            .put("createdUtc", stamp())
            .put("images", entries)
        val mBlob = ImageBox.seal(
            key, MANIFEST, manifest.toString().toByteArray(Charsets.UTF_8), false
        )
        store.write(manifestPath(uid), mBlob.b64())
    }

    private fun readEntries(uid: String, key: ByteArray): Map<String, JSONObject>? {
        // Each failure returns null: missing path, bad Base64, failed open, bad JSON or wrong
        // format.
        val mStr = store.read(manifestPath(uid)) ?: return null
        return try {
            val mPlain = ImageBox.open(key, MANIFEST, mStr.b64Bytes())
            val m = JSONObject(String(mPlain, Charsets.UTF_8))
            if (m.optString("format") != FORMAT) return null
            val arr = m.optJSONArray("images") ?: JSONArray()
            val map = LinkedHashMap<String, JSONObject>()
            for (i in 0 until arr.length()) {
                val e = arr.optJSONObject(i) ?: continue
                val c = e.optString("code")
                // Entries without a code are dropped. A later duplicate code replaces the earlier
                // entry's value.
                if (c.isNotEmpty()) map[c] = e
            }
            map
        } catch (e: Exception) {
            null
        }
    }

    /** يرجّع الصور المشفّرة من السحابة ويكتبها محلياً. */
    fun restore(
        uid: String,
        keyNode: String?,
        codes: List<String>,
        writeImage: (code: String, bytes: ByteArray) -> Unit
    ): Summary {
        // A missing or invalid key counts every requested code as empty and sets keyMissing, so
        // line() reports the missing key.
        val key = parseKey(keyNode) ?: return Summary(
            codes.size, 0, codes.size, true
        )
        // Without a manifest, all codes are empty, with keyMissing false.
        val mStr = store.read(manifestPath(uid)) ?: return Summary(
            codes.size, 0, codes.size, false
        )

        val byCode = HashMap<String, JSONObject>()
        try {
            val mPlain = ImageBox.open(key, MANIFEST, mStr.b64Bytes())
            val m = JSONObject(String(mPlain, Charsets.UTF_8))
            if (m.optString("format") != FORMAT) return Summary(
                codes.size, 0, codes.size, false
            )
            val arr = m.optJSONArray("images") ?: JSONArray()
            for (i in 0 until arr.length()) {
                val e = arr.optJSONObject(i) ?: continue
                val c = e.optString("code")
                if (c.isNotEmpty()) byCode[c] = e
            }
        } catch (e: Exception) {
            // Any failure while opening or parsing the manifest also counts all codes as empty.
            return Summary(codes.size, 0, codes.size, false)
        }

        var withImage = 0
        var empty = 0
        for (code in codes) {
            val entry = byCode[code]
            // An object is read only when the manifest lists its code, so stray objects are never
            // restored.
            val objStr = if (entry != null) store.read(imagePath(uid, code)) else null
            val objBytes = if (objStr != null) {
                try { objStr.b64Bytes() } catch (e: Exception) { null }
            } else null
            // نتحقق من الهاش قبل ما نفك ونكتب
            if (objBytes != null && entry != null) {
                val expSha = entry.optString("sha256", "")
                val expBytes = entry.optInt("bytes", -1)
                // Both checks must pass before opening. The defaults of -1 and empty string can
                // never match, so an entry missing either field is counted as empty. For example,
                // if the entry says 1200 bytes and 1199 arrive, the code is counted empty.
                if (objBytes.size == expBytes && ImageBox.sha256Hex(objBytes) == expSha) {
                    // فشل الفك = نعتبرها فارغة
                    val plain = try {
                        ImageBox.openImage(key, code, objBytes)
                    } catch (e: Exception) { null }
                    if (plain != null) {
                        writeImage(code, plain)
                        withImage++
                        continue
                    }
                }
            }
            // Each code increments exactly one of withImage or empty, so the two always add up to
            // total. A code repeated in codes is counted each time.
            empty++
        }
        return Summary(codes.size, withImage, empty, false)
    }

    /** صورة واحدة من السحابة بعد فكّها. */
    fun fetchOne(uid: String, keyNode: String?, code: String): ByteArray? {
        val key = parseKey(keyNode) ?: return null
        val objStr = store.read(imagePath(uid, code)) ?: return null
        // fetchOne bypasses the manifest and the hash check. Any failure to read, decode or open
        // returns null.
        return try { ImageBox.openImage(key, code, objStr.b64Bytes()) } catch (e: Exception) { null }
    }

    class Summary(
        val total: Int,
        val withImage: Int,
        val empty: Int,
        val keyMissing: Boolean
    ) {
        /**
         * Also true when codes is empty or every image failed.
         */
        val wroteNothing: Boolean get() = withImage == 0
        fun line(): String = if (keyMissing) {
            "مفتاح صور المحل مش موجود على الجهاز ده، فالأصناف رجعت من غير صور."
        } else {
            "اترجّع $total صنف، $withImage بصورة، $empty من غير صورة."
        }
    }

    companion object {
        const val KEY_ROOT = "storeKeys"
        const val IMAGE_ROOT = "storeImages"
        const val MANIFEST = "manifest.seimg"
        const val FORMAT = "se-image-manifest"

        /**
         * The key is stored as unwrapped Base64. createdUtc has the form yyyy-MM-ddTHH:mm:ssZ in
         * UTC.
         */
        fun keyNode(key: ByteArray, createdBy: String): String =
            JSONObject()
                .put("v", 1)
                .put("key", Base64.encodeToString(key, Base64.NO_WRAP))
                .put(
                    "createdUtc",
                    String.format(
                        Locale.US,
                        "%1\$tFT%1\$tH:%1\$tM:%1\$tSZ",
                        Calendar.getInstance(TimeZone.getTimeZone("UTC"))
                    )
                )
                .put("createdBy", createdBy)
                .toString()

        fun parseKey(node: String?): ByteArray? {
            if (node.isNullOrBlank()) return null
            return try {
                val o = JSONObject(node)
                val k = o.optString("key", "")
                // Only a key that decodes to exactly 32 bytes is accepted. Any other length, bad
                // Base64 or bad JSON gives null, which restore treats as a missing key.
                if (k.isBlank()) null else Base64.decode(k, Base64.NO_WRAP).takeIf { it.size == 32 }
            } catch (e: Exception) { null }
        }

        fun keyPath(): String = KEY_ROOT

        fun manifestPath(uid: String): String = "$IMAGE_ROOT/$uid/manifest"

        /**
         * The object path uses ImageBox.objectName(code). The manifest's "object" field is written
         * but never read here.
         */
        fun imagePath(uid: String, code: String): String =
            "$IMAGE_ROOT/$uid/img/${ImageBox.objectName(code)}"
    }
}

/**
 * NO_WRAP keeps the stored string on one line, and b64Bytes decodes with the same flag.
 */
private fun ByteArray.b64(): String = Base64.encodeToString(this, Base64.NO_WRAP)

private fun String.b64Bytes(): ByteArray =
    Base64.decode(this, Base64.NO_WRAP)

/**
 * Locale.US keeps the digits ASCII on any device locale, and the UTC calendar makes the trailing Z
 * accurate.
 */
private fun stamp(): String = String.format(
    Locale.US, "%1\$tFT%1\$tH:%1\$tM:%1\$tSZ", Calendar.getInstance(TimeZone.getTimeZone("UTC"))
)
