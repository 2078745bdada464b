package com.sydevia.cashier

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.Base64
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

class Engine(ctx: Context, private val actor: () -> String) {
    internal val db = Db(ctx)
    private val deviceId: String = db.deviceId()
    private val deviceCode: String = db.deviceCode()

    @Volatile
    private var syncBranchId: String? = null

    private fun saleCustomerId(db: SQLiteDatabase, p: JSONObject): String {
        val syncId = p.optString("customerSyncId").trim()
        if (syncId.isNotEmpty()) {
            // The incoming sync id may match either a customer's SyncId or its local CustomerId.
            // When neither matches, the raw customerId from the payload is stored as given.
            db.rawQuery("SELECT CustomerId FROM Customers WHERE SyncId=? OR CustomerId=? LIMIT 1", arrayOf(syncId, syncId)).use {
                if (it.moveToFirst()) return it.getString(0)
            }
        }
        return p.optString("customerId").trim()
    }

    // Skips an event whose sale is already stored under the same SyncId.
    private fun insertSale(db: SQLiteDatabase, e: Ev) {
        val p = e.payload
        // A replayed event whose SyncId already exists in Sales returns here, so neither the sale
        // nor its items are inserted a second time.
        if (db.rawQuery("SELECT 1 FROM Sales WHERE SyncId=?", arrayOf(e.eventId)).use { it.moveToFirst() }) return
        val localSaleId = nextLocalSaleId(db); db.insert("Sales", null, ContentValues().apply {
            put("SaleId", localSaleId); put("SyncId", e.eventId)
            put("ExternalInvoiceNumber", p.optString("invoiceNumber")); put("CustomerName", p.optString("customerName"))
            put("CustomerPhone", p.optString("customerPhone")); put("CustomerAddress", p.optString("customerAddress"))
            put("CustomerId", saleCustomerId(db, p)); put("AccountValue", Money.round(p.optDouble("account", 0.0)))
            put("PaidValue", Money.round(p.optDouble("paid", 0.0))); put("PaymentMethod", p.optString("paymentMethod", "كاش"))
            put("RemainingValue", Money.round(p.optDouble("remaining", 0.0))); put("ChangeValue", Money.round(p.optDouble("change", 0.0)))
            put("CreditGivenValue", Money.round(p.optDouble("credit", 0.0))); put("CreditUsedValue", Money.round(p.optDouble("creditUsed", 0.0)))
            put("DebtPaymentAmount", Money.round(p.optDouble("debtPayment", 0.0)))
            put("Timestamp", p.optString("timestamp", e.createdAtUtc)); put("OperationType", p.optString("operationType", "Sale"))
            put("Discount", p.optDouble("discount", 0.0)); put("InvoiceNote", p.optString("note"))
            put("CashierName", p.optString("cashier"))
        })
        // The items array is required. getJSONArray throws when it is missing, as do
        // getString("code") and getDouble("qty") for each item.
        val items = p.getJSONArray("items")
        for (i in 0 until items.length()) { val it = items.getJSONObject(i)
            db.insert("SaleItems", null, ContentValues().apply {
                put("SaleId", localSaleId); put("Code", it.getString("code"))
                put("Name", it.optString("name")); put("Quantity", it.getDouble("qty"))
                put("UnitPrice", it.optDouble("unitPrice", 0.0))
                // Both key spellings are accepted, and "wholesalePrice" takes precedence when
                // present.
                put("WholesalePrice", it.optDouble(if (it.has("wholesalePrice")) "wholesalePrice" else "wholesale", 0.0))
                put("Discount", it.optDouble("discount", 0.0)); put("Unit", it.optString("unit"))
                // A missing, zero or negative factor is stored as 1.0.
                put("UnitFactor", it.optDouble("unitFactor", 1.0).let { f -> if (f > 0) f else 1.0 })
            }) }
    }

    private fun nextLocalSaleId(db: SQLiteDatabase): String {
        // SaleId is stored as text, so it is cast to get a numeric maximum. An empty table yields
        // 0 and the first id is "1". Ids "7" and "12" give "13", where a text MAX would have given
        // "8".
        val next = db.rawQuery("SELECT COALESCE(MAX(CAST(SaleId AS INTEGER)),0) FROM Sales", null).use { c -> c.moveToFirst(); c.getLong(0) + 1 }
        return next.toString()
    }

    // Event sequence counter kept in the meta table.
    private fun nextSeq(): Long { d(); val c = (db.meta("seq")?.toLongOrNull() ?: 0L) + 1; db.setMeta("seq", c.toString()); return c }

    internal fun emit(type: String, payload: JSONObject): Ev {
        // A set syncBranchId overrides the stored branch for every event emitted afterwards.
        val ev = Ev(UUID.randomUUID().toString(), syncBranchId ?: db.branchId, deviceId, nextSeq(), now(), type, payload)
        // The event is applied locally before it is queued. If apply throws, the queue row is
        // never written.
        apply(ev)
        // Pushed=0 marks the event as not yet sent.
        d().execSQL("INSERT INTO DriveSyncQueue(EventId,Json,Pushed,CreatedAt) VALUES(?,?,0,?)",
            arrayOf(ev.eventId, ev.toJson().toString(), now()))
        return ev
    }

    /**
     * endTransaction runs in finally. Without setTransactionSuccessful, a throwing block rolls
     * back every write made inside it.
     */
    private fun <T> tx(block: () -> T): T { val d = d(); d.beginTransaction(); return try { val r = block(); d.setTransactionSuccessful(); r } finally { d.endTransaction() } }

    // Runs block as one all-or-nothing transaction: the writes made inside it commit or
    // roll back together.
    fun <T> inTransaction(block: () -> T): T = tx(block)

    // Refused-return entry: a device-local ActivityLog row written directly rather than
    // through emit(), so it is not synced. Any error is ignored.
    private fun logRefusal(d: SQLiteDatabase, code: String, name: String, qty: Double, saleId: String) {
        try {
            val now = now()
            val date = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
            val time = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())
            d.execSQL("INSERT OR IGNORE INTO ActivityLog (EventKey,TsUtc,LocalDate,LocalTime,Actor,DeviceCode,Action,ProductCode,ProductName,Qty,Amount,InvoiceNumber,Details) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)",
                arrayOf<Any?>(UUID.randomUUID().toString().replace("-", ""), now, date, time, actor(), deviceCode,
                    "return.refused", code, name, qty, 0.0, saleId, "مرتجع مرفوض: البند مش على الفاتورة"))
        } catch (_: Throwable) {}
    }

    // سجل النشاط — بيتبعت كحدث activity.log عن طريق emit.
    //
    // مقصود إنها ما بترميش exception للي ناداها: فشل كتابة سجل النشاط ماينفعش يوقف
    // العملية الأصلية، مهما كان السبب.
    fun log(action: String, productCode: String = "", productName: String = "", qty: Number = 0,
            amount: Double = 0.0, invoiceNumber: String = "", details: String = "", actorName: String = "", device: String = "") {
        try {
            // One Date instance feeds both fields, so the local date and time always describe the
            // same instant.
            val nowDate = Date()
            val date = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(nowDate)
            val time = SimpleDateFormat("HH:mm:ss", Locale.US).format(nowDate)
            emit("activity.log", JSONObject()
                .put("eventKey", UUID.randomUUID().toString().replace("-", ""))
                .put("tsUtc", now()).put("localDate", date).put("localTime", time)
                .put("actor", actorName.ifBlank { actor() }).put("deviceCode", device.ifBlank { deviceCode })
                .put("action", action).put("productCode", productCode).put("productName", productName)
                .put("qty", qty).put("amount", amount).put("invoiceNumber", invoiceNumber)
                .put("details", details.take(500)))
        } catch (_: Throwable) { /* مقصود: سجل النشاط مش أهم من العملية الأصلية نفسها */ }
    }

    fun logPriceChanged(code: String, name: String, qty: Number, oldPrice: Double, newPrice: Double) =
        log("price.changed", productCode = code, productName = name, qty = qty,
            amount = newPrice, details = "unit price $oldPrice -> $newPrice")

    fun logQtyChanged(code: String, name: String, oldQty: Number, newQty: Number, amount: Double) =
        log("qty.changed", productCode = code, productName = name, qty = newQty,
            amount = amount, details = "qty $oldQty -> $newQty")

    fun logCartItemRemoved(code: String, name: String, qty: Number, amount: Double) =
        log("cart.item_removed", productCode = code, productName = name, qty = qty, amount = amount)

    fun logCartCleared(lines: Int, amount: Double) =
        log("cart.cleared", qty = lines, amount = amount)

    // الكود الجاي بيكمّل من أعلى رقم موجود فعلاً في أكواد P؛ الـ GLOB بيستبعد أي كود
    // مش بيبدأ بـ P وبعدها رقم.
    fun nextProductCode(): String {
        val max = d().rawQuery(
            "SELECT MAX(CAST(substr(Code,2) AS INTEGER)) FROM Products WHERE Code GLOB 'P[0-9]*'", null
        ).use { c -> c.moveToFirst(); c.getLong(0) }
        // With no P codes, MAX is NULL and getLong reads it as 0, giving "P0001". A max of 41
        // gives "P0042". Padding is a minimum, so 9999 is followed by "P10000".
        return "P" + (max + 1).toString().padStart(4, '0')
    }

    /**
     * wholesale = سعر الشراء, sale = سعر البيع.
     * expirationAlertDays/alertQty/maxDiscount/image يتكتبوا في الـ payload بس لو مش null.
     */
    fun saveProduct(code: String, name: String, wholesale: Double, sale: Double, type: String = "",
                    alertQty: Int? = null, maxDiscount: Double? = null, image: ByteArray? = null,
                    supplier: String = "", expirationDate: String = "", expirationAlertDays: Int? = null) = tx {
        val old = d().rawQuery("SELECT Name,WholesalePrice,SalePrice FROM Products WHERE Code=?", arrayOf(code)).use {
            if (it.moveToFirst()) Triple(it.getString(0), it.getDouble(1), it.getDouble(2)) else null
        }
        // This log event and the upsert below share the surrounding transaction. A log failure is
        // swallowed inside log and does not stop the upsert.
        log(if (old == null) "product.created" else "product.edited", productCode = code, productName = name, amount = sale,
            details = if (old == null) "" else "الاسم: ${old.first} ← $name، الشراء: ${old.second} ← $wholesale، البيع: ${old.third} ← $sale")
        emit("product.upsert", JSONObject().put("code", code).put("name", name).put("wholesalePrice", wholesale)
            .put("salePrice", sale).put("productType", type)
            .put("supplier", supplier.trim())
            .put("expirationDate", expirationDate.trim())
            .also { payload ->
                if (expirationAlertDays != null) payload.put("expirationAlertDays", expirationAlertDays)
                if (alertQty != null) payload.put("alertQuantity", alertQty)
                if (maxDiscount != null) payload.put("maxDiscount", maxDiscount)
                if (image != null) payload.put("imageB64", Base64.encodeToString(image, Base64.NO_WRAP))
            }
            .put("updatedUtc", now()))
    }

    fun deleteProduct(code: String) = tx {
        // An unknown code yields an empty name, and the delete event is still logged and emitted.
        val name = d().rawQuery("SELECT Name FROM Products WHERE Code=?", arrayOf(code)).use { if (it.moveToFirst()) it.getString(0) else "" }
        log("product.deleted", productCode = code, productName = name)
        emit("product.delete", JSONObject().put("code", code).put("deletedUtc", now()))
    }

}
