/*
 * Talks to the Realtime Database over REST and to the Google identity endpoints, keeping every
 * credential in Settings. exchangeGoogle trades a Google id_token for an idToken and refresh
 * token, and renew later refreshes them. Each database method goes through call, which renews an
 * expired token or throws SessionExpired, appends the auth query, maps HTTP status to exceptions
 * through failure, and records the server Date header. All endpoint addresses pass through at, so
 * Settings.cloudHost can redirect them.
 */
package com.sydevia.cashier

import android.util.Base64
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONException
import org.json.JSONObject

private const val API_KEY = "YOUR_FIREBASE_API_KEY"
private const val DB = "https://pos-app-db.example"

/** RTDB REST client with Google authentication (id_token + refresh_token). */
open class Firebase(private val s: Settings) : FbStore {
    /**
     * Date header of the latest database response from call, in epoch ms. It stays 0 until a
     * response carries one, and is volatile so other threads read the newest value.
     */
    @Volatile internal var lastServerDateMs: Long = 0

    /** The address itself, or its path and query on Settings.cloudHost when that is set (a stand-in on this machine). */
    internal fun at(url: String): String = s.cloudHost.ifBlank { return url }.trimEnd('/') + URL(url).file

    /** signInWithIdp with the Google id_token. */
    @Throws(IOException::class, JSONException::class)
    fun exchangeGoogle(googleIdToken: String): Boolean {
        // The key is URL-encoded into the query, and the whole address goes through at so
        // cloudHost can redirect it.
        val url = URL(at("https://identitytoolkit.googleapis.com/v1/accounts:signInWithIdp?key=" + URLEncoder.encode(API_KEY, "UTF-8")))
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; doOutput = true; connectTimeout = 10000; readTimeout = 15000
            setRequestProperty("Content-Type", "application/json")
        }
        val body = JSONObject()
            .put("postBody", "id_token=" + URLEncoder.encode(googleIdToken, "UTF-8") + "&providerId=google.com")
            .put("requestUri", "https://pos-app.example")
            .put("returnSecureToken", true)
            .put("returnIdpCredential", false)
            .put("returnRefreshToken", true)
        conn.outputStream.use { it.write(body.toString().toByteArray()) }
        val code = conn.responseCode
        // Error bodies come from errorStream, and a null stream yields an empty string.
        val resp = (if (code in 200..299) conn.inputStream else conn.errorStream)
            ?.bufferedReader(Charsets.UTF_8)?.readText() ?: ""
        // On any non-2xx status, Settings is left untouched.
        if (code !in 200..299) return false
        val j = JSONObject(resp)
        s.gToken = j.getString("idToken")
        s.localId = j.optString("localId", "")
        // An existing refresh token is replaced only by a non-blank one, and receiving one clears
        // the revoked flag.
        j.optString("refreshToken").takeIf { it.isNotBlank() }?.let { s.gRefresh = it; s.gRevoked = false }
        val expIn = (j.optString("expiresIn", "3600").toLongOrNull() ?: 3600L)
        // Expiry is set 120 s early. With expiresIn 3600 it is now + 3,480,000 ms, so call renews
        // two minutes before the server would reject the token. A non-numeric value falls back to
        // 3600.
        s.gTokenExp = System.currentTimeMillis() + expIn * 1000L - 120_000L
        return true
    }

    /**
     * Returns the status and body instead of throwing on HTTP errors, so only I/O failures escape.
     * Being open, it can be overridden to replace the network.
     */
    @Throws(IOException::class)
    protected open fun postJson(url: String, body: String): Pair<Int, String> {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = 10000
            readTimeout = 15000
            setRequestProperty("Content-Type", "application/json")
        }
        conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        val code = conn.responseCode
        val resp = (if (code in 200..299) conn.inputStream else conn.errorStream)
            ?.bufferedReader(Charsets.UTF_8)
            ?.readText()
            .orEmpty()
        return code to resp
    }

    /** Renews the id_token with the refresh_token. */
    fun renew(): Boolean {
        val refresh = s.gRefresh
        // With no refresh token, no request is made.
        if (refresh.isBlank()) return false
        return try {
            val url = at("https://securetoken.googleapis.com/v1/token?key=" + URLEncoder.encode(API_KEY, "UTF-8"))
            val body = JSONObject()
                .put("grant_type", "refresh_token")
                .put("refresh_token", refresh)
                .toString()
            val (code, resp) = postJson(url, body)
            if (code !in 200..299) {
                // 400, 401 and 403 mark the refresh token revoked. Other failures such as 500
                // leave the flag as it was, so a later renew may still succeed.
                if (code == 400 || code == 401 || code == 403) s.gRevoked = true
                return false
            }
            val j = JSONObject(resp)
            // Both snake_case and camelCase field names are accepted.
            val idToken = j.optString("id_token").ifBlank { j.optString("idToken") }
            if (idToken.isBlank()) return false
            s.gToken = idToken
            val nextRefresh = j.optString("refresh_token").ifBlank { j.optString("refreshToken") }
            if (nextRefresh.isNotBlank()) s.gRefresh = nextRefresh
            val lid = j.optString("user_id").ifBlank { j.optString("localId") }
            if (lid.isNotBlank()) s.localId = lid
            val expIn = j.optString("expires_in").ifBlank { j.optString("expiresIn") }
                .toLongOrNull() ?: 3600L
            s.gTokenExp = System.currentTimeMillis() + expIn * 1000L - 120_000L
            s.gRevoked = false
            true
        } catch (_: Exception) {
            false
        }
    }

    /** Firebase UID: the saved localId or, when there is none, the user_id/sub claim of the id_token. */
    fun uid(): String {
        val saved = s.localId.trim()
        if (saved.isNotEmpty()) return saved
        return try {
            // The second dot-separated segment of the token is decoded as unpadded base64url JSON.
            // A token without a dot yields "".
            val payload = s.gToken.split(".").getOrNull(1) ?: return ""
            val decoded = String(Base64.decode(payload, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP), Charsets.UTF_8)
            val claims = JSONObject(decoded)
            claims.optString("user_id").ifBlank { claims.optString("sub") }.trim()
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * For example, 401 with "Permission denied" gives Denied, any other 401 gives AuthExpired, 403
     * gives Denied, and 500 gives RuntimeException("http 500").
     */
    internal fun failure(code: Int, body: String): Exception? = when {
        code in 200..299 -> null
        // A 401 with "Permission denied" is a denial, not an expired token.
        code == 401 && body.contains("Permission denied", ignoreCase = true) -> Denied()
        code == 401 -> AuthExpired() // expired token
        code == 403 -> Denied()
        else -> RuntimeException("http $code")
    }

    private fun call(method: String, path: String, body: String?, query: String = ""): String {
        // A missing or expired token is renewed first, and a failed renewal throws SessionExpired
        // before any request is sent.
        if (s.gToken.isEmpty() || System.currentTimeMillis() >= s.gTokenExp) {
            if (!renew()) throw SessionExpired()
        }
        // With query "shallow=true" this becomes "shallow=true&auth=<encoded token>".
        val q = (if (query.isNotBlank()) "$query&" else "") + "auth=" + URLEncoder.encode(s.gToken, "UTF-8")
        // Slashes at both ends of the path are trimmed, so "/a/b/" maps to "$DB/a/b.json?...".
        val url = URL(at("$DB/${path.trim('/')}.json?$q"))
        val conn = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 10000; readTimeout = 15000
            // HttpURLConnection rejects PATCH as a request method, so it is sent as POST with the
            // override header.
            if (method == "PATCH") {
                requestMethod = "POST"
                setRequestProperty("X-HTTP-Method-Override", "PATCH")
            } else {
                requestMethod = method
            }
        }
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(body.toByteArray()) }
        }
        val code = conn.responseCode
        // The server date is recorded even for error responses, before failure may throw.
        val dateHeader = conn.getHeaderFieldDate("Date", 0L)
        if (dateHeader > 0L) lastServerDateMs = dateHeader
        val resp = (if (code in 200..299) conn.inputStream else conn.errorStream)
            ?.bufferedReader(Charsets.UTF_8)?.readText() ?: ""
        failure(code, resp)?.let { throw it }
        return resp
    }

    override fun get(path: String): JSONObject? {
        val t = call("GET", path, null).trim()
        // The database answers a missing path with the literal null.
        return if (t == "null" || t.isEmpty()) null else JSONObject(t)
    }

    override fun put(path: String, o: JSONObject) {
        call("PUT", path, o.toString())
    }

    @Throws(JSONException::class)
    override fun keys(path: String): List<String> {
        // shallow=true returns only the child keys, not the full subtrees.
        val t = call("GET", path, null, "shallow=true").trim()
        if (t == "null" || t.isEmpty()) return emptyList()
        return JSONObject(t).keys().asSequence().toList()
    }

    override fun putRaw(path: String, raw: String) {
        call("PUT", path, raw)
    }

    override fun getRaw(path: String): String? {
        val t = call("GET", path, null).trim()
        if (t == "null" || t.isEmpty()) return null
        // The response is wrapped in an object so a bare JSON scalar can be parsed. Only a JSON
        // string is returned, while numbers, booleans or objects give null.
        return try { JSONObject("{\"v\":$t}").get("v") as? String } catch (_: Exception) { null }
    }

    /**
     * Unlike put, this updates only the children named in o.
     */
    open fun patch(path: String, o: JSONObject) {
        call("PATCH", path, o.toString())
    }

    override fun remove(path: String) {
        call("DELETE", path, null)
    }

    /**
     * Writes any JSON text as is, like putRaw, but can be overridden.
     */
    open fun putValue(path: String, json: String) {
        call("PUT", path, json)
    }

    /**
     * Thrown by call on a 401 that does not mention a permission denial.
     */
    class AuthExpired : Exception("token expired")

    /**
     * Thrown by call when the token cannot be renewed.
     */
    class SessionExpired : Exception("session expired")

    /**
     * Thrown by call on 403 or on a 401 that mentions "Permission denied".
     */
    class Denied : Exception("denied")
}
