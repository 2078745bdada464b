package com.sydevia.cashier

import java.io.IOException
import java.net.URLEncoder
import org.json.JSONException
import org.json.JSONObject

/**
 * Talks to /api/v1/backups/products and /api/v1/backups/products/{id}/restore.
 * Each request carries the admin key when one is set, otherwise the device key.
 * A refused request comes back with the server's own `error` text.
 */
class ProductBackupClient(
    private val baseUrl: String,
    private val adminKey: String,
    private val deviceKey: String,
    private val transport: BackupTransport = JavaNetBackupTransport(),
) {

    /** Built from the branch's own Db settings. */
    companion object {
        /**
         * Missing settings become empty strings, so a bare device gets a NotConfigured outcome
         * from the first call instead of failing here.
         */
        fun fromDb(db: Db) = ProductBackupClient(
            baseUrl = db.meta("srv.baseUrl") ?: "",
            adminKey = db.meta("srv.adminKey") ?: "",
            deviceKey = db.meta("srv.deviceKey") ?: "",
        )
    }

    private val base get() = baseUrl.trim().trimEnd('/')

    /** The admin key wins when it is set; the device key is the fallback. */
    private fun headers(json: Boolean): Map<String, String> = buildMap {
        put("Accept", "application/json")
        if (json) put("Content-Type", "application/json; charset=utf-8")
        // Only one key header is ever sent. A whitespace-only admin key counts as unset, so the
        // device key is used instead.
        when {
            adminKey.isNotBlank() -> put("X-Admin-Key", adminKey.trim())
            deviceKey.isNotBlank() -> put("X-Device-Key", deviceKey.trim())
        }
    }

    /**
     * Null means a request may go out; otherwise this is the outcome to return before touching the
     * network.
     */
    private fun ready(): BackupOutcome? = when {
        base.isBlank() -> BackupOutcome.NotConfigured("مفيش عنوان موقع محفوظ على الجهاز")
        adminKey.isBlank() && deviceKey.isBlank() ->
            BackupOutcome.NotConfigured("الجهاز مش مربوط بالموقع بمفتاح")
        else -> null
    }

    /**
     * Content-Type is sent only when there is a body, so GET and DELETE carry no body headers.
     */
    private fun call(method: String, path: String, body: JSONObject?): RawReply =
        transport.call(method, base + path, headers(body != null), body?.toString())

    /** Server error body → its `error` string, or "" when it can't be read. */
    private fun refusal(r: RawReply): BackupOutcome.Refused =
        BackupOutcome.Refused(r.status, runCatching { JSONObject(r.text).optString("error") }.getOrDefault(""))

    fun create(note: String = "", includeImages: Boolean = true): BackupOutcome {
        ready()?.let { return it }
        val body = JSONObject().put("note", note).put("includeImages", includeImages)
        return try {
            val r = call("POST", "/api/v1/backups/products", body)
            // Both 200 and 201 count as success here; any other status is a refusal.
            if (r.status != 201 && r.status != 200) return refusal(r)
            BackupOutcome.Created(ProductBackup.from(JSONObject(r.text)))
        } catch (e: IOException) {
            BackupOutcome.Offline(e.message ?: e.javaClass.simpleName)
        } catch (e: IllegalArgumentException) {
            BackupOutcome.NotConfigured(e.message ?: "")
        } catch (e: JSONException) {
            // A 200 whose body is not the server's JSON (e.g. a proxy's page): the server was not reached.
            BackupOutcome.Offline(e.message ?: e.javaClass.simpleName)
        }
    }

    fun list(): BackupOutcome {
        ready()?.let { return it }
        return try {
            val r = call("GET", "/api/v1/backups/products", null)
            if (r.status != 200) return refusal(r)
            val o = JSONObject(r.text)
            val arr = o.optJSONArray("backups")
            val backups = ArrayList<ProductBackup>()
            // A missing "backups" array gives an empty list, and entries that are not objects are
            // skipped.
            if (arr != null) for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { backups.add(ProductBackup.from(it)) }
            // The server's "keep" count falls back to 10 when it is absent.
            BackupOutcome.Listed(backups, o.optInt("keep", 10))
        } catch (e: IOException) {
            BackupOutcome.Offline(e.message ?: e.javaClass.simpleName)
        } catch (e: IllegalArgumentException) {
            BackupOutcome.NotConfigured(e.message ?: "")
        } catch (e: JSONException) {
            // A 200 whose body is not the server's JSON (e.g. a proxy's page): the server was not reached.
            BackupOutcome.Offline(e.message ?: e.javaClass.simpleName)
        }
    }

    fun restore(id: String, mode: RestoreMode = RestoreMode.MISSING): BackupOutcome {
        ready()?.let { return it }
        if (id.isBlank()) return BackupOutcome.NotConfigured("مفيش نسخة محددة")
        return try {
            // The id is form-encoded so it stays a single path segment; "a b/c" becomes "a+b%2Fc".
            val r = call("POST", "/api/v1/backups/products/${enc(id)}/restore",
                JSONObject().put("mode", mode.wire))
            if (r.status != 200) return refusal(r)
            BackupOutcome.Restored(RestoreReport.from(JSONObject(r.text)))
        } catch (e: IOException) {
            BackupOutcome.Offline(e.message ?: e.javaClass.simpleName)
        } catch (e: IllegalArgumentException) {
            BackupOutcome.NotConfigured(e.message ?: "")
        } catch (e: JSONException) {
            // A 200 whose body is not the server's JSON (e.g. a proxy's page): the server was not reached.
            BackupOutcome.Offline(e.message ?: e.javaClass.simpleName)
        }
    }

    // ── Saving one copy off the phone ────────────────────────────────────────

    /**
     * Download one backup. Returns the raw bytes; this class never touches a Context.
     */
    fun download(id: String): DownloadOutcome {
        // This does not use ready(). A missing address is reported as Offline, and missing keys as
        // Refused(401, "").
        if (base.isBlank()) return DownloadOutcome.Offline("مفيش عنوان موقع محفوظ على الجهاز")
        if (adminKey.isBlank() && deviceKey.isBlank()) return DownloadOutcome.Refused(401, "")
        return try {
            val r = transport.call("GET", "$base/api/v1/backups/products/${enc(id)}/download",
                headers(false), null)
            if (r.status != 200) {
                val err = runCatching { JSONObject(r.text).optString("error") }.getOrDefault("")
                return DownloadOutcome.Refused(r.status, err)
            }
            // RawReply carries no headers, so no checksum header is passed on.
            DownloadOutcome.Ok(r.bytes, sha256Header = "")
        } catch (e: IOException) {
            DownloadOutcome.Offline(e.message ?: e.javaClass.simpleName)
        } catch (e: IllegalArgumentException) {
            DownloadOutcome.Offline(e.message ?: "")
        }
    }

    // ── Deleting ─────────────────────────────────────────────────────────────

    /**
     * Delete one backup. Only possible with an admin key; there is no device-key path.
     */
    fun delete(id: String): BackupOutcome {
        // This check runs before ready(), so a device-key-only setup gets this specific message
        // rather than the generic one.
        if (adminKey.isBlank()) {
            return BackupOutcome.NotConfigured(
                "شيل النسخة محتاج مفتاح الموقع، والجهاز مربوط بمفتاح تليفون بس",
            )
        }
        ready()?.let { return it }
        if (id.isBlank()) return BackupOutcome.NotConfigured("مفيش نسخة محددة")
        return try {
            // The admin path only works with the X-Admin-Key header, which the check above
            // guarantees.
            val r = call("DELETE", "/api/v1/admin/backups/products/${enc(id)}", null)
            if (r.status != 200) return refusal(r)
            BackupOutcome.Deleted(id)
        } catch (e: IOException) {
            BackupOutcome.Offline(e.message ?: e.javaClass.simpleName)
        } catch (e: IllegalArgumentException) {
            BackupOutcome.NotConfigured(e.message ?: "")
        }
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
}
