package com.sydevia.cashier

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's stored settings (SharedPreferences "settings"): Google/Firebase session, local user
 * session, caches, active branch and the clock marks ClockGuard keeps.
 */
class Settings(ctx: Context) : ClockStore {
    private val p: SharedPreferences = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE)

    private fun str(k: String) = p.getString(k, "") ?: ""
    private fun put(k: String, v: String) = p.edit().putString(k, v).apply()
    private fun putL(k: String, v: Long) = p.edit().putLong(k, v).apply()
    private fun putB(k: String, v: Boolean) = p.edit().putBoolean(k, v).apply()

    // ---------- Google account + Firebase session ----------
    var email: String get() = str("email"); set(v) = put("email", v)
    var name: String get() = str("name"); set(v) = put("name", v)
    var localId: String get() = str("localId"); set(v) = put("localId", v)
    var gToken: String get() = str("gToken"); set(v) = put("gToken", v)
    var gTokenExp: Long get() = p.getLong("gTokenExp", 0L); set(v) = putL("gTokenExp", v)
    var gRefresh: String get() = str("gRefresh"); set(v) = put("gRefresh", v)
    var gRevoked: Boolean get() = p.getBoolean("gRevoked", false); set(v) = putB("gRevoked", v)
    /** Base address (e.g. http://127.0.0.1:8790) standing in for the cloud, identity and relay hosts on this
     *  machine (stubs/servers Cloud); blank = the real hosts. Set only by a run's host, never in the UI. */
    var cloudHost: String get() = str("cloudHost"); set(v) = put("cloudHost", v)
    /** Merge target of the account, when the admin merged it into another. */
    var mergedInto: String get() = str("mergedInto"); set(v) = put("mergedInto", v)

    /** A Google account is bound: set after a successful token exchange, cleared by every sign-out. */
    val signedIn: Boolean get() = email.isNotBlank()

    // ---------- local users ----------
    var sessionUser: String get() = str("sessionUser"); set(v) = put("sessionUser", v)
    var lastUser: String get() = str("lastUser"); set(v) = put("lastUser", v)

    // ---------- sealed caches (AccessCache / LicenceCache) ----------
    var accessCache: String get() = str("accessCache"); set(v) = put("accessCache", v)
    var cache: String get() = str("cache"); set(v) = put("cache", v)

    // ---------- app ----------
    var branchId: String get() = str("branchId"); set(v) = put("branchId", v)
    var autoBackup: Boolean get() = p.getBoolean("autoBackup", false); set(v) = putB("autoBackup", v)
    /** 1 light, 2 dark, anything else follows the system. */
    var theme: Int get() = p.getInt("theme", 0); set(v) = p.edit().putInt("theme", v).apply()

    // ---------- ClockStore ----------
    override var markMs: Long get() = p.getLong("markMs", 0L); set(v) = putL("markMs", v)
    override var markElapsedMs: Long get() = p.getLong("markElapsedMs", 0L); set(v) = putL("markElapsedMs", v)
    override var lastOnlineMs: Long get() = p.getLong("lastOnlineMs", 0L); set(v) = putL("lastOnlineMs", v)
}
