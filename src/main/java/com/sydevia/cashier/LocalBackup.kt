/*
 * Keeps dated snapshots of the branch database on the device and restores them, but only into an
 * empty database. snapshot() dumps the listed tables, filtered Meta settings and active users into
 * JSON files, checks each file by reading it back, then writes manifest.json and prunes old
 * folders. tick() decides when to call snapshot(), using the stored backup.last time and a
 * fingerprint of row counts. Restore runs either through restoreLast() on the newest local folder
 * or through inspect() then applyChecked() for a ZIP; both check size and SHA-256 per manifest
 * entry before loadPortable() replaces table contents.
 */
package com.sydevia.cashier

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Base64
import java.io.File
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

/**
 * نسخة احتياطية محلية على الجهاز نفسه — الاسترجاع يدوي بس.
 */
class LocalBackup(private val act: MainActivity) {
    /**
     * Customers and DeferredInvoices are kept apart from MAIN_TABLES so each group gets its own
     * payload file, but loadPortable() and inspect() accept a table from any of the three lists.
     */
    companion object {
        // قائمة الجداول دي هي اللي بتتنسخ ودي كمان اللي بتتراجع،
        // فلو زوّدنا جدول في قاعدة الكاشير لازم يتزوّد هنا عشان يتم import
        private val MAIN_TABLES = listOf(
            "Products", "ProductCategories",
            "Sales", "SaleItems", "Returns", "Removals", "Expenses", "Suppliers",
            "CustomerProductDiscounts", "TreasuryTransactions", "ActivityLog", "DriveSyncApplied",
            "EmployeeSalaries",
        )
        /**
         * A Meta key is backed up if it starts with one of these prefixes or equals one of
         * SETTINGS_KEYS exactly; for example "shop.name" passes by prefix, while "backup.last"
         * matches neither and is left out.
         */
        private val SETTINGS_PREFIXES = listOf("shop.", "supplier.image.")
        private val SETTINGS_KEYS = setOf("store.autopull", "store.closed", "store.closed.reason", "store.closed.at")
        private val CUSTOMER_TABLES = listOf("Customers")
        private val INVOICE_TABLES = listOf("DeferredInvoices")
        /**
         * 15 × 60,000 = 900,000 ms: the shortest gap tick() allows between snapshots, even when
         * data changed.
         */
        private const val CHANGE_EVERY_MS = 15 * 60_000L
        /**
         * 60 × 60,000 = 3,600,000 ms: after this gap tick() takes a snapshot even if the
         * fingerprint is unchanged.
         */
        private const val FLOOR_EVERY_MS = 60 * 60_000L
        /**
         * prune() keeps this many newest folders and deletes the rest.
         */
        private const val KEEP = 14
    }

    /**
     * Set by snapshot() and exportZip() on failure and cleared on a successful snapshot; volatile
     * so a thread reading it sees the latest write.
     */
    @Volatile var lastError: String = ""
    /**
     * Set by snapshot() with compareAndSet, so a second concurrent call returns null instead of
     * writing a parallel folder.
     */
    private val inFlight = AtomicBoolean(false)

    // مجلد النسخ الخاص بالفرع على الجهاز
    fun root(): File = Branches.backups(act, act.db.branchId).also { it.mkdirs() }

    /**
     * Lower-case hex, two characters per byte, so the result is always 64 characters; manifest and
     * check code compare these strings directly.
     */
    private fun sha256(b: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    /**
     * Turns one table into a JSON array with one object per row, keyed by column name.
     */
    private fun table(name: String): JSONArray {
        val out = JSONArray()
        val db = act.db.readableDatabase
        // الأعمدة بالترتيب اللي بيديه الجدول نفسه
        val cols = ArrayList<String>()
        db.rawQuery("PRAGMA table_info($name)", null).use { c -> while (c.moveToNext()) cols.add(c.getString(1)) }
        // A missing table yields no columns, so it is exported as an empty array instead of
        // failing the SELECT.
        if (cols.isEmpty()) return out
        db.rawQuery("SELECT * FROM $name", null).use { c ->
            while (c.moveToNext()) {
                val o = JSONObject()
                for (i in cols.indices) {
                    when (c.getType(i)) {
                        Cursor.FIELD_TYPE_NULL -> o.put(cols[i], JSONObject.NULL)
                        Cursor.FIELD_TYPE_INTEGER -> o.put(cols[i], c.getLong(i))
                        Cursor.FIELD_TYPE_FLOAT -> o.put(cols[i], c.getDouble(i))
                        // Blobs are stored as text with a "b64:" prefix; loadPortable() looks for
                        // that prefix to turn them back into bytes.
                        Cursor.FIELD_TYPE_BLOB -> o.put(cols[i], "b64:" + Base64.encodeToString(c.getBlob(i), Base64.NO_WRAP))
                        else -> o.put(cols[i], c.getString(i))
                    }
                }
                out.put(o)
            }
        }
        return out
    }

    // ملف واحد من ملفات اللقطة: الاسم والدور والنوع والبايتات اللي هتتكتب
    private class Payload(val name: String, val role: String, val kind: String, val bytes: ByteArray)

    /**
     * Returns each table's array keyed by name, plus a matching object of row counts that goes
     * into the manifest.
     */
    private fun dump(tables: List<String>): Pair<JSONObject, JSONObject> {
        val data = JSONObject(); val counts = JSONObject()
        for (t in tables) { val a = table(t); data.put(t, a); counts.put(t, a.length()) }
        return data to counts
    }

    private fun usersJson(): Pair<JSONArray, Int> {
        val users = JSONArray()
        // Only Active=1 rows are exported; password salt and hash go out as Base64 next to the
        // algorithm and iteration count.
        act.users.readableDatabase.rawQuery("SELECT Username,Role,Photo,Flags,UiHidden,Alg,Iter,Salt,Hash,UpdatedUtc FROM Users WHERE Active=1", null).use { c ->
            while (c.moveToNext()) {
                val pwd = JSONObject().put("alg", c.getString(5)).put("iter", c.getInt(6))
                    .put("saltB64", Base64.encodeToString(c.getBlob(7), Base64.NO_WRAP))
                    .put("hashB64", Base64.encodeToString(c.getBlob(8), Base64.NO_WRAP))
                // A null photo is written as an empty string, not JSON null.
                val photo = c.getBlob(2)?.let { Base64.encodeToString(it, Base64.NO_WRAP) } ?: ""
                // Flags and UiHidden are stored as JSON text and parsed here, so a row holding
                // invalid JSON there throws and fails the whole snapshot.
                users.put(JSONObject().put("username", c.getString(0)).put("role", c.getString(1)).put("photoJpegBase64", photo)
                    .put("flags", JSONObject(c.getString(3))).put("uiHidden", JSONArray(c.getString(4))).put("pwd", pwd)
                    .put("permissionsUpdated", c.getString(9)))
            }
        }
        return users to users.length()
    }

    private fun settingsJson(): Pair<JSONArray, Int> {
        val settings = JSONArray()
        act.db.readableDatabase.rawQuery("SELECT K, V FROM Meta", null).use { c ->
            while (c.moveToNext()) {
                // Rows with a null key are skipped; a null value is written as "".
                val key = c.getString(0) ?: continue
                if (key in SETTINGS_KEYS || SETTINGS_PREFIXES.any { key.startsWith(it) })
                    settings.put(JSONObject().put("k", key).put("v", c.getString(1) ?: ""))
            }
        }
        return settings to settings.length()
}

    /**
     * بصمة سريعة: عدد الصفوف في كل جدول + أعلى UpdatedAt لبعض الجداول،
     * من غير hashing للداتا نفسها.
     */
    fun fingerprint(): String {
        // The fingerprint cannot see an edit that changes neither a row count nor the latest
        // UpdatedAt of those four tables, so such edits do not count as changes in tick().
        val sb = StringBuilder()
        for (t in MAIN_TABLES + CUSTOMER_TABLES + INVOICE_TABLES) {
            // A table that cannot be counted, such as one that does not exist, contributes 0
            // instead of aborting.
            val n = try { act.db.readableDatabase.rawQuery("SELECT COUNT(*) FROM $t", null).use { c -> c.moveToFirst(); c.getLong(0) } } catch (e: Exception) { 0L }
            sb.append(t).append('=').append(n).append(';')
        }
        for (t in listOf("Products", "Customers", "Suppliers", "Sales")) {
            // COALESCE turns an empty table's NULL maximum into '', so the text is stable; a query
            // error also gives "".
            val mx = try { act.db.readableDatabase.rawQuery("SELECT COALESCE(MAX(UpdatedAt),'') FROM $t", null).use { c -> c.moveToFirst(); c.getString(0) } } catch (e: Exception) { "" }
            sb.append(t).append('@').append(mx).append(';')
        }
        return sha256(sb.toString().toByteArray())
    }

    /**
     * Folders without manifest.json are ignored, so a snapshot that failed before writing its
     * manifest is never offered for restore.
     */
    fun snapshots(): List<File> = (root().listFiles()?.filter { it.isDirectory && File(it, "manifest.json").exists() } ?: emptyList())
        .sortedByDescending { it.name } // أسماء المجلدات بتبدأ بالتاريخ فترتيب النصوص = ترتيب الوقت

    /**
     * Newest snapshot, or null if there are none.
     */
    fun last(): File? = snapshots().firstOrNull()

    /** وقت آخر لقطة محلية للعرض */
    fun lastTime(): String = last()?.name?.let { n ->
        // The folder stamp is UTC; it is shown in the device's time zone.
        val t = if (n.length >= 15) try {
            // The first 15 characters are the UTC yyyyMMdd-HHmmss stamp that snapshot() puts at
            // the front of the folder name.
            SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(n.substring(0, 15))
        } catch (e: Exception) { null } else null
        // This formatter has no time zone set, so it prints in the device default; if the name is
        // too short or does not parse, the raw folder name is shown.
        if (t != null) SimpleDateFormat("HH:mm  dd/MM", Locale.US).format(t)
        else n
    } ?: ""

    private fun versionNameSafe(): String = try {
        // Any failure, or a null versionName, becomes "" so the manifest is still written.
        act.packageManager.getPackageInfo(act.packageName, 0).versionName ?: ""
    } catch (e: Exception) { "" }

    /**
     * Uses the sync engine's branch id when it can be read and is non-null; otherwise the
     * database's branchId.
     */
    private fun branch() = (try { act.engine.syncBranchId } catch (e: Exception) { null }) ?: act.db.branchId

    // بيكتب كل ملف ويقراه تاني للتأكد، وبعدين الـ manifest. لقطة واحدة بس في نفس الوقت.
    fun snapshot(kind: String): File? {
        // Returns null right away if another snapshot holds the flag; finally releases it on every
        // other path.
        if (!inFlight.compareAndSet(false, true)) return null
        return try {
            // Zero-padded UTC stamp, so folder names sort as text in time order, which snapshots()
            // and prune() rely on.
            val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
            val dir = File(root(), "$stamp-${act.deviceCode}").also { it.mkdirs() }

            val (mainData, mainCounts) = dump(MAIN_TABLES)
            val (custData, custCounts) = dump(CUSTOMER_TABLES)
            val (invData,  invCounts)  = dump(INVOICE_TABLES)
            val (usersArr, usersN) = usersJson()
            val (settingsArr, settingsN) = settingsJson()

            // Each payload's role and kind are copied into the manifest; restore code matches
            // files by name, not by role.
            val payloads = listOf(
                Payload("mydatabase.json", "portable-json", "main",     mainData.toString().toByteArray()),
                Payload("customers.json",  "portable-json", "customers", custData.toString().toByteArray()),
                Payload("invoices.json",   "portable-json", "invoices",  invData.toString().toByteArray()),
                Payload("settings.json",   "portable-settings", "settings", JSONObject().put("settings", settingsArr).toString().toByteArray()),
                Payload("users.json",      "portable-users", "users",    usersArr.toString().toByteArray()),
            )
            val fileArr = JSONArray()
            for (p in payloads) {
                val f = File(dir, p.name); f.writeBytes(p.bytes)
                // القراءة الراجعة: لازم البايتات المكتوبة تطابق الأصل في الطول والبصمة
                if (f.readBytes().let { it.size != p.bytes.size || sha256(it) != sha256(p.bytes) })
                    error("read-back mismatch: ${p.name}")
                fileArr.put(JSONObject().put("name", p.name).put("role", p.role).put("kind", p.kind)
                    .put("size", p.bytes.size).put("sha256", sha256(p.bytes)))
            }
            // The fingerprint stored here is taken after the tables were dumped, by a separate set
            // of queries.
            val manifest = JSONObject()
                .put("format", "se-backup").put("formatVersion", 1).put("platform", "android")
                .put("createdUtc", Fmt.iso(Date())).put("snapshotStartUtc", Fmt.iso(Date()))
                .put("branchId", branch()).put("deviceCode", act.deviceCode).put("appVersion", versionNameSafe())
                .put("backupKind", kind).put("dataFingerprint", fingerprint())
                .put("shopName", act.db.meta("shop.name") ?: "")
                .put("storage", "device").put("files", fileArr)
                .put("rowCounts", JSONObject().put("main", mainCounts).put("customers", custCounts)
                    .put("invoices", invCounts).put("settings", settingsN).put("users", usersN))
            val manifestBytes = manifest.toString().toByteArray()
            // The manifest is written last; its presence is what makes the folder count as a
            // complete snapshot.
            File(dir, "manifest.json").writeBytes(manifestBytes)
            if (File(dir, "manifest.json").length() != manifestBytes.size.toLong()) error("manifest size mismatch")

            // Recording time and fingerprint lets tick() measure the next interval and detect the
            // next change from this point.
            act.db.setMeta("backup.last", System.currentTimeMillis().toString())
            act.db.setMeta("backup.fp", fingerprint())
            lastError = ""
            prune()
            dir
        } catch (e: Exception) {
            // The message is cut to 140 characters; exceptions without a message fall back to the
            // class name.
            lastError = (e.message ?: e.javaClass.simpleName).take(140); null
        } finally {
            inFlight.set(false)
        }
    }

    /**
     * Counts every directory, including incomplete ones without a manifest, toward the KEEP limit.
     */
    private fun prune() {
        val all = (root().listFiles()?.filter { it.isDirectory } ?: return).sortedByDescending { it.name }
        // With KEEP = 14 and 20 folders, indices 14 to 19 (the six oldest) are deleted; with 14 or
        // fewer nothing is removed.
        for (i in KEEP until all.size) all[i].deleteRecursively()
    }

    /** لقطة جديدة لو الداتا اتغيرت (مش قبل ربع ساعة) أو كل ساعة على الأقل. بيرجع true لو عمل لقطة فعلاً. */
    fun tick(): Boolean {
        // Skips without waiting when a snapshot is already running.
        if (inFlight.get()) return false
        val now = System.currentTimeMillis()
        // A missing or non-numeric backup.last counts as 0, meaning no snapshot yet.
        val last = act.db.meta("backup.last")?.toLongOrNull() ?: 0L
        // With a last snapshot 10 minutes ago, this returns false whether or not the data changed.
        if (last != 0L && now - last < CHANGE_EVERY_MS) return false
        // The fingerprint is never empty, so on a device with no stored backup.fp this is always
        // true and the first snapshot is of kind "change".
        val changed = fingerprint() != (act.db.meta("backup.fp") ?: "")
        // Example: 20 minutes since last, unchanged → skip; 20 minutes, changed → "change"; 70
        // minutes, unchanged → "scheduled".
        if (!changed && last != 0L && now - last < FLOOR_EVERY_MS) return false
        // Written before the snapshot so a failing snapshot is not retried on every tick, only
        // after the 15-minute gap again.
        act.db.setMeta("backup.last", now.toString())
        return snapshot(if (changed) "change" else "scheduled") != null
    }

    /** بيحمّل ملفات اللقطة: جداول الداتا بتتمسح وتتملا بـ REPLACE، والإعدادات في Meta، وملف المستخدمين بيتساب. */
    fun loadPortable(files: Map<String, ByteArray>): Int {
        // Every DELETE and insert below runs in one transaction; any exception skips
        // setTransactionSuccessful, so endTransaction rolls those table changes back.
        val db = act.db.writableDatabase
        var rows = 0
        db.beginTransaction()
        try {
            for ((name, bytes) in files) {
                // User accounts are never restored from a backup, even though they are written to
                // it.
                if (name == "users.json") continue
                if (name == "settings.json") {
                    val settings = JSONObject(String(bytes)).optJSONArray("settings") ?: continue
                    for (i in 0 until settings.length()) {
                        val s = settings.getJSONObject(i)
                        val key = s.optString("k")
                        if (key.isBlank()) continue
                        // Settings are written through act.db.setMeta rather than the local db
                        // handle, one row per non-blank key.
                        act.db.setMeta(key, s.optString("v"))
                        rows++
                    }
                    continue
                }
                val o = JSONObject(String(bytes))
                for (t in o.keys()) {
                    // Keys that are not in the three table lists are ignored, so a file cannot
                    // empty or write any other table.
                    if (t in MAIN_TABLES || t in CUSTOMER_TABLES || t in INVOICE_TABLES) {
                        val arr = o.optJSONArray(t) ?: continue
                        // Only tables present in the file are emptied; a table missing from every
                        // file keeps its current rows.
                        db.execSQL("DELETE FROM $t")
                        for (i in 0 until arr.length()) {
                            val r = arr.getJSONObject(i)
                            val cv = ContentValues()
                            // JSON null and booleans match no branch, so that column is left out
                            // of the insert and gets its default.
                            for (k in r.keys()) when (val v = r.get(k)) {
                                is Int, is Long -> cv.put(k, (v as Number).toLong())
                                is Number -> cv.put(k, v.toDouble())
                                is String -> if (v.startsWith("b64:")) cv.put(k, Base64.decode(v.removePrefix("b64:"), Base64.NO_WRAP)) else cv.put(k, v)
                            }
                            // CONFLICT_REPLACE makes a duplicate key inside the file overwrite the
                            // earlier row instead of aborting the load.
                            db.insertWithOnConflict(t, null, cv, SQLiteDatabase.CONFLICT_REPLACE)
                            // The count covers inserted rows plus applied settings, and is what
                            // the restore messages show.
                            rows++
                        }
                    }
                }
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        return rows
    }

    /** الجهاز فاضي لو مفيش أصناف ولا مبيعات ولا عملاء. */
    fun databaseEmpty(): Boolean =
        act.db.readableDatabase.rawQuery("SELECT (SELECT COUNT(*) FROM Products)+(SELECT COUNT(*) FROM Sales)+(SELECT COUNT(*) FROM Customers)", null)
            .use { it.moveToFirst(); it.getLong(0) } == 0L

    /** استرجاع آخر لقطة محلية — مرفوض لو الجهاز فيه بيانات. */
    fun restoreLast(): String {
        // The checks run in order: permission, a snapshot existing, then an empty database.
        if (!act.backupAllowed())
            return "الاسترجاع مش مسموح على الجهاز ده."
        val dir = last() ?: return "مفيش نسخة محلية على التليفون."
        return try {
            if (!databaseEmpty()) return "الجهاز فيه بيانات بالفعل. الاسترجاع مسموح على جهاز جديد أو بعد حذف البيانات، مش فوق بيانات موجودة."
            val manifest = JSONObject(File(dir, "manifest.json").readText())
            val arr = manifest.optJSONArray("files") ?: return "النسخة ملهاش قايمة ملفات."
            val files = HashMap<String, ByteArray>()
            for (i in 0 until arr.length()) {
                val fe = arr.getJSONObject(i)
                val name = fe.getString("name")
                // The name must be 1–64 characters from letters, digits, dot, underscore and dash,
                // so it has no slash and File(dir, name) stays inside the snapshot folder.
                if (!name.matches(Regex("[A-Za-z0-9._-]{1,64}"))) return "اسم ملف غير آمن في النسخة: $name"
                val f = File(dir, name)
                val bytes = f.readBytes()
                // A manifest entry without size reads as -1, which never equals a real length, so
                // it is rejected.
                if (bytes.size.toLong() != fe.optLong("size", -1L)) return "حجم الملف مش مطابق: $name"
                if (sha256(bytes) != fe.optString("sha256")) return "بصمة الملف مش مطابقة: $name"
                files[name] = bytes
            }
            val rows = loadPortable(files)
            // Refreshing time and fingerprint stops the next tick() from treating the restored
            // rows as a new change at once.
            act.db.setMeta("backup.last", System.currentTimeMillis().toString())
            act.db.setMeta("backup.fp", fingerprint())
            "تم الاسترجاع: $rows صف من نسخة ${lastTime()}"
        } catch (e: Exception) { "تعذر الاسترجاع: ${(e.message ?: e.javaClass.simpleName).take(120)}" }
    }

    /** بيضغط آخر لقطة في ملف ZIP جوه الكاش. */
    fun exportZip(): File? {
        // Returns null when there is no snapshot to export.
        val dir = last() ?: return null
        return try {
            val out = File(act.cacheDir, "backups").also { it.mkdirs() }
            // Earlier exports are deleted first, so the cache folder holds only the latest ZIP.
            out.listFiles()?.forEach { it.delete() }
            val zip = File(out, "${dir.name}.zip")
            // Entries are placed under the folder name and added in name order, so unzipping
            // recreates the snapshot folder.
            java.util.zip.ZipOutputStream(zip.outputStream().buffered()).use { z ->
                dir.listFiles()?.sortedBy { it.name }?.forEach { f ->
                    z.putNextEntry(java.util.zip.ZipEntry("${dir.name}/${f.name}"))
                    f.inputStream().use { it.copyTo(z) }
                    z.closeEntry()
                }
            }
            zip
        } catch (e: Exception) { lastError = (e.message ?: "").take(120); null }
    }

    // ── استرجاع من ملف خارجي: يتقرأ ويتحقق الأول، وبعدين يتطبق بـ applyChecked.

    /** نتيجة فحص ملف نسخة؛ problem = null لو الملف سليم. */
    class Checked(
        val label: String,
        val bytes: Long,
        val created: String,
        val rows: Int,
        val files: List<Pair<String, Long>>,
        val problem: String?,
        val payload: Map<String, ByteArray>,
        val shop: String = "",
    ) { val ok get() = problem == null }

    /**
     * Reads the display name first so even a refused or unreadable file keeps a label in the
     * result.
     */
    fun inspect(uri: Uri): Checked {
        val name = try { act.contentResolver.query(uri, null, null, null, null)?.use { c ->
            val i = c.getColumnIndex(OpenableColumns.DISPLAY_NAME); if (i >= 0 && c.moveToFirst()) c.getString(i) else null
        } } catch (e: Throwable) { null }
        // A refusal here returns a Checked with a problem and no payload, so applyChecked() cannot
        // load it.
        if (!act.backupAllowed())
            return Checked(name ?: "", 0, "", 0, emptyList(), "الاسترجاع مش مسموح على الجهاز ده.", emptyMap())
        return try {
            // openInputStream returning null is reported as a problem instead of throwing.
            val res = act.contentResolver.openInputStream(uri)
                ?: return Checked(name ?: "", 0, "", 0, emptyList(), "تعذر فتح الملف.", emptyMap())
            res.use { inspect(it, name ?: "") }
        } catch (e: Exception) { Checked(name ?: "", 0, "", 0, emptyList(), "تعذر فتح الملف: ${(e.message ?: e.javaClass.simpleName).take(100)}", emptyMap()) }
    }

    /** بيفك الـ ZIP في مجلد مؤقت ويتحقق من الحجم والبصمة لكل ملف مذكور في الـ manifest. */
    fun inspect(ins: java.io.InputStream, label: String = ""): Checked {
        // The temp folder is wiped before use and again in finally; the verified bytes are kept
        // only in the returned payload.
        val tmp = File(act.cacheDir, "restore-in").apply { deleteRecursively(); mkdirs() }
        return try {
            java.util.zip.ZipInputStream(ins.buffered()).use { z ->
                generateSequence { z.nextEntry }.forEach { e ->
                    if (!e.isDirectory) {
                        // Directory parts are dropped and names failing the pattern are skipped;
                        // two entries with the same base name leave the later one on disk.
                        val safe = e.name.substringAfterLast('/')
                        if (safe.matches(Regex("[A-Za-z0-9._-]{1,64}")))
                            File(tmp, safe).writeBytes(z.readBytes())
                    }
                }
            }
            val mf = File(tmp, "manifest.json")
            if (!mf.exists()) return Checked(label, 0, "", 0, emptyList(), "الملف ده مش نسخة احتياطية من التطبيق (مفيش manifest.json).", emptyMap())
            val m = JSONObject(mf.readText())
            // Any manifest whose format field is not "se-backup" is rejected before the file list
            // is read.
            if (m.optString("format") != "se-backup")
                return Checked(label, 0, "", 0, emptyList(), "الملف ده مش نسخة احتياطية من التطبيق.", emptyMap())
            val arr = m.optJSONArray("files") ?: return Checked(label, 0, "", 0, emptyList(), "النسخة ملهاش قايمة ملفات.", emptyMap())
            val payload = LinkedHashMap<String, ByteArray>()
            val files = ArrayList<Pair<String, Long>>()
            for (i in 0 until arr.length()) {
                val fe = arr.getJSONObject(i); val name = fe.getString("name")
                val f = File(tmp, name)
                // A listed file missing from the archive rejects the whole backup.
                if (!f.exists()) return Checked(label, 0, "", 0, emptyList(), "الملف ناقص في النسخة: $name", emptyMap())
                val bytes = f.readBytes()
                if (bytes.size.toLong() != fe.optLong("size", -1L))
                    return Checked(label, 0, "", 0, emptyList(), "حجم الملف مش مطابق: $name", emptyMap())
                if (sha256(bytes) != fe.optString("sha256"))
                    return Checked(label, 0, "", 0, emptyList(), "بصمة الملف مش مطابقة: $name", emptyMap())
                payload[name] = bytes; files.add(name to bytes.size.toLong())
            }
            // عدد الصفوف: جداول الداتا من الملفات + عدد المستخدمين من الـ manifest
            var rows = 0
            for ((name, bytes) in payload) {
                if (name == "users.json") continue
                // settings.json holds only a "settings" key, which is in none of the table lists,
                // so settings add nothing to the row total.
                val o = JSONObject(String(bytes))
                for (t in o.keys()) if (t in MAIN_TABLES || t in CUSTOMER_TABLES || t in INVOICE_TABLES)
                    rows += o.optJSONArray(t)?.length() ?: 0
            }
            // users.json is skipped above, so the user count comes from the manifest's rowCounts
            // instead.
            rows += m.optJSONObject("rowCounts")?.optInt("users") ?: 0
            // The byte size is the sum of verified file sizes; the manifest itself is not counted.
            Checked(label, files.sumOf { it.second }, m.optString("createdUtc"), rows, files, null, payload, m.optString("shopName"))
        } catch (e: Exception) {
            Checked(label, 0, "", 0, emptyList(), "الملف مش مقروء كنسخة: ${(e.message ?: e.javaClass.simpleName).take(100)}", emptyMap())
        } finally { tmp.deleteRecursively() }
    }

    /** بيطبّق نسخة اتفحصت بـ inspect وبيرجع رسالة النتيجة. */
    fun applyChecked(c: Checked): String {
        // Permission and emptiness are checked again here because the device state may have
        // changed since inspect() ran.
        if (!act.backupAllowed()) return "الاسترجاع مش مسموح على الجهاز ده."
        if (!c.ok) return c.problem ?: "الملف مش صالح."
        if (!databaseEmpty()) return "الجهاز فيه بيانات بالفعل. الاسترجاع مسموح على جهاز جديد أو بعد حذف البيانات، مش فوق بيانات موجودة."
        return try {
            // Sizes and hashes are not checked again; the payload is trusted as inspect() verified
            // it.
            val rows = loadPortable(c.payload)
            act.db.setMeta("backup.last", System.currentTimeMillis().toString())
            act.db.setMeta("backup.fp", fingerprint())
            "تم الاسترجاع: $rows صف"
        } catch (e: Exception) { "تعذر الاسترجاع: ${(e.message ?: e.javaClass.simpleName).take(120)}" }
    }
}
