/*
 * Stand-in for the branch's POS web server ("الموقع") — the side cashier/ServerClaim.kt pairs with
 * and salepush/SalePusher.kt pushes sales to. Plain HTTP on 127.0.0.1 (default port 8792; port 0 =
 * any free port for tests), on the JDK's com.sun.net.httpserver. Keeps its catalogue, the pairing
 * code it shows, the device keys it gave out and every sale it receives, in memory.
 *   POST /api/v1/device/claim {code}      200 {deviceKey, device}; 400 {error:"invalid_code"};
 *                                         409 {error:"device_limit_reached", messageAr}
 *   GET  /api/v1/pos/products?skip&take   200 {products:[{id, sku, name, price, cost, quantity, active}]}
 *   POST /api/v1/pos/sales {clientSaleId, items[{productId, quantity, unitPrice, lineDiscount?}],
 *                           paymentMethod, cashPaid, note}
 *        201 {saleId, total}; 200 {duplicate:true, saleId} for the same sale again; else 4xx {error, ...}
 *        with the codes salepush/Classifier.kt reads: invalid_request, unknown_product, product_inactive,
 *        price_mismatch, discount_too_large, insufficient_stock, insufficient_payment, client_sale_id_reused.
 *   Products and sales need X-Device-Key (a key this server gave out), else 401 {error:"unauthorized"}.
 * Test switch: [failWith] = 503 (or 401, 500, ...) makes every /api/v1 call answer that status with
 * an empty body, as a server that is down or refuses; 0 serves normally.
 * Not served (no job in the app reaches them yet): product backups, owner sign-in, store delete.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sydevia.salepush.Json
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID

class BranchPos(val maxDevices: Int = 5) {
    class Product(val id: Long, val sku: String, val name: String, var price: BigDecimal, val cost: BigDecimal?,
                  var stock: BigDecimal, var active: Boolean = true)
    class Line(val productId: Long, val quantity: BigDecimal, val unitPrice: BigDecimal, val lineDiscount: BigDecimal)
    class Sale(val saleId: String, val deviceKey: String, val clientSaleId: String, val items: List<Line>,
               val paymentMethod: String, val cashPaid: BigDecimal?, val note: String, val total: BigDecimal, val body: String)
    /** One POST to /api/v1/pos/sales: the status answered and the body received. */
    class Attempt(val status: Int, val body: String)

    private var server: HttpServer? = null
    private val lock = Any()
    private var code = ""                                     // the code the pairing screen shows
    private val keys = LinkedHashMap<String, String>()        // deviceKey -> device name
    private val products = LinkedHashMap<Long, Product>()
    private val sales = LinkedHashMap<String, Sale>()         // clientSaleId -> accepted sale
    private val attempts = ArrayList<Attempt>()
    private var nextProductId = 101L
    private var nextSaleId = 5001L

    /** Test switch: non-zero → every /api/v1 call answers this status with an empty body. */
    @Volatile var failWith = 0
    /** The shop's per-line discount cap, percent of the line. */
    @Volatile var maxDiscountPercent = BigDecimal("50")

    /** The bound port (after start). */
    val port: Int get() = server?.address?.port ?: 0

    fun start(port: Int = 8792): BranchPos {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        s.createContext("/") { ex -> try { handle(ex) } catch (e: Exception) { send(ex, 500, "{\"error\":\"server_error\",\"message\":${q(e.toString())}}") } }
        s.start(); server = s
        return this
    }

    fun stop() { server?.stop(0); server = null }

    // ─── what tests (and the server's own screens) use ───

    /** Opens pairing: a new 6-digit code, good for one claim. */
    fun newPairCode(): String = synchronized(lock) { code = (100000 + (Math.random() * 900000).toInt()).toString(); code }

    fun addProduct(sku: String, name: String, price: String, cost: String? = null, stock: String = "100"): Product =
        synchronized(lock) { Product(nextProductId++, sku, name, BigDecimal(price), cost?.let(::BigDecimal), BigDecimal(stock)).also { products[it.id] = it } }

    fun products(): List<Product> = synchronized(lock) { ArrayList(products.values) }

    /** deviceKey -> device name of every paired device. */
    fun devices(): Map<String, String> = synchronized(lock) { LinkedHashMap(keys) }

    /** Drops a device key, as the server does when a device is removed; its next call gets 401. */
    fun revoke(deviceKey: String) = synchronized(lock) { keys.remove(deviceKey) }

    /** Accepted sales, in arrival order. */
    fun sales(): List<Sale> = synchronized(lock) { ArrayList(sales.values) }

    /** Every sale POST, answered or refused, in arrival order. */
    fun attempts(): List<Attempt> = synchronized(lock) { ArrayList(attempts) }

    // ─── HTTP ───

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.trimEnd('/')
        val m = ex.requestMethod
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        if (path.startsWith("/api/v1/") && failWith != 0) {
            if (path == "/api/v1/pos/sales") synchronized(lock) { attempts.add(Attempt(failWith, body)) }
            return send(ex, failWith, "")
        }
        when {
            path == "/api/v1/device/claim" && m == "POST" -> claim(ex, body)
            path == "/api/v1/pos/products" && m == "GET" -> {
                if (!authed(ex)) return send(ex, 401, "{\"error\":\"unauthorized\"}")
                val skip = query(ex, "skip").toIntOrNull()?.coerceAtLeast(0) ?: 0
                val take = query(ex, "take").toIntOrNull()?.coerceIn(1, 500) ?: 500
                val page = products().drop(skip).take(take)
                send(ex, 200, page.joinToString(",", "{\"products\":[", "]}") { p ->
                    "{\"id\":${p.id},\"sku\":${q(p.sku)},\"name\":${q(p.name)},\"price\":${n(p.price)}," +
                        "\"cost\":${p.cost?.let(::n) ?: "null"},\"quantity\":${n(p.stock)},\"active\":${p.active}}"
                })
            }
            path == "/api/v1/pos/sales" && m == "POST" -> {
                val (status, reply) = if (!authed(ex)) 401 to "{\"error\":\"unauthorized\"}"
                    else synchronized(lock) { sale(ex.requestHeaders.getFirst("X-Device-Key"), body) }
                synchronized(lock) { attempts.add(Attempt(status, body)) }
                send(ex, status, reply)
            }
            else -> send(ex, 404, "{\"error\":\"not_found\"}")
        }
    }

    private fun claim(ex: HttpExchange, body: String) {
        val given = Json.obj(body)?.get("code") as? String ?: ""
        val (status, reply) = synchronized(lock) {
            when {
                code.isEmpty() || given != code -> 400 to "{\"error\":\"invalid_code\"}"
                keys.size >= maxDevices -> 409 to "{\"error\":\"device_limit_reached\",\"messageAr\":${q("الفرع مكتمل: $maxDevices أجهزة. شيل جهاز قديم من شاشة الأجهزة.")}}"
                else -> {
                    code = ""                                  // one claim per code
                    val key = UUID.randomUUID().toString().replace("-", "")
                    val name = "POS-${keys.size + 1}"
                    keys[key] = name
                    200 to "{\"deviceKey\":${q(key)},\"device\":${q(name)}}"
                }
            }
        }
        send(ex, status, reply)
    }

    /** Validates one sale as the branch server does and keeps it; (status, reply). Runs under [lock]. */
    private fun sale(deviceKey: String, body: String): Pair<Int, String> {
        fun invalid(field: String, msg: String) = 400 to "{\"error\":\"invalid_request\",\"field\":${q(field)},\"message\":${q(msg)}}"
        val o = Json.obj(body) ?: return invalid("body", "not a JSON object")
        val id = (o["clientSaleId"] as? String)?.trim().orEmpty()
        if (id.isEmpty()) return invalid("clientSaleId", "required")
        sales[id]?.let { old ->
            return if (Json.obj(old.body) == o) 200 to "{\"duplicate\":true,\"saleId\":${q(old.saleId)}}"
            else 409 to "{\"error\":\"client_sale_id_reused\",\"saleId\":${q(old.saleId)}}"
        }
        val items = o["items"] as? List<*>
        if (items.isNullOrEmpty()) return invalid("items", "at least one line")
        val lines = ArrayList<Line>()
        for ((i, raw) in items.withIndex()) {
            val ln = raw as? Map<*, *> ?: return invalid("items[$i]", "not an object")
            val pid = (ln["productId"] as? BigDecimal)?.toLong() ?: return invalid("items[$i].productId", "required")
            val qty = ln["quantity"] as? BigDecimal ?: return invalid("items[$i].quantity", "required")
            val price = ln["unitPrice"] as? BigDecimal ?: return invalid("items[$i].unitPrice", "required")
            val disc = ln["lineDiscount"] as? BigDecimal ?: BigDecimal.ZERO
            if (qty.signum() <= 0) return invalid("items[$i].quantity", "must be positive")
            if (disc.signum() < 0) return invalid("items[$i].lineDiscount", "must not be negative")
            val p = products[pid] ?: return 422 to "{\"error\":\"unknown_product\",\"productId\":\"$pid\"}"
            if (!p.active) return 422 to "{\"error\":\"product_inactive\",\"productId\":\"$pid\",\"productName\":${q(p.name)}}"
            if (price.compareTo(p.price) != 0)
                return 422 to "{\"error\":\"price_mismatch\",\"productId\":\"$pid\",\"productName\":${q(p.name)},\"cataloguePrice\":${n(p.price)}}"
            val cap = qty.multiply(price).multiply(maxDiscountPercent).divide(BigDecimal(100), 2, RoundingMode.HALF_UP)
            if (disc > cap) return 422 to "{\"error\":\"discount_too_large\",\"maxDiscount\":${n(cap)},\"maxDiscountPercent\":${n(maxDiscountPercent)}," +
                "\"lineDiscount\":${n(disc)},\"configured\":true}"
            lines.add(Line(pid, qty, price, disc))
        }
        for ((pid, need) in lines.groupBy { it.productId }.mapValues { (_, g) -> g.fold(BigDecimal.ZERO) { a, l -> a + l.quantity } }) {
            val p = products.getValue(pid)
            if (need > p.stock) return 409 to "{\"error\":\"insufficient_stock\",\"productId\":\"$pid\",\"productName\":${q(p.name)}," +
                "\"requested\":${n(need)},\"available\":${n(p.stock)}}"
        }
        val total = lines.fold(BigDecimal.ZERO) { a, l -> a + l.quantity * l.unitPrice - l.lineDiscount }.setScale(2, RoundingMode.HALF_UP)
        val method = (o["paymentMethod"] as? String)?.trim().orEmpty()
        if (method.isEmpty()) return invalid("paymentMethod", "required")
        val cash = o["cashPaid"] as? BigDecimal
        if (method == "cash" && (cash == null || cash < total))
            return 422 to "{\"error\":\"insufficient_payment\",\"total\":${n(total)},\"cashPaid\":${cash?.let(::n) ?: "null"}}"
        for (l in lines) products.getValue(l.productId).let { it.stock = it.stock - l.quantity }
        val s = Sale((nextSaleId++).toString(), deviceKey, id, lines, method, cash, (o["note"] as? String).orEmpty(), total, body)
        sales[id] = s
        return 201 to "{\"saleId\":${q(s.saleId)},\"total\":${n(total)}}"
    }

    private fun authed(ex: HttpExchange): Boolean {
        val key = ex.requestHeaders.getFirst("X-Device-Key") ?: return false
        return synchronized(lock) { keys.containsKey(key) }
    }

    private fun query(ex: HttpExchange, name: String): String =
        (ex.requestURI.rawQuery ?: "").split('&').firstOrNull { it.startsWith("$name=") }?.substringAfter('=') ?: ""

    private fun send(ex: HttpExchange, status: Int, body: String) {
        val b = body.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, if (b.isEmpty()) -1 else b.size.toLong())
        if (b.isNotEmpty()) ex.responseBody.use { it.write(b) } else ex.close()
    }

    companion object {
        fun q(s: String): String = Json.quote(s)
        fun n(v: BigDecimal): String = Json.num(v)
    }

}
