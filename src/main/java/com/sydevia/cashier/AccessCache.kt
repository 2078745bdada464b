/*
 * Stores the raw account and device records in Settings.accessCache as JSON followed by a MAC, and
 * rebuilds an Access from them. save writes what load later checks. A missing separator, a MAC
 * mismatch, a different e-mail or a parse error makes load return Access.OPEN.
 */
package com.sydevia.cashier

import org.json.JSONObject

/** Keeps the last known access state on the device, sealed with a MAC.
 *  If the seal or the e-mail does not match → OPEN. */
object AccessCache {
    fun save(s: Settings, secret: String, account: JSONObject?, device: JSONObject?) {
        // With neither record the cache is cleared, so a later load finds no separator and returns
        // OPEN.
        if (account == null && device == null) { s.accessCache = ""; return }
        val payload = JSONObject()
            .put("account", account?.toString() ?: "")
            .put("device", device?.toString() ?: "")
            .put("email", s.email)
            .toString()
        s.accessCache = payload + "|" + LicenceCache.macFor(secret, payload)
    }

    fun load(s: Settings, secret: String): Access {
        val raw = s.accessCache
        // Splits at the last '|', so a '|' inside the JSON stays part of the body.
        val cut = raw.lastIndexOf('|')
        if (cut < 0) return Access.OPEN
        val body = raw.substring(0, cut)
        if (LicenceCache.macFor(secret, body) != raw.substring(cut + 1)) return Access.OPEN
        return try {
            val o = JSONObject(body)
            // The e-mail comparison ignores case.
            if (!o.optString("email").equals(s.email, true)) return Access.OPEN
            val acc = o.optString("account").takeIf { it.isNotBlank() }?.let { JSONObject(it) }
            val dev = o.optString("device").takeIf { it.isNotBlank() }?.let { JSONObject(it) }
            Access.merge(acc, dev)
        } catch (_: Exception) { Access.OPEN }
    }
}
