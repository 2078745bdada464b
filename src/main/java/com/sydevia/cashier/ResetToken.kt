package com.sydevia.cashier

import android.util.Base64
import org.json.JSONObject

/** Reads a Google ID token's payload locally (no signature check here)
 *  and compares its aud, email and auth_time against what is expected. */
object ResetToken {
    const val MAX_AGE_MS = 10 * 60 * 1000L // a proof older than 10 minutes is refused

    fun claims(tok: String?): JSONObject? = try {
        if (tok.isNullOrBlank()) null
        else {
            val parts = tok.split(".")
            if (parts.size < 2) null
            else JSONObject(String(Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)))
        }
    } catch (e: Exception) { null }

    fun ok(tok: String?, expectedEmail: String, nowMs: Long): Boolean {
        val c = claims(tok) ?: return false
        if (c.optString("aud") != "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com") return false
        if (expectedEmail.isBlank() || !c.optString("email").equals(expectedEmail, ignoreCase = true)) return false
        val authMs = c.optLong("auth_time", 0) * 1000
        return authMs > 0 && (nowMs - authMs) <= MAX_AGE_MS
    }
}
