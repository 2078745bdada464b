/*
 * Stand-in for the shop PC program's LAN server — the side LanSync (cashier/LanSync.kt) talks to.
 * Plain HTTP on 127.0.0.1 (default port 8791; port 0 = any free port for tests), on the JDK's
 * com.sun.net.httpserver. Keeps the pair code, the pair keys it gave out and the shared event
 * files ({branchId}/events/{ticks}_{device}_{seq}.json) in memory.
 *   GET  /health                    {ok:true, serverName, branchId}
 *   POST /join {code,device,devicePrefix}  {ok:true, pairKey, branchId, deviceCode, serverName}
 *                                          or {ok:false, error} for a wrong code
 *   GET  /manifest                  [{p:"<path>"}...]            (X-Pair-Key + X-Device, else 403)
 *   GET  /file?p=<path>             one event file                (same headers)
 *   POST /file?p=<path>             stores a device's event file  (same headers)
 */
package stubs

import com.sydevia.salepush.Json
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

class LanPc(val branchId: String = "B1", val serverName: String = "كمبيوتر المحل") {
    private var server: HttpServer? = null
    private val lock = Any()
    private var code = ""                                   // the code the PC's pairing screen shows
    private val keys = LinkedHashMap<String, String>()      // pairKey -> deviceCode
    private val names = LinkedHashMap<String, String>()     // deviceCode -> device name
    private val files = LinkedHashMap<String, String>()     // path -> event JSON
    private val received = ArrayList<Pair<String, String>>() // (path, body) POSTed by devices
    private var seq = 0L

    /** The bound port (after start). */
    val port: Int get() = server?.address?.port ?: 0

    fun start(port: Int = 8791): LanPc {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        s.createContext("/") { ex -> try { handle(ex) } catch (e: Exception) { send(ex, 500, "{\"ok\":false,\"error\":${q(e.toString())}}") } }
        s.start(); server = s
        return this
    }

    fun stop() { server?.stop(0); server = null }

    // ─── what tests (and the PC's own screens) use ───

    /** Opens pairing: a new 6-digit code, valid until the next one or [closePairing]. */
    fun newPairCode(): String = synchronized(lock) { code = (100000 + (Math.random() * 900000).toInt()).toString(); code }

    fun closePairing() = synchronized(lock) { code = "" }

    /** Drops a pair key, as the PC does when a device is removed; its next call gets 403. */
    fun revoke(deviceCode: String) = synchronized(lock) { keys.values.removeAll { it == deviceCode } }

    /** deviceCode -> device name of every joined device. */
    fun devices(): Map<String, String> = synchronized(lock) { LinkedHashMap(names) }

    /** Every shared event file, path -> JSON, in manifest order. */
    fun files(): Map<String, String> = synchronized(lock) { LinkedHashMap(files) }

    /** The (path, body) of every file devices POSTed, in arrival order. */
    fun received(): List<Pair<String, String>> = synchronized(lock) { ArrayList(received) }

    /** Puts an event file as another device would; returns its path. */
    fun dropEvent(type: String, payloadJson: String, device: String = "PC"): String = synchronized(lock) {
        val now = Date(); val n = ++seq
        val stamp = iso(now)
        val json = "{\"eventId\":${q(UUID.randomUUID().toString())},\"branchId\":${q(branchId)},\"deviceId\":${q(device)}," +
            "\"seq\":$n,\"createdAtUtc\":${q(stamp)},\"type\":${q(type)},\"payload\":$payloadJson,\"schemaVersion\":1}"
        val path = "$branchId/events/${ticksOf(now.time)}_${device}_$n.json"
        files[path] = json
        path
    }

    /** A product.upsert event (the shape Engine.applyBody reads) dropped by another device. */
    fun dropProduct(code: String, name: String, salePrice: Double, wholesalePrice: Double = 0.0, device: String = "PC"): String =
        dropEvent("product.upsert", "{\"code\":${q(code)},\"name\":${q(name)},\"salePrice\":$salePrice," +
            "\"wholesalePrice\":$wholesalePrice,\"productType\":\"\",\"updatedUtc\":${q(iso(Date()))}}", device)

    // ─── HTTP ───

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val m = ex.requestMethod
        when {
            path == "/health" && m == "GET" ->
                send(ex, 200, "{\"ok\":true,\"serverName\":${q(serverName)},\"branchId\":${q(branchId)}}")
            path == "/join" && m == "POST" -> join(ex)
            path == "/manifest" && m == "GET" -> {
                if (!authed(ex)) return send(ex, 403, "{\"ok\":false,\"error\":\"stale key\"}")
                val list = synchronized(lock) { files.keys.sorted() }
                send(ex, 200, list.joinToString(",", "[", "]") { "{\"p\":${q(it)}}" })
            }
            path == "/file" && (m == "GET" || m == "POST") -> {
                if (!authed(ex)) return send(ex, 403, "{\"ok\":false,\"error\":\"stale key\"}")
                val p = query(ex, "p")
                if (!safePath(p)) return send(ex, 400, "{\"ok\":false,\"error\":\"bad path\"}")
                if (m == "GET") {
                    val body = synchronized(lock) { files[p] } ?: return send(ex, 404, "{\"ok\":false,\"error\":\"not found\"}")
                    send(ex, 200, body)
                } else {
                    val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
                    synchronized(lock) { files[p] = body; received.add(p to body) }
                    send(ex, 200, "{\"ok\":true}")
                }
            }
            else -> send(ex, 404, "{\"ok\":false,\"error\":\"not found\"}")
        }
    }

    private fun join(ex: HttpExchange) {
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val given = field(body, "code")
        val reply = synchronized(lock) {
            if (code.isEmpty() || given != code) return@synchronized "{\"ok\":false,\"error\":\"الكود غلط أو انتهى. شوف الكود على شاشة الربط في الكمبيوتر.\"}"
            val dc = field(body, "devicePrefix").ifBlank { "C" } + (names.size + 1)
            val key = UUID.randomUUID().toString().replace("-", "")
            keys[key] = dc; names[dc] = field(body, "device")
            "{\"ok\":true,\"pairKey\":${q(key)},\"branchId\":${q(branchId)},\"deviceCode\":${q(dc)},\"serverName\":${q(serverName)}}"
        }
        send(ex, 200, reply)
    }

    private fun authed(ex: HttpExchange): Boolean {
        val key = ex.requestHeaders.getFirst("X-Pair-Key") ?: return false
        val dev = ex.requestHeaders.getFirst("X-Device") ?: return false
        return synchronized(lock) { keys[key] == dev }
    }

    private fun query(ex: HttpExchange, name: String): String =
        (ex.requestURI.rawQuery ?: "").split('&').firstOrNull { it.startsWith("$name=") }
            ?.let { URLDecoder.decode(it.substringAfter('='), "UTF-8") } ?: ""

    private fun send(ex: HttpExchange, status: Int, body: String) {
        val b = body.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, if (b.isEmpty()) -1 else b.size.toLong())
        if (b.isNotEmpty()) ex.responseBody.use { it.write(b) } else ex.close()
    }

    companion object {
        /** Same rule as LanSync.safePath: flat event-file paths only. */
        fun safePath(p: String) = p.isNotBlank() && p.endsWith(".json", ignoreCase = true) &&
            p.contains("/events/") && ".." !in p && !p.startsWith("/") && "\\" !in p

        /** .NET DateTime.Ticks of epoch-ms. */
        fun ticksOf(ms: Long): Long = (ms + 62_135_596_800_000L) * 10_000L

        fun iso(d: Date): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(d) +
            "." + String.format(Locale.US, "%07d", (d.time % 1000).toInt() * 10_000) + "Z"

        fun q(s: String): String = Json.quote(s)

        /** The string (or bare number) value of a top-level [name] in a flat JSON object. */
        fun field(json: String, name: String): String = Json.obj(json)?.get(name)?.toString().orEmpty()
    }
}
