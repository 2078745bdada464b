package com.sydevia.cashier

import android.util.Log
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.InetAddress
import java.net.URL
import java.net.URLEncoder
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

/**
 * LAN sync, phone side. Talks plain HTTP to the counter computer on the shop LAN.
 * The server stores flat event files
 * ({branchId}/events/{ticks}_{deviceCode}_{seq}.json); the phone pulls the ones it
 * has not seen yet and posts its own pending events as new files.
 */
class LanSync(private val act: MainActivity) {
    // ─── durable client membership (stored in meta, survives restarts) ───
    private fun meta(k: String) = act.db.meta("lan.$k") ?: ""
    private fun setMeta(k: String, v: String) = act.db.setMeta("lan.$k", v)

    var host: String get() = meta("host"); set(v) = setMeta("host", v)
    /**
     * Falls back to DEFAULT_PORT when the stored value is missing or not a number.
     */
    var port: Int get() = meta("port").toIntOrNull() ?: DEFAULT_PORT; set(v) = setMeta("port", v.toString())
    var pairKey: String get() = meta("pairKey"); set(v) = setMeta("pairKey", v)
    var branchId: String get() = meta("branchId"); set(v) = setMeta("branchId", v)
    var deviceCode: String get() = meta("deviceCode"); set(v) = setMeta("deviceCode", v)
    var serverName: String get() = meta("serverName"); set(v) = setMeta("serverName", v)

    /** Joined = we hold a pair key + the counter laptop's address. */
    val joined get() = pairKey.isNotBlank() && host.isNotBlank()

    /**
     * Volatile so status written by a sync call is seen by other threads.
     */
    @Volatile var lastError = ""
    @Volatile var lastPulled = 0
    @Volatile var lastSkipped = 0
    @Volatile var lastOkMs = 0L

    private val base get() = "http://$host:$port"

    /** Thrown when the server rejects the pair key (HTTP 403). */
    class StaleKey : Exception("stale pair key")

    /**
     * The private-address check uses target, not the URL; join passes the new IP because host is
     * not stored yet.
     */
    private fun conn(url: String, method: String, authed: Boolean, target: String = host): HttpURLConnection {
        // Plain HTTP only to a private address.
        if (!isPrivate(target)) throw IllegalStateException(NOT_LOCAL)
        return (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // 4 s to connect, 20 s per read.
            connectTimeout = 4000
            readTimeout = 20000
            if (authed) {
                setRequestProperty("X-Pair-Key", pairKey)
                setRequestProperty("X-Device", deviceCode)
            }
        }
    }

    private fun body(c: HttpURLConnection): String {
        val code = c.responseCode
        // A missing error stream yields an empty body rather than an exception.
        val s = (if (code in 200..299) c.inputStream else c.errorStream)?.bufferedReader(Charsets.UTF_8)?.readText() ?: ""
        // 403 is checked before the general status check so callers can catch StaleKey separately.
        if (code == 403) throw StaleKey() // pair key rejected
        if (code !in 200..299) throw RuntimeException("lan http $code")
        return s
    }

    /** Quick liveness check. */
    fun health(): JSONObject? = try {
        val c = conn("$base/health", "GET", false); c.connect()
        val j = JSONObject(body(c))
        if (j.optBoolean("ok")) { lastOkMs = System.currentTimeMillis(); j } else null
    } catch (e: Exception) { lastError = e.message ?: "health"; null }

    // ─── host safety: the key travels in the clear, so plain HTTP is allowed
    //     ONLY to private/shop-LAN addresses ───
    companion object {
        const val DEFAULT_PORT = 8791

        /** Message shown when the address is not a private IP. */
        const val NOT_LOCAL = "العنوان لازم يكون IP الكمبيوتر زي 192.168.1.5، مش اسمه. تلاقيه في شاشة الربط على الكمبيوتر، أو امسح الرمز."

        /** RFC1918 IPv4 + loopback — the shop LAN and nothing else. */
        fun isPrivate(h: String): Boolean {
            val ip = h.trim().lowercase()
            if (ip == "localhost") return true
            val o = ip.split(".")
            if (o.size != 4) return false // names are rejected
            // A non-numeric octet returns false from isPrivate itself, not just from the map
            // lambda, so "192.168.one.5" is rejected.
            val n = o.map { it.toIntOrNull() ?: return false }
            if (n.any { it !in 0..255 }) return false
            return n[0] == 127 || n[0] == 10 ||
                (n[0] == 192 && n[1] == 168) ||
                (n[0] == 172 && n[1] in 16..31)
        }

        /**
         * Returns a literal private IP as-is, or resolves the name and returns its
         * first private IPv4 address; null when there is none or resolving fails.
         */
        fun resolveHost(h0: String): String? {
            val h = h0.trim()
            if (h.isEmpty()) return null
            // A literal private IP or "localhost" is returned without a DNS lookup.
            if (isPrivate(h)) return h
            return try {
                // IPv6 and public answers are skipped; the caller stores this IP, not the name.
                InetAddress.getAllByName(h).firstOrNull { a ->
                    a is Inet4Address && isPrivate(a.hostAddress ?: "")
                }?.hostAddress
            } catch (_: Exception) {
                null
            }
        }

        /** Only flat `<event-file>.json` paths the server serves — no traversal. */
        fun safePath(p: String) =
            p.isNotBlank() && p.endsWith(".json", ignoreCase = true) &&
                p.contains("/events/") && ".." !in p && !p.startsWith("/") && "\\" !in p

        // ─── QR pairing: `SX1|host:port|code|branchId|name` ───
        /** One SX1 QR, parsed client-side: `host:port` + the 6-digit code + the
         *  branch/name labels. */
        class Qr(val host: String, val port: Int, val code: String, val branch: String, val name: String)

        /** `"SX1|host:port|code|branchId|name"` → [Qr]; null unless it is a joinable
         *  envelope (right magic, a parseable host:port, and a normalizable 6-digit). */
        fun parseQr(raw: String): Qr? {
            val s = raw.trim()
            if (!s.startsWith("SX1|")) return null
            val f = s.split("|")
            /**
             * Branch and name are optional here; missing fields become empty strings.
             */
            if (f.size < 3) return null
            val ep = f[1].trim().split(":")
            if (ep.size != 2) return null
            val h = ep[0].trim()
            val p = ep[1].trim().toIntOrNull() ?: return null
            if (h.isEmpty() || p !in 1..65535) return null
            val code = normCode(f[2]) ?: return null
            return Qr(h, p, code, f.getOrNull(3)?.trim().orEmpty(), f.getOrNull(4)?.trim().orEmpty())
        }

        /** The code's digits if there are exactly six, else null. */
        fun normCode(s: String): String? {
            // "12 34-56" gives "123456"; seven digits give null.
            val digits = s.filter { it.isDigit() }
            return if (digits.length == 6) digits else null
        }

        // ─── server-link QR: `SX2|<baseUrl>|CODE8|branchIdOrEmpty|branchName` ───
        /**
         * A server-link QR, parsed client-side: the checked `base` URL + the
         * 8-digit code + the branch/name labels.
         */
        class Claim(val base: String, val code: String, val branch: String, val name: String) {
            /** The one path a claim is ever sent to — derived from the checked base. */
            val claimUrl: String get() = "$base/api/v1/device/claim"

            /** The JSON body: only the code's digits. */
            fun claimBody() = "{\"code\":\"${code.filter(Char::isDigit)}\"}"
        }

        /**
         * `"SX2|<baseUrl>|CODE8|branchIdOrEmpty|branchName"` → [Claim]; null unless it
         * has exactly 5 fields, the base passes [baseOf] and the code has 8 digits.
         */
        fun parseClaim(raw: String): Claim? {
            val s = raw.trim()
            if (!s.startsWith("SX2|")) return null
            val f = s.split("|")
            // Exactly five fields, so an empty branch id still needs its separator:
            // "SX2|base|code||name".
            if (f.size != 5) return null
            val base = baseOf(f[1]) ?: return null
            val code = eightDigits(f[2]) ?: return null
            val branch = f[3].trim()
            val name = f[4].trim()
            if (branch.contains("|") || name.contains("|")) return null
            return Claim(base, code, branch, name)
        }

        /**
         * Accepts https, or plain http only to a private/loopback host, with a valid
         * optional port. The result is normalized to `scheme://host[:port][/path]`,
         * dropping any query or fragment.
         */
        fun baseOf(u0: String): String? {
            val s = u0.trim()
            if (s.isEmpty()) return null
            val sep = s.indexOf("://")
            if (sep <= 0) return null
            val scheme = s.substring(0, sep).lowercase()
            if (scheme != "http" && scheme != "https") return null
            val rest = s.substring(sep + 3)
            val authority = rest.substringBefore('#').substringBefore('?').substringBefore('/').trim()
            if (authority.isEmpty()) return null
            val host = authority.substringBefore(':').trim()
            // A colon with no valid number after it, e.g. "host:", rejects the whole URL instead
            // of falling back to no port.
            val port = if (authority.contains(':')) (authority.substringAfter(':').toIntOrNull() ?: return null) else -1
            if (host.isEmpty() || (port != -1 && port !in 1..65535)) return null
            // https may go to any host; plain http must pass isPrivate because nothing hides the
            // traffic.
            if (scheme == "http" && !isPrivate(host)) return null
            val path = rest.substringBefore('#').substringBefore('?').substringAfter('/', "").trimEnd('/')
            return scheme + "://" + authority.lowercase() + (if (path.isNotEmpty()) "/$path" else "")
        }

        /** Exactly the 8 digits the QR carries, tolerating the `1234 5678` or
         *  `1234-5678` style a human reads. */
        fun eightDigits(s: String): String? {
            val t = s.trim()
            // Any character other than a digit, space or hyphen rejects the code, unlike normCode,
            // which drops all non-digits.
            if (t.any { !(it.isDigit() || it == ' ' || it == '-') }) return null
            val digits = t.filter { it.isDigit() }
            return if (digits.length == 8) digits else null
        }
    }

    /** Adopt the counter's branch id from an event while we have none. */
    private fun adopt(ev: Ev) {
        // An event without a branch id never changes ours, and once set, our branch id is never
        // overwritten here.
        if (ev.branchId.isBlank()) return
        if (branchId.isBlank()) { branchId = ev.branchId; act.engine.syncBranchId = ev.branchId }
    }

    /** Outcome of a pull: applied/skipped events and the current table counts. */
    class Result(
        val applied: Int, val skipped: Int,
        val products: Int, val customers: Int, val invoices: Int,
    ) {
        /** True when no products, customers or invoices are counted. */
        val empty get() = products == 0 && customers == 0 && invoices == 0
    }

    private fun countsOne(s: LanSync, table: String) = s.act.db.writableDatabase
        .rawQuery("SELECT COUNT(*) FROM $table", null).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }

    /** Row counts of Products, Customers and Sales. */
    fun counts(): Triple<Int, Int, Int> {
        return Triple(countsOne(this, "Products"), countsOne(this, "Customers"), countsOne(this, "Sales"))
    }

    fun join(host0: String, port0: Int, code: String, deviceName: String): JSONObject {
        // Resolve the entered host to a private IPv4 address and store that;
        // anything that doesn't resolve to a private address is refused.
        val ip = resolveHost(host0)
            ?: throw IllegalStateException(NOT_LOCAL)
        // The pairing code goes in the body; the reply carries the pair key.
        val c = conn("http://$ip:$port0/join", "POST", false, ip).apply {
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=UTF-8")
        }
        c.outputStream.use { it.write(JSONObject().put("code", code).put("device", deviceName).put("devicePrefix", "C").toString().toByteArray(Charsets.UTF_8)) }
        val j = JSONObject(body(c))
        if (!j.optBoolean("ok")) throw IllegalStateException(j.optString("error", "join"))
        // only now adopt host/port and store pairKey — a bad code leaves us unpaired
        host = ip; port = port0; pairKey = j.optString("pairKey")
        branchId = j.optString("branchId"); deviceCode = j.optString("deviceCode")
        serverName = j.optString("serverName", "")
        // Record the linked branch.
        if (branchId.isNotBlank()) {
            act.engine.syncBranchId = branchId
            // A failure here is only logged, so the link still succeeds.
            try { Branches.onLinked(act, act.db.branchId, branchId, act.db.meta("shop.name") ?: "", act.db.meta("shop.branchAddress") ?: "", "phone", Fmt.iso(Date())) } catch (e: Throwable) { Log.w("branches", "branch-info not written on link: ${e.message}") }
        }
        lastError = ""
        // Linked: the connection screen and the home strip read the sync state, so they say so at once.
        act.companionSync.state = CompanionSync.State.NEW
        return j
    }

    /** Pull every unseen remote event file and apply it. Returns count applied. */
    fun pull() = pullResult().applied

    /** [pull] with the applied/skipped counts and the current table counts. */
    fun pullResult(): Result {
        if (!joined) throw IllegalStateException("not joined")
        // The seen set is kept per branch id.
        val seenKey = "lan_seen_" + (if (branchId.isBlank()) "x" else branchId)
        // Stored as comma-separated paths, oldest first; blank entries are ignored. Insertion order
        // is kept so the trim below drops the oldest.
        val seen = LinkedHashSet<String>(); act.db.meta(seenKey)?.split(',')?.forEach { if (it.isNotBlank()) seen.add(it) }
        // Fetch the manifest and apply every unseen event file in its order.
        val c = conn("$base/manifest", "GET", true); c.connect()
        val arr = JSONArray(body(c))
        val newPaths = ArrayList<String>()
        var applied = 0; var skipped = 0
        var failed = false
        for (i in 0 until arr.length()) {
            val p = arr.getJSONObject(i).optString("p")
            // Unsafe or already-seen paths are skipped without being recorded.
            if (!safePath(p) || p in seen) continue
            val fc = conn("$base/file?p=" + URLEncoder.encode(p, "UTF-8"), "GET", true); fc.connect()
            // HTTP errors here, including StaleKey, propagate to the caller instead of being
            // caught below.
            val text = body(fc)
            val known = try {
                val ev = Ev.fromJson(JSONObject(text)).also { adopt(it) }
                // Never apply another branch's event; still record it as seen so it
                // is not fetched again.
                if (branchId.isNotBlank() && ev.branchId.isNotBlank() && ev.branchId != branchId) { seen.add(p); continue }
                // Checked before apply: an unknown type still goes to apply but is counted as
                // skipped, and applied counts only when apply returns true.
                val k = act.engine.isKnown(ev.type)
                if (act.engine.apply(ev)) applied++
                k
            } catch (e: Exception) { lastError = "لم يتم تطبيق حدث من الكمبيوتر: ${e.message ?: ""}"; failed = true; break }
            if (!known) skipped++
            seen.add(p); newPaths.add(p)
        }
        // At most the newest 4000 paths are stored, and only when at least one new file was processed.
        if (newPaths.isNotEmpty()) act.db.setMeta(seenKey, seen.toList().takeLast(4000).joinToString(","))
        // A failure message from this pass is kept rather than cleared.
        lastPulled = applied; lastSkipped = skipped; lastOkMs = System.currentTimeMillis(); if (!failed) lastError = ""
        val (pr, cu, sa) = counts()
        return Result(applied, skipped, pr, cu, sa)
    }

    /** POST each pending local event as a new file under the server's events
     *  folder and mark it pushed. Returns count. */
    fun push(): Int {
        if (!joined) return 0
        // GET /manifest once, derive the {branchId}/events/ prefix from any entry.
        val c0 = conn("$base/manifest", "GET", true); c0.connect()
        val arr = JSONArray(body(c0))
        var eventsDir = ""
        for (i in 0 until arr.length()) {
            val p = arr.getJSONObject(i).optString("p"); val k = p.indexOf("/events/")
            // "b1/events/123_A_1.json" gives k = 2 and prefix "b1/events/". k > 0 requires a
            // folder before "/events/".
            if (k > 0) { eventsDir = p.substring(0, k + 8); break }
        }
        // With no entries to copy the prefix from, nothing is pushed.
        if (eventsDir.isEmpty()) { lastError = "لا يوجد مجلد أحداث على الكمبيوتر بعد"; return 0 }

        var n = 0
        for (ev in act.engine.pending()) {
            // An unparseable creation time falls back to the current time.
            val ms = Fmt.parse(ev.createdAtUtc)?.time ?: System.currentTimeMillis()
            // The device code keeps paths from different devices apart.
            val name = "${ticksOf(ms)}_${act.deviceCode}_${ev.seq}.json"
            val path = eventsDir + name
            val c = conn("$base/file?p=" + URLEncoder.encode(path, "UTF-8"), "POST", true)
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            val bytes = ev.toJson().toString().toByteArray(Charsets.UTF_8)
            // Sends a Content-Length and avoids buffering the whole body.
            c.setFixedLengthStreamingMode(bytes.size)
            c.outputStream.use { it.write(bytes) }
            body(c) // throws on failure, so nothing is marked pushed
            // Events before a failed POST stay marked pushed; the loop stops at the failure.
            act.engine.markPushed(ev.eventId); n++
        }
        return n
    }

    fun forget() {
        // The lan_seen_ lists are not cleared.
        host = ""; port = DEFAULT_PORT; pairKey = ""; branchId = ""; deviceCode = ""; serverName = ""; lastError = ""
        // Unlinked: the connection screen and the home strip say so at once, as the join's state does.
        act.companionSync.state = CompanionSync.State.NOT_JOINED
    }
}
