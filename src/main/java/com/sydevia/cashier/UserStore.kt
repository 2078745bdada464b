/*
 * Keeps staff accounts in a local SQLite table, checks passwords against salted PBKDF2-HMAC-SHA256
 * hashes, and merges account records with the PC. The add and resetPassword methods write a fresh
 * salt and hash. The login method reads the row, enforces the lock window and updates the failure
 * counter. The rowToUser method turns rows into AppUser objects for list, find and login. Sync
 * flows out through exportUpsert and in through applyUpsert, which keeps a record only when its
 * updatedUtc sorts after the local one, and saveFlags and saveHidden restamp UpdatedUtc so local
 * edits win the next merge.
 */
package com.sydevia.cashier

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.Date
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * مخزن المستخدمين المحلي (جدول Users) بكلمات مرور PBKDF2،
 * يُدمج مع حسابات الحاسوب بقاعدة «الأحدث بالختم الزمني».
 */
class UserStore(ctx: Context) : SQLiteOpenHelper(ctx, "se_users.db", null, 2) {

    /**
     * Username is the primary key with NOCASE collation, so two names differing only in letter
     * case collide. LockUntil holds epoch milliseconds, and 0 means not locked.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE Users (Username TEXT PRIMARY KEY COLLATE NOCASE, Role TEXT NOT NULL, " +
            "Photo BLOB, Flags TEXT NOT NULL DEFAULT '{}', UiHidden TEXT NOT NULL DEFAULT '[]', " +
            "Alg TEXT NOT NULL, Iter INTEGER NOT NULL, Salt BLOB NOT NULL, Hash BLOB NOT NULL, " +
            "UpdatedUtc TEXT NOT NULL DEFAULT '', FromPc INTEGER NOT NULL DEFAULT 0, Active INTEGER NOT NULL DEFAULT 1, " +
            "Fails INTEGER NOT NULL DEFAULT 0, LockUntil INTEGER NOT NULL DEFAULT 0)")
    }
    // إسقاط الجدول وإنشاؤه من جديد عند التحديث.
    override fun onUpgrade(db: SQLiteDatabase, o: Int, n: Int) {
        // Any version change wipes every local account and its lock state, so rows come back only
        // through add or applyUpsert.
        db.execSQL("DROP TABLE IF EXISTS Users"); onCreate(db)
    }

    /**
     * Rows deactivated by applyDelete are excluded from the count.
     */
    fun count(): Int = readableDatabase.rawQuery("SELECT COUNT(*) FROM Users WHERE Active=1", null).use { it.moveToFirst(); it.getInt(0) }

    // ===================== إدارة =====================

    /** يُضيف موظفاً. يُرجع false عند تكرار الاسم أو فراغه أو قِصَر كلمة المرور. */
    fun add(username: String, pw: String, role: Role,
            flags: Map<String, Int>? = null, hidden: Set<String> = emptySet()): Boolean {
        // The name is trimmed and the password needs at least 4 characters. A duplicate name makes
        // insert return -1, so the method returns false.
        val u = username.trim(); if (u.isEmpty() || pw.length < 4) return false
        // A random 16-byte salt for each user makes identical passwords produce different hashes.
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        // Role defaults are used only when flags is null, so an explicitly empty map stores an
        // empty object.
        val jf = JSONObject(); (flags ?: defaultFlags(role)).forEach { (k, v) -> jf.put(k, v) }
        val ok = writableDatabase.insert("Users", null, ContentValues().apply {
            put("Username", u); put("Role", role.name); put("Flags", jf.toString()); put("UiHidden", JSONArray(hidden.toList()).toString())
            // Alg and Iter are stored per row so login verifies with the row's own iteration
            // count, including rows synced from the PC.
            put("Alg", "PBKDF2-HMAC-SHA256"); put("Iter", 100000); put("Salt", salt); put("Hash", pbkdf2(pw, salt))
            put("UpdatedUtc", Fmt.iso(Date()))
        })
        return ok > 0
    }

    /** تغيير كلمة مرور مستخدم مسجَّل: ملحٌ جديدٌ و تجزئة جديدة (Alg/Iter تُضبط على PBKDF2-HMAC-SHA256/100000). */
    fun resetPassword(username: String, pw: String): Boolean {
        // Only an active row matches, and the method returns false when no active row has the
        // trimmed name.
        if (pw.length < 4) return false
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val values = ContentValues().apply {
            put("Alg", "PBKDF2-HMAC-SHA256"); put("Iter", 100000)
            put("Salt", salt); put("Hash", pbkdf2(pw, salt))
            put("Fails", 0); put("LockUntil", 0)                    // تصفير القفل
            put("UpdatedUtc", Fmt.iso(Date()))
        }
        return writableDatabase.update("Users", values,
            "Username=? AND Active=1", arrayOf(username.trim())) > 0
    }

    /**
     * The id is always 0. Flags are read only for FLAG_NAMES, with missing keys becoming 0 and
     * extra keys dropped.
     */
    private fun rowToUser(c: Cursor): AppUser {
        val f = JSONObject(c.getString(c.getColumnIndexOrThrow("Flags")))
        val hj = JSONArray(c.getString(c.getColumnIndexOrThrow("UiHidden")))
        return AppUser(
            0L,
            c.getString(c.getColumnIndexOrThrow("Username")),
            Role.valueOf(c.getString(c.getColumnIndexOrThrow("Role"))),
            FLAG_NAMES.associateWith { f.optInt(it, 0) },
            (0 until hj.length()).map { hj.getString(it) }.toSet(),
            c.getBlob(c.getColumnIndexOrThrow("Photo")),
            c.getString(c.getColumnIndexOrThrow("UpdatedUtc")))
    }

    fun list(): List<AppUser> = readableDatabase.rawQuery(
        "SELECT * FROM Users WHERE Active=1 ORDER BY Username COLLATE NOCASE", null).use { c ->
        val out = mutableListOf<AppUser>(); while (c.moveToNext()) out += rowToUser(c); out
    }

    /**
     * Because of the NOCASE column, the lookup ignores letter case after trimming.
     */
    fun find(name: String): AppUser? = readableDatabase.rawQuery(
        "SELECT * FROM Users WHERE Username=? AND Active=1", arrayOf(name.trim())).use {
        if (it.moveToFirst()) rowToUser(it) else null
    }

    // ===================== دخول محلي + قفل 30 ثانية بعد 5 محاولات =====================

    sealed class Result { class Ok(val user: AppUser) : Result(); class Locked(val secs: Long) : Result(); object Bad : Result() }

    /**
     * The flow is: look up the active row, refuse while locked, verify the hash, then either reset
     * Fails or count the failure.
     */
    fun login(username: String, pw: String, now: Long = System.currentTimeMillis()): Result {
        if (pw.isEmpty()) return Result.Bad
        // A writable handle is needed because both outcomes update the counters.
        val db = writableDatabase
        db.rawQuery("SELECT * FROM Users WHERE Username=? AND Active=1", arrayOf(username.trim())).use { c ->
            if (!c.moveToFirst()) return Result.Bad
            val name = c.getString(c.getColumnIndexOrThrow("Username"))
            val lock = c.getLong(c.getColumnIndexOrThrow("LockUntil"))
            // Example: with 29,500 ms left, the result is 29 + 1 = 30 seconds, and the +1 keeps
            // the reported wait from showing 0.
            if (lock > now) return Result.Locked((lock - now) / 1000 + 1)
            val salt = c.getBlob(c.getColumnIndexOrThrow("Salt"))
            val calc = pbkdf2(pw, salt, c.getInt(c.getColumnIndexOrThrow("Iter")))
            // The constant-time comparison avoids leaking through timing how many leading bytes
            // matched.
            if (MessageDigest.isEqual(calc, c.getBlob(c.getColumnIndexOrThrow("Hash")))) {
                db.execSQL("UPDATE Users SET Fails=0 WHERE Username=?", arrayOf(name)); return Result.Ok(rowToUser(c))
            }
            val fails = c.getInt(c.getColumnIndexOrThrow("Fails")) + 1
            // On the fifth consecutive failure, LockUntil becomes now + 30,000 and Fails returns
            // to 0, so after the lock expires the user gets five more tries.
            if (fails >= 5) db.execSQL("UPDATE Users SET Fails=0, LockUntil=? WHERE Username=?", arrayOf(now + 30_000, name))
            else db.execSQL("UPDATE Users SET Fails=? WHERE Username=?", arrayOf(fails, name))
            return Result.Bad
        }
    }

    // ===================== مزامنة ثنائية الاتجاه مع الحاسوب =====================

    /** يدمج سجلاً وارداً من الحاسوب («الأحدث بالختم الزمني يفوز»). يُعيد true إن كُتب السجل. */
    fun applyUpsert(e: JSONObject): Boolean {
        val name = e.optString("username").trim(); if (name.isEmpty()) return false
        val updated = e.optString("updatedUtc", "")
        // The timestamps are compared as plain strings. An incoming empty stamp always overwrites.
        // An existing row with an equal or later stamp is kept, even an inactive one, because this
        // lookup ignores Active.
        readableDatabase.rawQuery("SELECT UpdatedUtc FROM Users WHERE Username=?", arrayOf(name)).use { c ->
            if (c.moveToFirst()) { val local = c.getString(0) ?: ""; if (updated.isNotEmpty() && updated <= local) return false }
        }
        // A record without a pwd block is rejected, because a row cannot exist without a salt and
        // hash.
        val p = e.optJSONObject("pwd") ?: return false
        val flags = e.optJSONObject("flags") ?: JSONObject()
        // Flags are normalised to FLAG_NAMES, with any absent flag stored as 0.
        val nf = JSONObject(); FLAG_NAMES.forEach { nf.put(it, flags.optInt(it, 0)) }
        val photoB64 = e.optString("photoJpegBase64", "")
        // A photo that fails to decode is stored as null instead of aborting the merge.
        val photo = if (photoB64.isBlank()) null else try { Base64.getDecoder().decode(photoB64) } catch (_: Exception) { null }
        // CONFLICT_REPLACE rewrites the whole row. That resets Fails and LockUntil to their
        // defaults, reactivates the account, and sets FromPc=1 so applyDelete can later disable
        // it.
        writableDatabase.insertWithOnConflict("Users", null, ContentValues().apply {
            put("Username", name); put("Role", "SYNCED"); put("Photo", photo); put("Flags", nf.toString())
            put("UiHidden", (e.optJSONArray("uiHidden") ?: JSONArray()).toString())
            put("Alg", p.optString("alg")); put("Iter", p.optInt("iter", 100000))
            put("Salt", Base64.getDecoder().decode(p.optString("saltB64")))
            put("Hash", Base64.getDecoder().decode(p.optString("hashB64")))
            // The incoming stamp is stored unchanged, so exporting this row sends back the same
            // stamp.
            put("UpdatedUtc", updated); put("FromPc", 1); put("Active", 1)
        }, SQLiteDatabase.CONFLICT_REPLACE)
        return true
    }

    /** تجزئة كلمة مرور مستخدم. */
    fun rawHash(username: String): ByteArray? = readableDatabase.rawQuery(
        "SELECT Hash FROM Users WHERE Username=? AND Active=1", arrayOf(username.trim())).use { c -> if (c.moveToFirst()) c.getBlob(0) else null }

    /** يحفظ خيارات موظف ويُحدّث الختم ليفوز عند المزامنة. */
    fun saveFlags(username: String, flags: Map<String, Int>): Boolean {
        val u = username.trim(); if (u.isEmpty()) return false
        // Only the value 1 counts as set, every other value becomes 0, and keys outside FLAG_NAMES
        // are dropped.
        val j = JSONObject(); FLAG_NAMES.forEach { j.put(it, if (flags[it] == 1) 1 else 0) }
        val ts = Fmt.iso(Date())
        // This update matches inactive rows too, and the method returns true only if a row
        // changed.
        writableDatabase.compileStatement("UPDATE Users SET Flags=?, UpdatedUtc=? WHERE Username=?").use {
            it.bindString(1, j.toString()); it.bindString(2, ts); it.bindString(3, u)
            return it.executeUpdateDelete() > 0
        }
    }

    /** يحفظ عناصر الواجهة المخفية عن موظف ويُحدّث الختم ليفوز عند المزامنة. */
    fun saveHidden(username: String, hidden: Set<String>): Boolean {
        val u = username.trim(); if (u.isEmpty()) return false
        writableDatabase.compileStatement("UPDATE Users SET UiHidden=?, UpdatedUtc=? WHERE Username=?").use {
            // The set is written as a JSON array, the same shape that rowToUser and exportUpsert
            // read.
            it.bindString(1, JSONArray(hidden.toList()).toString()); it.bindString(2, Fmt.iso(Date())); it.bindString(3, u)
            return it.executeUpdateDelete() > 0
        }
    }

    /** يُنسق سجلاً ليُرسل إلى الحاسوب. */
    fun exportUpsert(username: String): JSONObject? = readableDatabase.rawQuery(
        "SELECT Username, Flags, UiHidden, Alg, Iter, Salt, Hash, UpdatedUtc, Photo FROM Users WHERE Username=? AND Active=1",
        arrayOf(username.trim())).use { c ->
        if (!c.moveToFirst()) null else JSONObject()
            .put("username", c.getString(0))
            .put("flags", JSONObject(c.getString(1) ?: "{}"))
            .put("uiHidden", JSONArray(c.getString(2) ?: "[]"))
            .put("pwd", JSONObject()
                .put("alg", c.getString(3)).put("iter", c.getInt(4))
                .put("saltB64", Base64.getEncoder().encodeToString(c.getBlob(5)))
                .put("hashB64", Base64.getEncoder().encodeToString(c.getBlob(6))))
            .put("updatedUtc", c.getString(7) ?: "")
            .apply { c.getBlob(8)?.let { put("photoJpegBase64", Base64.getEncoder().encodeToString(it)) } }
    }

    /** تعطيل حساب أُضيف من الحاسوب. */
    fun applyDelete(username: String) {
        // Only PC-sourced rows are deactivated, never deleted, so their timestamps still gate
        // later upserts, and locally added accounts are untouched.
        writableDatabase.execSQL("UPDATE Users SET Active=0 WHERE Username=? AND FromPc=1", arrayOf(username.trim()))
    }

    companion object {
        fun pbkdf2(pw: String, salt: ByteArray, iter: Int = 100_000): ByteArray {
            val skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            // A 256-bit key length yields a 32-byte hash, and the default 100,000 iterations
            // matches the Iter value that add writes.
            return skf.generateSecret(PBEKeySpec(pw.toCharArray(), salt, iter, 256)).encoded
        }
        /** الخيارات الافتراضية حسب الرتبة. */
        fun defaultFlags(role: Role): Map<String, Int> = when (role) {
            // OWNER gets every flag set to 1. Other roles start from all zeros, and the added map
            // overrides only the named keys.
            Role.OWNER -> FLAG_NAMES.associateWith { 1 }
            Role.MANAGER -> FLAG_NAMES.associateWith { 0 } + mapOf("ShowBtnReturn" to 1, "ShowBtnAdminPage" to 1)
            else -> FLAG_NAMES.associateWith { 0 } + mapOf("ShowBtnReturn" to 1, "Sm" to 1, "Cz" to 1)
        }
    }
}
