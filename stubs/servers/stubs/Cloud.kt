// Stand-in for the app's cloud, on this machine (127.0.0.1): a small working replacement of
//  - the realtime database's REST interface as Firebase.kt and LicenceService.kt use it: a JSON tree read and written
//    through <path>.json with GET (shallow=true too), PUT, POST (a push, or a PATCH with X-HTTP-Method-Override),
//    DELETE; the auth=<id token> query; 401 "Permission denied" / other 401s / 403 as Firebase.failure tells them
//    apart; a Date header on every answer;
//  - the identity calls: POST /v1/accounts:signInWithIdp (any Google id token it is handed becomes a session for the
//    account named in it) and POST /v1/token (a refresh token gives a new session token);
//  - the admin relay: POST /send (accepted and logged).
// It keeps no approvals: nothing here seeds or writes an approved device or account, and a client may not write one.
// The app is pointed at it by Settings.cloudHost ("settings" SharedPreferences key "cloudHost"), e.g. http://127.0.0.1:8790
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

class Cloud {
    private var server: HttpServer? = null
    private val root = JSONObject()
    /** Session tokens and refresh tokens handed out, each to its account (a refresh token lasts; a session token expires). */
    private val sessions = HashMap<String, Account>()
    private val refreshes = HashMap<String, Account>()
    /** Path prefixes whose reads and writes the rules refuse, with the status (401 or 403) they answer. */
    private val refused = HashMap<String, Int>()
    /** Every request seen, "METHOD /path" (query left out), and every relay message, for tests to read. */
    val requests: MutableList<String> = CopyOnWriteArrayList()
    val relayed: MutableList<JSONObject> = CopyOnWriteArrayList()
    /** Lifetime of a session token, seconds. */
    var expiresIn = 3600L

    class Account(val localId: String, val email: String, val name: String, val expiresAtMs: Long)

    val port: Int get() = server?.address?.port ?: 0
    val url: String get() = "http://127.0.0.1:$port"

    fun start(port: Int = 8790): Cloud {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/") { ex -> try { handle(ex) } catch (e: Exception) { answer(ex, 500, JSONObject().put("error", e.toString()).toString()) } }
        s.start()
        server = s
        return this
    }

    fun stop() { server?.stop(0); server = null }

    // ---------- for tests ----------
    /** The value at a path of the tree (JSONObject, String, Number, Boolean), or null when absent. */
    @Synchronized fun read(path: String): Any? = at(segments(path))
    /** The whole tree as JSON text. */
    @Synchronized fun tree(): String = root.toString()
    /** Makes the rules refuse a path prefix: 401 answers {"error":"Permission denied"}, 403 answers forbidden. */
    @Synchronized fun refuse(pathPrefix: String, status: Int = 401) { refused[pathPrefix.trim('/')] = status }
    /** The administration's hand, for a test that plays it: sets (null removes) the value at a path. No request reaches it. */
    @Synchronized fun write(path: String, value: Any?) = set(segments(path), value)

    // ---------- HTTP ----------
    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.rawPath
        val q = query(ex.requestURI.rawQuery)
        val method = ex.requestMethod.uppercase()
        requests += "$method $path"
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        when {
            path == "/v1/accounts:signInWithIdp" && method == "POST" -> signIn(ex, q, body)
            path == "/v1/token" && method == "POST" -> renew(ex, q, body)
            path == "/send" && method == "POST" -> relay(ex, body)
            path.endsWith(".json") -> database(ex, method, path.removeSuffix(".json"), q, body)
            else -> answer(ex, 404, JSONObject().put("error", "not found").toString())
        }
    }

    private fun answer(ex: HttpExchange, code: Int, text: String) {
        val bytes = text.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.responseHeaders.set("Date", httpDate())
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) } else ex.close()
    }

    private fun httpDate(): String = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("GMT") }.format(Date())

    private fun query(raw: String?): Map<String, String> = (raw ?: "").split('&').filter { it.isNotEmpty() }.associate {
        val k = it.substringBefore('='); val v = it.substringAfter('=', "")
        URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
    }

    private fun identityError(ex: HttpExchange, code: Int, message: String) =
        answer(ex, code, JSONObject().put("error", JSONObject().put("code", code).put("message", message)).toString())

    // ---------- identity ----------
    private fun signIn(ex: HttpExchange, q: Map<String, String>, body: String) {
        if (q["key"].isNullOrBlank()) return identityError(ex, 400, "API key not valid. Please pass a valid API key.")
        val post = try { query(JSONObject(body).optString("postBody")) } catch (_: Exception) { emptyMap() }
        val claims = claimsOf(post["id_token"].orEmpty())
        val email = claims?.optString("email").orEmpty()
        if (email.isBlank()) return identityError(ex, 400, "INVALID_IDP_RESPONSE")
        val name = claims?.optString("name").orEmpty()
        val acct = Account(localIdOf(email), email.lowercase(Locale.ROOT), name, 0)
        val (token, refresh) = session(acct)
        println("[cloud] sign-in ${acct.email} -> ${acct.localId}")
        answer(ex, 200, JSONObject()
            .put("kind", "identitytoolkit#VerifyAssertionResponse")
            .put("federatedId", "https://accounts.google.com/" + claims?.optString("sub").orEmpty())
            .put("providerId", "google.com").put("localId", acct.localId).put("email", acct.email)
            .put("emailVerified", true).put("displayName", name)
            .put("idToken", token).put("refreshToken", refresh).put("expiresIn", expiresIn.toString()).toString())
    }

    private fun renew(ex: HttpExchange, q: Map<String, String>, body: String) {
        if (q["key"].isNullOrBlank()) return identityError(ex, 400, "API key not valid. Please pass a valid API key.")
        // The app sends JSON; the form-encoded body of the documented call is read too.
        val refresh = try { JSONObject(body).optString("refresh_token") } catch (_: Exception) { query(body)["refresh_token"].orEmpty() }
        val acct = synchronized(this) { refreshes[refresh] } ?: return identityError(ex, 400, "INVALID_REFRESH_TOKEN")
        // A new session token; the refresh token stays the same, as the secure-token service answers.
        val (token, _) = session(acct, refresh)
        answer(ex, 200, JSONObject().put("id_token", token).put("refresh_token", refresh).put("user_id", acct.localId)
            .put("expires_in", expiresIn.toString()).put("token_type", "Bearer").toString())
    }

    /** A new session token (JWT-shaped, unsigned, with user_id/sub/email claims) and refresh token for an account. */
    @Synchronized private fun session(a: Account, refresh: String = "refresh-" + UUID.randomUUID()): Pair<String, String> {
        val now = System.currentTimeMillis()
        val acct = Account(a.localId, a.email, a.name, now + expiresIn * 1000)
        val claims = JSONObject().put("iss", "stubs.Cloud").put("user_id", acct.localId).put("sub", acct.localId)
            .put("email", acct.email).put("iat", now / 1000).put("exp", acct.expiresAtMs / 1000)
            .put("jti", UUID.randomUUID().toString())
        val enc = Base64.getUrlEncoder().withoutPadding()
        val token = enc.encodeToString("""{"alg":"none","typ":"JWT"}""".toByteArray()) + "." +
            enc.encodeToString(claims.toString().toByteArray()) + ".stand-in"
        sessions[token] = acct
        refreshes[refresh] = acct
        return token to refresh
    }

    private fun claimsOf(jwt: String): JSONObject? = try {
        JSONObject(String(Base64.getUrlDecoder().decode(jwt.split('.')[1].trimEnd('=')), Charsets.UTF_8))
    } catch (_: Exception) { null }

    private fun localIdOf(email: String): String = MessageDigest.getInstance("SHA-256")
        .digest(email.lowercase(Locale.ROOT).toByteArray()).take(14).joinToString("") { "%02x".format(it) }

    // ---------- admin relay ----------
    private fun relay(ex: HttpExchange, body: String) {
        val msg = try { JSONObject(body) } catch (_: Exception) { JSONObject().put("raw", body) }
        msg.put("authorization", ex.requestHeaders.getFirst("authorization").orEmpty())
        relayed += msg
        println("[cloud] relay: $body")
        answer(ex, 200, JSONObject().put("ok", true).toString())
    }

    // ---------- realtime database ----------
    private fun database(ex: HttpExchange, method0: String, rawPath: String, q: Map<String, String>, body: String) {
        val seg = segments(rawPath)
        val path = seg.joinToString("/")
        val method = if (method0 == "POST" && ex.requestHeaders.getFirst("X-HTTP-Method-Override") != null)
            ex.requestHeaders.getFirst("X-HTTP-Method-Override").uppercase() else method0
        val auth = q["auth"]
        if (auth.isNullOrEmpty()) return answer(ex, 401, """{"error" : "Permission denied"}""")
        val acct = synchronized(this) { sessions[auth] }
            ?: return answer(ex, 401, """{"error" : "Could not parse auth token."}""")
        if (System.currentTimeMillis() >= acct.expiresAtMs) return answer(ex, 401, """{"error" : "Auth token is expired"}""")
        synchronized(this) { refused.entries.firstOrNull { path == it.key || path.startsWith(it.key + "/") || it.key.isEmpty() }?.value }?.let {
            return answer(ex, it, if (it == 403) """{"error" : "Forbidden"}""" else """{"error" : "Permission denied"}""")
        }
        val value: Any? = if (method in setOf("PUT", "PATCH", "POST")) {
            try { JSONTokener(body).nextValue() } catch (_: Exception) {
                return answer(ex, 400, """{"error" : "Invalid data; couldn't parse JSON object, array, or value."}""")
            }
        } else null
        if (value != null && !clientMayWrite(seg, value)) return answer(ex, 401, """{"error" : "Permission denied"}""")
        synchronized(this) {
            when (method) {
                "GET" -> {
                    val v = at(seg)
                    val out = if (q["shallow"] == "true" && v is JSONObject)
                        JSONObject().also { o -> v.keys().forEach { k -> o.put(k, if (v.get(k) is JSONObject) true else v.get(k)) } }
                    else v
                    answer(ex, 200, text(out))
                }
                "PUT" -> { set(seg, value); answer(ex, 200, text(at(seg))) }
                "PATCH" -> {
                    if (value !is JSONObject) return answer(ex, 400, """{"error" : "Invalid data; couldn't parse JSON object."}""")
                    value.keys().forEach { k -> set(seg + segments(k), value.get(k)) }
                    answer(ex, 200, value.toString())
                }
                "POST" -> {
                    val key = "-" + UUID.randomUUID().toString().replace("-", "").take(19)
                    set(seg + key, value)
                    answer(ex, 200, JSONObject().put("name", key).toString())
                }
                "DELETE" -> { set(seg, null); answer(ex, 200, "null") }
                else -> answer(ex, 405, """{"error" : "Method not allowed"}""")
            }
        }
    }

    /** A client never writes an approval: under controlPanel/ and registeredAccounts/ a write may hold no status but
     *  "pending" (or blank) and no accessEnabled=true. Only the administration approves, and it is not here. */
    private fun clientMayWrite(seg: List<String>, value: Any): Boolean {
        if (seg.firstOrNull() != "controlPanel" && seg.firstOrNull() != "registeredAccounts") return true
        fun ok(v: Any?): Boolean = when (v) {
            is JSONObject -> v.keys().asSequence().all { k ->
                val c = v.get(k)
                when (k) {
                    "status" -> c is String && (c.isBlank() || c.equals("pending", true))
                    "accessEnabled" -> c != true
                    else -> ok(c)
                }
            }
            is JSONArray -> (0 until v.length()).all { ok(v.get(it)) }
            else -> true
        }
        val last = seg.lastOrNull()
        if (last == "status") return value is String && (value.isBlank() || value.equals("pending", true))
        if (last == "accessEnabled") return value != true
        return ok(value)
    }

    private fun segments(p: String): List<String> =
        p.split('/').filter { it.isNotEmpty() }.map { URLDecoder.decode(it, "UTF-8") }

    private fun at(seg: List<String>): Any? {
        var cur: Any? = root
        for (s in seg) cur = (cur as? JSONObject)?.opt(s) ?: return null
        return cur
    }

    /** Sets (or, for null, removes) the value at a path; empty objects left behind are dropped, as the database does. */
    private fun set(seg: List<String>, v0: Any?) {
        val v = if (v0 == JSONObject.NULL) null else v0
        if (seg.isEmpty()) {
            root.keys().asSequence().toList().forEach { root.remove(it) }
            (v as? JSONObject)?.let { o -> o.keys().forEach { root.put(it, o.get(it)) } }
            return
        }
        var cur = root
        for (s in seg.dropLast(1)) {
            cur = cur.opt(s) as? JSONObject ?: JSONObject().also { cur.put(s, it) }
        }
        if (v == null || (v is JSONObject && v.length() == 0)) cur.remove(seg.last()) else cur.put(seg.last(), v)
        prune(root)
    }

    private fun prune(o: JSONObject) {
        o.keys().asSequence().toList().forEach { k ->
            val c = o.get(k)
            if (c is JSONObject) { prune(c); if (c.length() == 0) o.remove(k) }
        }
    }

    private fun text(v: Any?): String = when (v) {
        null -> "null"
        is JSONObject, is JSONArray -> v.toString()
        is String -> JSONObject.quote(v)
        is Number -> JSONObject.numberToString(v)
        else -> v.toString()
    }
}
