package com.sydevia.cashier

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONArray
import org.json.JSONObject

/**
 * Pairing against the branch server.
 *
 * The manager types the server's address and the pairing code shown on its
 * screen. The phone asks for one thing back: a device key. Then it pulls the
 * catalogue into the local database.
 */
class ServerClaim(private val act: MainActivity) {

    class Outcome(val ok: Boolean, val sentence: String, val products: Int = 0)

    fun claim(address: String, code: String): Outcome {
        // Manager types the LAN address they can read off their own computer.
        // The scheme is optional — plain http is assumed.
        val base = normaliseAddress(address)
            ?: return Outcome(false, if (address.isBlank()) NO_ADDRESS else UNREACHABLE)

        /**
         * Keeps digits only, so "123 456" becomes "123456". Fewer than six digits is rejected
         * without any network call.
         */
        val digits = code.filter { it.isDigit() }
        if (digits.length < 6) return Outcome(false, WRONG_CODE)

        val conn = try {
            open("$base/api/v1/device/claim", "POST").apply {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                // The code holds only digits here, so putting it straight into the JSON string
                // cannot break the quoting.
                outputStream.use { it.write("""{"code":"$digits"}""".toByteArray()) }
            }
        } catch (e: IOException) { return Outcome(false, UNREACHABLE) }

        val (status, body) = try { read(conn) } catch (e: IOException) { return Outcome(false, UNREACHABLE) }

        /**
         * A body that is not a JSON object becomes an empty object, so every optString below
         * yields "".
         */
        val json = runCatching { JSONObject(body) }.getOrDefault(JSONObject())
        val error = json.optString("error").lowercase()

        when {
            status in 200..299 -> {
                // The first non-blank value among the three key names is used as the device key.
                val dkey = sequenceOf("apiKey", "key", "deviceKey")
                    .map { json.optString(it).trim() }.firstOrNull { it.isNotBlank() }
                    ?: return Outcome(false, NO_KEY)
                // Saved before the catalogue is fetched, so the pairing stands even if the product
                // pull fails.
                act.db.setMeta("srv.baseUrl", base)
                act.db.setMeta("srv.deviceKey", dkey)
                json.optString("device").trim().takeIf { it.isNotBlank() }
                    ?.let { act.db.setMeta("srv.device", it) }

                val n = fetchCatalogue(base, dkey)
                return when {
                    // Paired, but the products could not be read. The key is
                    // kept.
                    n < 0  -> Outcome(true, UNREADABLE, 0)
                    // Pairing still succeeded, so ok stays true even with an empty catalogue.
                    n == 0 -> Outcome(true, NO_PRODUCTS, 0)
                    else   -> Outcome(true,
                        "تم الربط بالموقع · الأصناف: $n" +
                        (if (noCost > 0) " · $noCost من غير تكلفة (الأرباح عليهم مش دقيقة)" else ""), n)
                }
            }
            // Checked before the generic 4xx branch, so a full branch is not reported as a wrong
            // code. The error value is lowercased first, so its case does not matter.
            error == "device_limit_reached" -> {
                // This branch has no free device slot. The server's own Arabic
                // message wins when it sends one.
                val msg = json.optString("messageAr").trim()
                return Outcome(false, msg.ifBlank { BRANCH_FULL })
            }
            status in 400..499 -> return Outcome(false, WRONG_CODE)
            else -> return Outcome(false, UNREACHABLE)
        }
    }

    /**
     * Pulls every product into the LOCAL database, page by page. [Engine.saveProduct]
     * updates the name, the cost and the sale price. Stock is only received
     * for a product this till did not know before.
     *
     * Returns the count of products saved, 0 if the catalogue was empty, or -1
     * if it could not be read at all.
     *
     * Products that arrive without a cost are counted in [noCost].
     */
    fun fetchCatalogue(base: String, key: String, pageSize: Int = 500): Int {
        var saved = 0
        // Reset on every pull, so the count describes only the latest catalogue.
        noCost = 0
        var offset = 0
        // A hard ceiling: 50 pages.
        while (offset < pageSize * 50) {
            val (status, body) = try {
                read(open("$base/api/v1/pos/products?skip=$offset&take=$pageSize", "GET", key))
            } catch (e: IOException) { return if (saved > 0) saved else -1 }
            if (status !in 200..299) return if (saved > 0) saved else -1

            // rowsOf() returning null means the body could not be read as a
            // list at all, which is not the same as an empty catalogue.
            val rows = rowsOf(body) ?: return if (saved > 0) saved else -1
            if (rows.length() == 0) break

            for (i in 0 until rows.length()) {
                val row = rows.optJSONObject(i) ?: continue
                val code = codeOf(row) ?: continue
                val price = saleOf(row) ?: continue
                // A product with no name is shown under its code.
                val name = nameOf(row).ifBlank { code }

                // Does this till already know what it carries?
                val wasUnknown = act.engine.stock(code) == null

                // No cost from the server: fall back to the local wholesale
                // price, else 0, and count the product as un-costed.
                val cost = costOf(row)
                        ?: (act.engine.products(code).firstOrNull()?.wholesale ?: 0.0)
                // A product counts as un-costed even when the local wholesale price filled in its
                // cost.
                if (costOf(row) == null) noCost += 1
                act.engine.saveProduct(code, name, cost, price)
                // The server's own product id, which a pushed sale line names (SalePushHost reads srv.pid.<code>).
                sequenceOf("id", "productId").map { productOf(row).optLong(it, 0L) }.firstOrNull { it > 0 }
                    ?.let { act.db.setMeta("srv.pid.$code", it.toString()) }

                // Only for a product this till has never counted, and only a
                // positive quantity.
                if (wasUnknown) {
                    val q = stockOf(row)
                    if (q != null && q > 0) act.engine.receiveStock(code, q)
                }
                saved += 1
            }
            // A full page triggers another request; if the total is an exact multiple of pageSize,
            // the next page comes back empty and the empty-rows check ends the loop.
            if (rows.length() < pageSize) break  // last page
            offset += pageSize
        }
        return saved
    }

    // Products whose cost did not arrive in the last catalogue pull.
    @Volatile var noCost = 0

    private fun open(url: String, method: String, key: String = ""): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // Five seconds to connect, twenty to read a response.
            connectTimeout = 5_000
            readTimeout = 20_000
            if (key.isNotBlank()) setRequestProperty("X-Device-Key", key)
        }

    private fun read(c: HttpURLConnection): Pair<Int, String> {
        val status = c.responseCode
        // Non-2xx responses are read from the error stream; a missing stream gives an empty body.
        // The stream is closed and the connection let go once the body is read.
        val stream = if (status in 200..299) c.inputStream else c.errorStream
        return try { status to (stream?.bufferedReader()?.use { it.readText() } ?: "") } finally { c.disconnect() }
    }

    /**
     * Tolerates {"products":[...]}, {"items":[...]}, {"data":[...]}, {"rows":[...]},
     * {"data":{"products"|"items"|"rows":[...]}}, or a bare array.
     */
    private fun rowsOf(body: String): JSONArray? = runCatching {
        val t = body.trim()
        if (t.startsWith("[")) JSONArray(t) else {
            val o = JSONObject(t)
            sequenceOf("products", "items", "data", "rows")
                .firstNotNullOfOrNull { o.optJSONArray(it) }
                ?: o.optJSONObject("data")?.let { d ->
                    sequenceOf("products", "items", "rows").firstNotNullOfOrNull { d.optJSONArray(it) }
                }
        }
    }.getOrNull()

    /** Clears the server address, the device key and the device name. */
    fun unpair() {
        // Cleared by writing empty strings, not by removing the entries.
        act.db.setMeta("srv.baseUrl", "")
        act.db.setMeta("srv.deviceKey", "")
        act.db.setMeta("srv.device", "")
    }

    companion object {
        /** Accepts "192.168.1.5:8081" or "http://192.168.1.5:8081/". */
        fun normaliseAddress(raw: String): String? {
            val a = raw.trim()
            if (a.isEmpty()) return null
            val withScheme = if (a.startsWith("http://", true) || a.startsWith("https://", true)) a else "http://$a"
            // Trailing slashes are stripped so that "$base/api/..." never has a double slash.
            val base = withScheme.trimEnd('/')
            // Must look like a host, not a sentence.
            val host = base.substringAfter("://").substringBefore('/').substringBefore(':')
            if (host.isBlank()) return null
            // A numeric host needs exactly four parts: "192.168.1" and "10" are rejected.
            if (host.matches(Regex("^\\d+(\\.\\d+)*$"))) {
                // A numeric host must be a full dotted IPv4 address.
                if (host.split(".").size != 4) return null
            } else if (!host.contains('.') && host != "localhost") {
                return null
            }
            return base
        }

        /** A product row may be the product itself or wrap it as {"product":{...}}. */
        fun productOf(row: JSONObject): JSONObject = row.optJSONObject("product") ?: row

        fun codeOf(row: JSONObject): String? =
            sequenceOf("sku", "code", "productCode", "barcode")
                .map { productOf(row).optString(it).trim() }.firstOrNull { it.isNotBlank() }

        fun nameOf(row: JSONObject): String =
            sequenceOf("name", "productName", "title")
                .map { productOf(row).optString(it).trim() }.firstOrNull { it.isNotBlank() } ?: ""

        /** The sale price: the row's own fields first, then the wrapped product's. */
        fun saleOf(row: JSONObject): Double? =
            sequenceOf("price", "regularPrice")
                .mapNotNull { k ->
                    if (!row.has(k) || row.isNull(k)) null else row.optDouble(k, Double.NaN).takeIf { !it.isNaN() }
                }
                .firstOrNull()
                ?: sequenceOf("price", "salePrice")
                    .mapNotNull { k ->
                        val p = productOf(row)
                        // When the row is not wrapped, productOf returns the row itself, so
                        // "price" is read from the same object again.
                        if (!p.has(k) || p.isNull(k)) null else p.optDouble(k, Double.NaN).takeIf { !it.isNaN() }
                    }
                    .firstOrNull()

        /**
         * The product cost. NOT the sale price — read the wrong one and every
         * margin on every tile is wrong by the width of the margin.
         *
         * For each key, the outer row is read when it has that key, else the
         * wrapped product.
         */
        fun costOf(row: JSONObject): Double? =
            sequenceOf("cost", "costPrice", "wholesalePrice", "purchasePrice")
                .mapNotNull { k ->
                    val src = if (row.has(k)) row else productOf(row)
                    if (!src.has(k) || src.isNull(k)) null else src.optDouble(k, Double.NaN).takeIf { !it.isNaN() }
                }
                .firstOrNull()

        fun stockOf(row: JSONObject): Int? =
            sequenceOf("quantity", "stock", "stockQuantity", "qty")
                .mapNotNull { k ->
                    if (!row.has(k) || row.isNull(k)) null else row.optInt(k, Int.MIN_VALUE).takeIf { it != Int.MIN_VALUE }
                }
                .firstOrNull()

        const val NO_ADDRESS = "اكتب عنوان الموقع اللي على شاشة الكمبيوتر، زي http://192.168.1.5:8081"
        const val UNREACHABLE = "مش لاقي الموقع على العنوان ده. راجع العنوان، والتليفون والكمبيوتر على نفس شبكة المحل."
        const val WRONG_CODE = "الكود غلط أو انتهت صلاحيته. هات كود جديد من شاشة الربط على الكمبيوتر."
        const val NO_KEY = "الموقع رد من غير مفتاح. جرّب كود جديد من الكمبيوتر."
        const val BRANCH_FULL = "الفرع مكتمل: خمس أجهزة. كلّم المدير يشيل جهاز قديم من على الكمبيوتر الأول."
        const val NO_PRODUCTS = "تم الربط، لكن الموقع لسه مالوش أصناف."
        const val UNREADABLE = "تم الربط، لكن مش قادر أقرا الأصناف اللي رجعها الموقع. البيانات اللي على التليفون زي ما هي."
        const val UNPAIRED = "اتفك الربط بالموقع. التليفون مش هيبعت ولا يستقبل حاجة منه."
    }
}
