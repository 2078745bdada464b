/*
 * Keeps a local SQLite store in step with a stream of replicated events, and provides the cashier
 * operations and read queries built on that store. Local writes go through emit: it stamps a new
 * event with a sequence number kept in Meta, applies it at once through apply and applyBody, and
 * queues its JSON in DriveSyncQueue until markPushed. Events from other devices go through
 * applyAll, which sorts them and feeds each to apply. apply records the event id in
 * DriveSyncApplied in the same transaction as the row changes, so a replayed id changes nothing
 * and a failing event rolls back unmarked. Operation methods wrap their reads, log entries and
 * emits in tx so they commit or roll back together.
 */
package com.sydevia.cashier

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.Base64
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * الكيان الوحيد الذي يحوّل «أحداث دفترية» إلى صفوف في قاعدة البيانات المحلية.
 *
 * كل حدث يُطبَّق مرة واحدة: يُسجَّل معرّفه في DriveSyncApplied، والمكرّر أو
 * ذو النوع غير المعروف يُتجاهَل بهدوء.
 */
class Engine(
    /** صاحب البيانات — للكتابة وقراءة الإعدادات. */
    internal val db: Db,
    /** بصمة هذا الجهاز. */
    val deviceId: String,
    /** رمز هذا الجهاز. */
    val deviceCode: String,
    /** مصدر معدّل ضريبة مثبّت؛ إن غاب يُقرأ المعدّل من إعداد الدكان. */
    private val pinnedTaxRate: (() -> Double)? = null,
    /** من يُعزى إليه ما يُطبَّق. */
    private val actor: () -> String = { "" },
    /** هل يُسمح لهذا الجهاز بإتمام البيع. */
    private val mayCompleteSale: () -> Boolean = { true }
) {

    // apply runs applyBody only for types in this set. For any other type it commits an empty
    // transaction and writes no DriveSyncApplied marker, so a later call with the same event id
    // reaches this check again. A new event type needs both an entry here and a branch in
    // applyBody.
    companion object {
        /** أنواع الأحداث التي يعرف المحرّك تطبيقها. */
        val KNOWN: Set<String> = setOf(
            "activity.log", "product.upsert", "product.delete", "category.upsert", "stock.delta",
            "sale.create", "sale.return", "customer.upsert", "customer.delta", "customer.delete",
            "customer.setBalance", "supplier.upsert", "supplier.delta", "supplier.delete", "expense.add",
            "row.expenses", "row.supplierPayments", "row.delete", "removal.create", "removal.delete",
            "customer.discount", "customer.discount.delete", "category.delete", "sale.return.void",
            "row.treasury", "deferred.upsert", "deferred.delete", "shop.profile", "shop.social",
            "user.upsert", "user.delete", "advisor.expected", "salary.upsert", "salary.delete"
        )
        /**
         * The column order here is the order in which readProducts reads by index, from Code at 0
         * to ExpirationAlertDays at 10. Supplier and ExpirationDate are coalesced to '' so those
         * two reads never see null. Adding or moving a column means changing readProducts as well.
         */
        private const val PRODUCT_COLS =
            "Code,Name,WholesalePrice,SalePrice,Quantity,AlertQuantity,ProductType,COALESCE(Supplier,''),MaxDiscount,COALESCE(ExpirationDate,''),ExpirationAlertDays"
        /**
         * returnItem reads these four columns by position. They give the sale's SyncId and its
         * account, paid and remaining values before a return is priced.
         */
        private const val SALE_SYNC_SQL =
            "SELECT SyncId,AccountValue,PaidValue,RemainingValue FROM Sales WHERE SaleId=?"
        /**
         * Finds the smallest sale line with this code and unit price that still holds at least the
         * returned quantity, and returns its unit factor, or 1 when none is stored. Price and
         * quantity arrive as strings and are cast in SQL. Example: lines of 2 and 5 pieces at the
         * same price, returning 3, selects the 5-piece line.
         */
        private const val UNIT_FACTOR_EXACT_SQL =
            "SELECT COALESCE(UnitFactor,1) FROM SaleItems " +
                "WHERE SaleId=? AND COALESCE(Code,'')=? " +
                "AND UnitPrice=CAST(? AS REAL) AND Quantity>=CAST(? AS INTEGER) " +
                "ORDER BY Quantity ASC LIMIT 1"
    }

    // apply calls this only after a user.upsert or user.delete has committed and counted as
    // applied. It is null until a caller sets it, and any exception it throws is swallowed.
    var onUserEvent: ((Ev) -> Unit)? = null
    /** فرع الجهاز للمزامنة. */
    @Volatile var syncBranchId: String? = null

    // The order must match invFrom's positional reads, from SaleId at 0 to CreditUsedValue at 14.
    // invoices and invoiceByNumber both select with this list.
    private val invCols =
        "SaleId,ExternalInvoiceNumber,CustomerName,CustomerPhone,AccountValue,PaidValue,PaymentMethod,RemainingValue,Timestamp,CashierName,Discount,InvoiceNote,ChangeValue,CreditGivenValue,CreditUsedValue"

    // Supplies UpdatedAt, AppliedAt and event creation times. The last-write-wins checks in
    // applyBody compare timestamps as plain strings, so every value compared must come from this
    // same format for the ordering to hold.
    internal fun now(): String = Fmt.iso(Date())

    /** معدّل الضريبة: المثبّت إن وُجد، وإلا إعداد shop.taxRate، وإلا 0. */
    fun taxRate(): Double {
        // A pinned source wins even when it returns 0. Otherwise shop.taxRate is parsed, and a
        // missing or unparsable value gives 0. The shop.profile handler writes that key from a
        // profile's taxRate field.
        val pinned = pinnedTaxRate
        if (pinned != null) return pinned()
        return db.meta("shop.taxRate")?.toDoubleOrNull() ?: 0.0
    }

    fun isKnown(type: String): Boolean = type in KNOWN

    // Queries and writes in this class take the handle from this call each time instead of keeping
    // their own reference.
    internal fun d(): SQLiteDatabase = db.writableDatabase
    // An alias used by the expense, stock and return methods. It resolves through d() on every
    // read.
    private val writableDatabase: SQLiteDatabase get() = d()

    /**
     * يُطبَّق حدث واحد. يُرجع true إذا نُفِّذ، وfalse إذا كان مكرّراً أو نوعاً غير
     * معروف — الحالتان تُقبَلان بهدوء.
     */
    fun apply(e: Ev): Boolean {
        // applied stays false for a duplicate or an unknown type. Both of those still commit the
        // transaction, so only a thrown exception rolls back.
        var applied = false
        val db = d()
        db.beginTransaction()
        try {
            // The duplicate check, the body and the DriveSyncApplied insert share one transaction.
            // If applyBody throws (RetryLater, a missing JSON field), the marker rolls back
            // together with any partial writes, and the same event can be applied again later.
            val dup = db.rawQuery("SELECT 1 FROM DriveSyncApplied WHERE EventId=?", arrayOf(e.eventId))
                .use { it.moveToFirst() }
            if (!dup && isKnown(e.type)) {
                applyBody(db, e)
                // AppliedAt records the local time of applying, not the event's creation time.
                db.execSQL("INSERT INTO DriveSyncApplied(EventId,AppliedAt) VALUES(?,?)", arrayOf(e.eventId, now()))
                applied = true
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        // خارج المعاملة: يُبلَّغ المستمع بتغييرات المستخدمين، وخطؤه لا يُفشل التطبيق.
        if (applied && (e.type == "user.upsert" || e.type == "user.delete")) {
            try { onUserEvent?.invoke(e) } catch (_: Exception) {}
        }
        return applied
    }

    /** يُطبَّق دفعة بعد ترتيبها. يُرجع عدد الأحداث المُنفَّذة فعلاً (دون المكرّرة). */
    fun applyAll(list: List<Ev>): Int {
        var n = 0
        // Sorts by seq, then device id, then creation time, so each device's events replay in the
        // order nextSeq numbered them. Example: seq 3 from device B runs before seq 4 from device
        // A, whatever their order in the list.
        for (ev in list.sortedWith(compareBy({ it.seq }, { it.deviceId }, { it.createdAtUtc }))) {
            // An event that throws is neither counted nor marked applied, and that includes
            // RetryLater for a customer, supplier or product not yet present. Passing it again in
            // a later batch retries it.
            try { if (apply(ev)) n++ } catch (_: Exception) {
                // حدث تالف لا يُسقط ما بعده.
            }
        }
        return n
    }

    // ---------- the big event applier ----------
    private fun applyBody(w: SQLiteDatabase, e: Ev) {
        // Most fields are read with opt* defaults, so a missing field becomes '', 0 or false. Only
        // the get* reads (getString, getDouble, getJSONArray, getInt) throw on a missing field,
        // and they abort the whole event.
        val p = e.payload
        when (e.type) {
            "sale.create" -> insertSale(w, e)

            "row.update", "row.expenses" -> {
                // The row may be nested under "row" or be the payload itself. A row.expenses event
                // without a table name is treated as Expenses, and rows for any other table are
                // ignored here.
                val row = p.optJSONObject("row") ?: p
                val table = p.optString("table").ifBlank { if (e.type == "row.expenses") "Expenses" else "" }
                if (table == "Expenses") {
                    val cv = ContentValues()
                    // SyncId falls back to the event id. Amount prefers "Value", then "value",
                    // then 0. Reason prefers ExpenseName, then Notes.
                    cv.put("SyncId", row.optString("syncId").ifBlank { e.eventId }); cv.put("Amount", row.optDouble("Value", row.optDouble("value", 0.0))); cv.put("Reason", row.optString("ExpenseName").ifBlank { row.optString("Notes") })
                    // Joins Date and Time with 'T' and trims any trailing 'T', so a row with a
                    // blank time keeps just the date. When both are blank the string is empty, and
                    // the row's CreatedAt (space turned into 'T') or the event time is used
                    // instead.
                    cv.put("Ts", (row.optString("Date") + "T" + row.optString("Time")).trimEnd(*charArrayOf('T')).ifBlank { row.optString("CreatedAt", e.createdAtUtc).replace(' ', 'T') })
                    // On a unique-key conflict the incoming row replaces the stored one rather
                    // than failing the event.
                    w.insertWithOnConflict("Expenses", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
                }
            }
            "row.delete" -> {
                // Only Expenses rows are deleted, matched by SyncId. Any other table name makes
                // this event a no-op.
                if (p.optString("table") == "Expenses") w.execSQL("DELETE FROM Expenses WHERE SyncId=?", arrayOf<Any>(p.optString("syncId")))
            }

            "row.treasury" -> {
                // Accepts a nested "row" object or the payload itself, as row.expenses does.
                val row = p.optJSONObject("row") ?: p
                val extRaw = row.optString("ExternalKey")
                val cv = ContentValues()
                cv.put("SyncId", row.optString("syncId").ifBlank { e.eventId })
                cv.put("TransactionDate", row.optString("TransactionDate"))
                cv.put("TransactionTime", row.optString("TransactionTime"))
                cv.put("AccountType", row.optString("AccountType"))
                cv.put("EntryType", row.optString("EntryType"))
                cv.put("ReferenceId", row.optString("ReferenceId"))
                cv.put("SaleSyncId", row.optString("saleSyncId"))
                cv.put("PartyName", row.optString("PartyName"))
                cv.put("ExpenseName", row.optString("ExpenseName"))
                cv.put("ExpenseType", row.optString("ExpenseType"))
                cv.put("Notes", row.optString("Notes"))
                cv.put("Amount", row.optDouble("Amount", 0.0))
                cv.put("SignedAmount", row.optDouble("SignedAmount", 0.0))
                // A non-blank ExternalKey is prefixed with the first four characters of the
                // sending device's id, so equal keys from different devices stay distinct.
                // Example: device id "abcd1234" and key "S7" give "abcd:S7". A blank key stays
                // blank.
                cv.put("ExternalKey", if (extRaw.isBlank()) "" else "${e.deviceId.take(4)}:$extRaw")
                cv.put("CashierName", row.optString("CashierName"))
                // The boolean is stored as 1 or 0, and a missing flag counts as 0.
                cv.put("IsAutomatic", if (row.optBoolean("IsAutomatic")) 1 else 0)
                cv.put("CreatedAt", row.optString("CreatedAt"))
                // A row that collides on a unique key replaces the stored copy.
                w.insertWithOnConflict("TreasuryTransactions", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
            }

            "customer.upsert" -> {
                // The payload's own updatedUtc drives last-write-wins. The event creation time is
                // used only when that field is absent.
                val updatedUtc = p.optString("updatedUtc", e.createdAtUtc)
                val eventSyncId = p.optString("syncId").trim()
                // custRow may already have copied the event's SyncId onto a row it matched by id
                // or by phone.
                val matchedCustomerId = custRow(w, p)
                // Without a match, the payload's customerId is used, or else a new 10-character id
                // cut from a random UUID with its dashes removed.
                val id = matchedCustomerId ?: p.optString("customerId").trim().ifBlank { UUID.randomUUID().toString().replace("-","").take(10) }
                // Name, phone, address and UpdatedAt are read only for a matched row, with nulls
                // turned into ''. cur stays null for a new customer.
                val cur = if (matchedCustomerId == null) null else w.rawQuery("SELECT Name,Phone,Address,UpdatedAt FROM Customers WHERE CustomerId=?", arrayOf(id)).use { c -> if (c.moveToFirst()) Array(4) { c.getString(it) ?: "" } else null }
                // Fills the SyncId of a matched row that has none, even when the update below is
                // skipped as older.
                if (matchedCustomerId != null && eventSyncId.isNotEmpty()) w.execSQL("UPDATE Customers SET SyncId=? WHERE CustomerId=? AND COALESCE(SyncId,'')=''", arrayOf<Any?>(eventSyncId, id))
                // Timestamps are compared as strings. An equal timestamp still overwrites, and a
                // missing row always takes the payload.
                if (cur == null || updatedUtc >= cur[3]) {
                    // Each field the payload omits keeps its current value, or '' for a new row.
                    val name = p.optString("name", cur?.get(0) ?: ""); val phone = p.optString("phone", cur?.get(1) ?: ""); val addr = p.optString("address", cur?.get(2) ?: "")
                    // INSERT OR REPLACE rewrites the whole row, so the subquery carries the old
                    // Balance across (0 for a new customer). Balances are left to the delta and
                    // setBalance handlers. A blank SyncId is stored as NULL.
                    w.execSQL("INSERT OR REPLACE INTO Customers(CustomerId,Name,Phone,Address,Balance,SyncId,UpdatedAt) VALUES(?,?,?,?,COALESCE((SELECT Balance FROM Customers WHERE CustomerId=?),0),?,?)",
                        arrayOf<Any?>(id, name, phone, addr, id, eventSyncId.ifEmpty { null }, updatedUtc))
                }
            }
            "customer.delta" -> {
                // RELATIVE ledger mutation: add delta to CURRENT balance — order-independent.

                val target = custRow(w, p)
                // Throwing rolls the event back unmarked, so applyAll can retry it in a later
                // batch once the customer row exists.
                if (target == null) throw RetryLater("customer.delta: customer not here yet")
                // "delta" wins over "remaining". With neither field the event fails with
                // IllegalArgumentException and stays unapplied.
                val dlt = if (p.has("delta")) p.getDouble("delta") else if (p.has("remaining")) p.getDouble("remaining") else throw IllegalArgumentException("customer.delta: no delta in payload")
                // The delta is rounded with Money.round and added, so a positive value raises what
                // the customer owes. sell emits the unpaid remainder as a positive delta, and
                // customerPayment emits a payment as a negative one. Example: balance 40 with
                // delta -15 gives 25.
                w.execSQL("UPDATE Customers SET Balance = COALESCE(Balance,0) + ? WHERE CustomerId=?", arrayOf<Any>(Money.round(dlt), target))
            }
            "customer.delete" -> custRow(w, p)?.let { w.execSQL("DELETE FROM Customers WHERE CustomerId=?", arrayOf<Any>(it)) }
            "customer.setBalance" -> {
                // Absolute final balance for a customer, set by its CustomerId. Retry later if the
                // customer's row hasn't arrived yet instead of dropping the event.
                val balNum = if (p.has("balance")) p.getDouble("balance")
                             else if (p.has("totalRemaining")) p.getDouble("totalRemaining")
                             else throw IllegalArgumentException("customer.setBalance: no balance in payload")
                // Unlike customer.delta, the value is absolute and is not rounded. The balance
                // field is checked first, so a payload without one fails before the customer
                // lookup.
                val target = custRow(w, p)
                if (target == null)
                    throw RetryLater("customer.setBalance for ${p.optString("syncId")}/${p.optString("customerId")}: customer not here yet")
                w.execSQL("UPDATE Customers SET Balance = ? WHERE CustomerId=?", arrayOf<Any>(balNum, target))
            }

            "supplier.upsert" -> {
                // The payload's updatedUtc drives last-write-wins. The event creation time is used
                // only when that field is absent.
                val updatedUtc = p.optString("updatedUtc", e.createdAtUtc)
                val eventSyncId = p.optString("syncId").trim()
                // A blank SyncId is written as NULL.
                val syncIdForWrite = eventSyncId.ifBlank { null }
                val target = suppRow(w, p)
                // Without a match, the payload's supplierId is used as given. No new id is minted
                // here, unlike customer.upsert.
                var id = target ?: p.optString("supplierId").trim(); var cur: String? = null
                // UpdatedAt is read only when an id is known. cur stays null for a missing row,
                // which then counts as new.
                if (id.isNotBlank()) cur = w.rawQuery("SELECT UpdatedAt FROM Suppliers WHERE SupplierId=?", arrayOf(id)).use { c -> if (c.moveToFirst()) (c.getString(0) ?: "") else null }
                // String comparison of timestamps decides, and an equal timestamp still
                // overwrites.
                if (cur == null || updatedUtc >= cur) {
                    // Unlike customer.upsert, name, phone and company come straight from the
                    // payload, with '' for missing keys. They are not merged with the current
                    // values.
                    val nm = p.optString("name"); val ph = p.optString("phone"); val co = p.optString("company")
                    // As with customers, the subquery keeps the existing Balance across the row
                    // replacement.
                    w.execSQL("INSERT OR REPLACE INTO Suppliers(SupplierId,Name,Phone,Company,Balance,UpdatedAt,SyncId) VALUES(?,?,?,?,COALESCE((SELECT Balance FROM Suppliers WHERE SupplierId=?),0),?,?)",
                        arrayOf<Any?>(id, nm, ph, co, id, updatedUtc, syncIdForWrite))
                }
            }
            "supplier.delta" -> {
                // A "delta" is added as it is. Without one, paymentAmount is negated so a payment
                // lowers the balance. Example: paymentAmount 30 gives -30.
                val dlt = if (p.has("delta")) p.getDouble("delta") else -p.optDouble("paymentAmount", 0.0)
                // A payload with no key at all fails outright and stays unapplied. One whose
                // supplier is not yet present throws RetryLater just below.
                if (p.optString("syncId").isBlank() && p.optString("supplierId").isBlank()) throw IllegalArgumentException("supplier.delta: no key in payload")
                val target = suppRow(w, p); if (target == null) throw RetryLater("supplier.delta: supplier not here yet")
                // Unlike customer.delta, the amount is not rounded before it is added.
                w.execSQL("UPDATE Suppliers SET Balance = COALESCE(Balance,0) + ? WHERE SupplierId=?", arrayOf<Any>(dlt, target))
            }
            "supplier.delete" -> suppRow(w, p)?.let { w.execSQL("DELETE FROM Suppliers WHERE SupplierId=?", arrayOf<Any>(it)) }

            "product.upsert" -> {
                // The code is required, and a payload without it throws and leaves the event
                // unapplied.
                val code = p.getString("code"); val updatedUtc = p.optString("updatedUtc", e.createdAtUtc)
                // tombstone check
                val tomb = w.rawQuery("SELECT DeletedAt FROM ProductTombstones WHERE Code=?", arrayOf(code)).use { c -> if (c.moveToFirst()) c.getString(0) else null }
                // A tombstone at least as new as this update means the product was deleted at or
                // after this edit, so the edit is dropped without an error and the event still
                // counts as applied.
                if (tomb != null && tomb >= updatedUtc) return
                // cur is null when there is no row, and '' when the row exists with a NULL
                // UpdatedAt.
                val cur = w.rawQuery("SELECT UpdatedAt FROM Products WHERE Code=?", arrayOf(code)).use { c -> if (c.moveToFirst()) (c.getString(0) ?: "") else null }
                val cv = ContentValues()
                // Price fields default to 0 when missing. Name defaults to ''.
                cv.put("Name", p.optString("name")); cv.put("WholesalePrice", p.optDouble("wholesalePrice", 0.0)); cv.put("SalePrice", p.optDouble("salePrice", 0.0))
                // The nullable limits are set only when present and non-null, so an update whose
                // payload omits them keeps the stored values.
                if (p.has("maxDiscount") && !p.isNull("maxDiscount")) cv.put("MaxDiscount", p.getDouble("maxDiscount"))
                if (p.has("alertQuantity") && !p.isNull("alertQuantity")) cv.put("AlertQuantity", p.getInt("alertQuantity"))
                // Reads "productType", falling back to the "category" key. Phone likewise falls
                // back from "phone" to "supplierPhone".
                cv.put("ProductType", p.optString(if (p.has("productType")) "productType" else "category"))
                cv.put("Supplier", p.optString("supplier")); cv.put("Phone", p.optString(if (p.has("phone")) "phone" else "supplierPhone"))
                // Missing display flags become 0.
                cv.put("ShowAsButton", if (p.optBoolean("showAsButton")) 1 else 0); cv.put("ShowInCategory", if (p.optBoolean("showInCategory")) 1 else 0)
                if (p.has("expirationDate")) {
                    // Written only when the event carries the field, so payloads without it
                    // leave an existing expiration date untouched. Present-but-blank CLEARS it.
                    val exp = p.optString("expirationDate").trim()
                    if (exp.isEmpty()) cv.putNull("ExpirationDate") else cv.put("ExpirationDate", exp)
                }
                // Follows the same present-and-non-null rule as the other nullable limits.
                if (p.has("expirationAlertDays") && !p.isNull("expirationAlertDays"))
                    cv.put("ExpirationAlertDays", p.getInt("expirationAlertDays"))
                cv.put("UpdatedAt", updatedUtc)
                // A payload without an image leaves ImageData out of cv, so an update keeps the
                // stored image.
                val b64 = p.optString("imageB64")?.takeIf { it.isNotEmpty() }
                // A malformed Base64 image is dropped quietly. The rest of the update still goes
                // through and the stored image is kept.
                if (b64 != null) try { cv.put("ImageData", Base64.decode(b64, Base64.DEFAULT)) } catch (_: Exception) {}
                if (cur == null) {
                    // A new product starts at zero stock.
                    cv.put("Code", code); cv.put("Quantity", 0); w.insert("Products", null, cv)
                    // A re-create supersedes an older delete tombstone.
                    w.delete("ProductTombstones", "Code=?", arrayOf(code))
                }
                else if (updatedUtc > cur || (updatedUtc == cur && e.deviceId > "")) {
                    // An existing row is updated when the event is newer, or has the same
                    // timestamp and a non-empty device id. Quantity is placed in cv only in the
                    // insert branch, so edits leave stock alone.
                    if (updatedUtc >= cur) w.update("Products", cv, "Code=?", arrayOf(code))
                }
                return
            }
            "product.delete" -> {
                // deletedUtc falls back to the event creation time.
                val code = p.getString("code"); val deletedUtc = p.optString("deletedUtc", e.createdAtUtc)
                val cur = w.rawQuery("SELECT UpdatedAt FROM Products WHERE Code=?", arrayOf(code)).use { c -> if (c.moveToFirst()) (c.getString(0) ?: "") else null }
                // The tombstone is written even when the product is absent here. An older
                // product.upsert that arrives later is then still dropped by the tombstone check.
                w.execSQL("INSERT OR REPLACE INTO ProductTombstones(Code,DeletedAt) VALUES(?,?)", arrayOf(code, deletedUtc))
                // The row is removed only when the delete is not older than its last update, so a
                // newer edit survives while its tombstone stays in place.
                if (cur != null && deletedUtc >= cur) w.delete("Products", "Code=?", arrayOf(code))
            }
            "stock.delta" -> {
                // code and delta are both required. The delta is added as a double. Example: stock
                // 5 with delta -2 gives 3.
                val code = p.getString("code"); val dlt = p.getDouble("delta")
                w.execSQL("UPDATE Products SET Quantity = COALESCE(Quantity,0) + ? WHERE Code=?", arrayOf<Any>(dlt, code))
                // changes() counts the rows the UPDATE just touched. Zero means no product has
                // this code yet, so the event throws RetryLater and is retried instead of being
                // lost.
                val ch = w.rawQuery("SELECT changes()", null).use { if (it.moveToFirst()) it.getInt(0) else 0 }
                if (ch == 0) throw RetryLater("stock.delta for $code: product not here yet")
            }

            "sale.return" -> {
                val syncId = p.getString("syncId"); val saleSyncId = p.optString("saleSyncId")
                // With a saleSyncId the local SaleId is looked up, because each database numbers
                // its own SaleIds through nextLocalSaleId. A missing sale throws, and the event
                // stays unapplied for a retry. Without a saleSyncId the payload's saleId is used
                // as it is.
                val saleId: String = if (saleSyncId.isBlank()) p.optString("saleId")
                    else w.rawQuery("SELECT SaleId FROM Sales WHERE SyncId=?", arrayOf(saleSyncId)).use { c -> if (c.moveToFirst()) c.getString(0) else null }
                        ?: throw IllegalStateException("sale.return: sale not here yet, retry later")
                // qty is required. A payload without it throws and the event stays unapplied.
                val specificQty = p.getDouble("qty")
                // lineQty defaults to qty, which turns the return into a whole-line delete.
                val lineQty = p.optDouble("lineQty", specificQty)
                // Returning the whole line deletes it; a partial return shrinks the line
                // and prorates its discount.
                val ch = if (lineQty <= specificQty) {
                    // Deletes exactly one line through LIMIT 1 on rowid. The line must match code,
                    // the original full quantity and the unit price.
                    w.execSQL("DELETE FROM SaleItems WHERE rowid = (SELECT rowid FROM SaleItems WHERE SaleId=? AND COALESCE(Code,'')=? AND Quantity=? AND UnitPrice=? LIMIT 1)",
                        arrayOf<Any>(saleId, p.getString("code"), lineQty, p.optDouble("unitPrice", 0.0)))
                    w.rawQuery("SELECT changes()", null).use { it.moveToFirst(); it.getInt(0) }
                } else {
                    // SQLite evaluates every SET expression on the old row, so the discount is
                    // prorated from the original Quantity. Example: a line of 3 with Discount 6,
                    // returning 1, gives Discount 6×2/3 = 4.00 and Quantity 2.
                    w.execSQL("UPDATE SaleItems SET Discount=ROUND(COALESCE(Discount,0)*(Quantity-?)/Quantity,2), Quantity=Quantity-? WHERE rowid = (SELECT rowid FROM SaleItems WHERE SaleId=? AND COALESCE(Code,'')=? AND Quantity=? AND UnitPrice=? LIMIT 1)",
                        arrayOf<Any>(specificQty, specificQty, saleId, p.getString("code"), lineQty, p.optDouble("unitPrice", 0.0)))
                    w.rawQuery("SELECT changes()", null).use { it.moveToFirst(); it.getInt(0) }
                }
                // No matching sale line: record the refusal instead of applying the return.
                if (ch <= 0) {
                    // The event still commits and is marked applied, so it is not retried. No
                    // Returns row is written, and the sale's totals stay as they were.
                    logRefusal(w, p.getString("code") ?: "", p.optString("name") ?: "", p.getDouble("qty"), saleId)
                    return
                }
                // The Returns row carries the sending device's SyncId, date and time, but the
                // local SaleId resolved above.
                val cv = ContentValues(); cv.put("SyncId", syncId); cv.put("ReturnDate", p.optString("date")); cv.put("ReturnTime", p.optString("time"))
                cv.put("SaleId", saleId); cv.put("ProductCode", p.getString("code")); cv.put("ProductName", p.optString("name"))
                cv.put("UnitPrice", p.optDouble("unitPrice", 0.0)); cv.put("Quantity", p.getDouble("qty"))
                cv.put("TotalPrice", p.optDouble("total", 0.0)); cv.put("Discount", p.optDouble("discount", 0.0))
                // Ignoring conflicts means a second copy with the same unique key is skipped.
                w.insertWithOnConflict("Returns", null, cv, SQLiteDatabase.CONFLICT_IGNORE)
                // The sale's totals are overwritten with the values the sending device computed in
                // returnItem, not recomputed here. An operationType of "Return" removes the sale
                // from invoices().
                val after = p.optJSONObject("saleAfter")
                if (after != null)
                    w.execSQL("UPDATE Sales SET OperationType=?, AccountValue=?, PaidValue=?, RemainingValue=? WHERE SaleId=?",
                        arrayOf<Any>(after.optString("operationType", "Sale"), after.optDouble("account"), after.optDouble("paid"), after.optDouble("remaining"), saleId))
            }
            "sale.return.void" -> w.execSQL("DELETE FROM Returns WHERE SyncId=?", arrayOf<Any>(p.optString("syncId")))

            "removal.create" -> {
                // The key is the payload's syncId, or the event id when that is blank.
                val cv = ContentValues(); val k = p.optString("syncId").ifBlank { e.eventId }
                cv.put("SyncId", k); cv.put("ProductCode", p.optString("productCode")); cv.put("ProductName", p.optString("productName"))
                cv.put("Quantity", p.optInt("quantity")); cv.put("UnitPrice", p.optDouble("unitPrice", 0.0))
                cv.put("Reason", p.optString("reason"))
                // Builds Ts like row.expenses does, from date plus 'T' plus time with trailing 'T'
                // trimmed. When both parts are blank, the event creation time is used.
                cv.put("Ts", (p.optString("date") + "T" + p.optString("time")).trimEnd(*charArrayOf('T')).ifBlank { e.createdAtUtc })
                w.insertWithOnConflict("Removals", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
            }

            "deferred.upsert" -> {
                // A missing items array is stored as an empty JSON array.
                val k = p.optString("syncId"); val arr = p.optJSONArray("items") ?: JSONArray()
                // The invoice number comes from invoiceNo, then invoiceNumber (the key hold
                // sends), then the first 8 characters of the syncId.
                val inv = p.optString("invoiceNo").ifBlank { p.optString("invoiceNumber") }.ifBlank { "" + k.take(8) }
                // Deleting by SyncId before INSERT OR REPLACE makes an edited hold replace its
                // earlier row, even when the invoice number has changed.
                w.execSQL("DELETE FROM DeferredInvoices WHERE SyncId=?", arrayOf<Any>(k))
                w.execSQL("INSERT OR REPLACE INTO DeferredInvoices(InvoiceNumber,CustomerName,CreatedAt,ItemsJson,SyncId) VALUES(?,?,?,?,?)",
                    arrayOf<Any>(inv, p.optString("customerName"), p.optString("createdAt", e.createdAtUtc), arr.toString(), k))
            }
            "deferred.delete" -> w.execSQL("DELETE FROM DeferredInvoices WHERE SyncId=?", arrayOf<Any>(p.optString("syncId")))

            "removal.delete" -> w.execSQL("DELETE FROM Removals WHERE SyncId=?", arrayOf<Any>(p.optString("syncId")))
            "row.supplierPayments" -> {
                val row = p.optJSONObject("row") ?: p
                // Matches suppliers by name, not by id. Every supplier with this exact name is
                // lowered, and an unknown name changes nothing without any retry. The amount
                // prefers PaymentAmount, then paymentAmount.
                w.execSQL("UPDATE Suppliers SET Balance = COALESCE(Balance,0) - ? WHERE Name=?", arrayOf<Any>(row.optDouble("PaymentAmount", row.optDouble("paymentAmount", 0.0)), row.optString("SupplierName")))
            }

            "expense.add" -> { val cv = ContentValues(); cv.put("SyncId", e.eventId); cv.put("Amount", p.optDouble("amount", 0.0)); cv.put("Reason", p.optString("reason")); cv.put("Ts", p.optString("ts", e.createdAtUtc)); w.insertWithOnConflict("Expenses", null, cv, SQLiteDatabase.CONFLICT_IGNORE) }

            "shop.profile" -> {
                // Shop settings travel as a replicated event; each key is stored in Meta.
                // The timed sub-blobs (social, return policy) refuse to overwrite a NEWER
                // local copy.
                fun metaObjUpdatedAt(key: String) = try { JSONObject(db.meta(key) ?: "{}").optString("updatedUtc") } catch (_: Exception) { "" }
                // Each payload key k except updatedUtc is written to Meta as "shop.k". Example:
                // taxRate 14 becomes Meta "shop.taxRate" = "14", which taxRate() then reads.
                val keys = p.keys()
                while (keys.hasNext()) {
                    val k = keys.next(); val v = p.opt(k)
                    // The envelope's own updatedUtc is not stored as a setting.
                    if (k == "updatedUtc") continue
                    // social and returnPolicy carry their own updatedUtc. The blob is skipped only
                    // when both stamps exist and the incoming one is older, so a missing stamp on
                    // either side lets it through.
                    if (k == "social" || k == "returnPolicy") {
                        val incoming = (v as? JSONObject)?.optString("updatedUtc").orEmpty()
                        // An unreadable local blob counts as having no stamp, because
                        // metaObjUpdatedAt returns '' on a parse error.
                        val local = metaObjUpdatedAt("shop.$k")
                        if (incoming.isNotEmpty() && local.isNotEmpty() && incoming < local) continue
                    }
                    // text / boolean / JSON object — all stored as their string form
                    w.execSQL("INSERT OR REPLACE INTO Meta(K,V) VALUES(?,?)", arrayOf<Any>("shop.$k", if (v is Boolean) (if (v) "1" else "0") else v.toString()))
                }
            }
            "shop.social" -> {
                // Narrow setting event — newest-wins via its own timestamp.
                val incoming = p.optString("updatedUtc")
                // An unreadable or missing local blob gives '', which lets the incoming copy
                // through.
                val local = try { JSONObject(db.meta("shop.social") ?: "{}").optString("updatedUtc") } catch (_: Exception) { "" }
                // Equal stamps still overwrite. Only a strictly older incoming stamp is rejected.
                if (incoming.isNotEmpty() && local.isNotEmpty() && incoming < local) return
                // The whole payload is stored, updatedUtc included, so the next comparison has a
                // stamp to read.
                w.execSQL("INSERT OR REPLACE INTO Meta(K,V) VALUES(?,?)", arrayOf<Any>("shop.social", p.toString()))
            }

            "activity.log" -> w.execSQL("INSERT OR IGNORE INTO ActivityLog(EventKey,TsUtc,LocalDate,LocalTime,Actor,DeviceCode,Action,ProductCode,ProductName,Qty,Amount,InvoiceNumber,Details) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)",
                arrayOf<Any?>(p.optString("eventKey", e.eventId), p.optString("tsUtc", e.createdAtUtc), p.optString("localDate"),
                    p.optString("localTime"), p.optString("actor"), p.optString("deviceCode"), p.optString("action"),
                    p.optString("productCode"), p.optString("productName"), p.optInt("qty"),
                    p.optDouble("amount", 0.0), p.optString("invoiceNumber"), p.optString("details")))

            "advisor.expected" -> applyAdvisorExpected(p.optString("code"), p.optString("expectedDate"), p.optString("updatedUtc"))

            "category.upsert" -> {
                // The name is required. updatedUtc falls back to the event creation time.
                val name = p.getString("name"); val updatedUtc = p.optString("updatedUtc", e.createdAtUtc)
                // An image longer than 3,000,000 Base64 characters, or one that fails to decode,
                // is treated as absent.
                val img = p.optString("imageB64")?.takeIf { it.isNotEmpty() && it.length <= 3_000_000 }
                    ?.let { try { Base64.decode(it, Base64.DEFAULT) } catch (_: Exception) { null } }
                // Unlike customers and products, an existing row changes only on a strictly newer
                // timestamp. An equal stamp does nothing, and that is what saveCategory's own emit
                // hits locally.
                val cur = w.rawQuery("SELECT UpdatedAt FROM ProductCategories WHERE CategoryName=?", arrayOf(name)).use { c -> if (c.moveToFirst()) (c.getString(0) ?: "") else null }
                // A new category is inserted with its image when one decoded, and without
                // ImageData otherwise.
                if (cur == null) {
                    if (img != null) w.execSQL("INSERT INTO ProductCategories(CategoryName,UpdatedAt,ImageData) VALUES(?,?,?)", arrayOf<Any>(name, updatedUtc, img))
                    else w.execSQL("INSERT INTO ProductCategories(CategoryName,UpdatedAt) VALUES(?,?)", arrayOf<Any>(name, updatedUtc))
                } else if (updatedUtc > cur) {
                    // Last-write-wins for existing rows too. imageRemoved is the EXPLICIT
                    // clear signal — an absent image never erases the stored one.
                    if (p.optBoolean("imageRemoved", false))
                        w.execSQL("UPDATE ProductCategories SET ImageData=NULL, UpdatedAt=? WHERE CategoryName=?", arrayOf<Any>(updatedUtc, name))
                    else if (img != null)
                        w.execSQL("UPDATE ProductCategories SET ImageData=?, UpdatedAt=? WHERE CategoryName=?", arrayOf<Any>(img, updatedUtc, name))
                    else
                        w.execSQL("UPDATE ProductCategories SET UpdatedAt=? WHERE CategoryName=?", arrayOf<Any>(updatedUtc, name))
                }
            }
            "category.delete" -> w.execSQL("DELETE FROM ProductCategories WHERE CategoryName=?", arrayOf<Any>(p.optString("name")))

            "salary.upsert" -> {
                // Newest-wins by the salary's own updatedUtc.
                val un = p.optString("username").trim()
                // A blank username makes the event a no-op, though it is still marked applied.
                if (un.isNotEmpty()) {
                    val updatedUtc = p.optString("updatedUtc", e.createdAtUtc)
                    // Usernames match case-insensitively, so "Ali" and "ali" share one row.
                    val cur = w.rawQuery("SELECT UpdatedAt FROM EmployeeSalaries WHERE Username=? COLLATE NOCASE", arrayOf(un)).use { c -> if (c.moveToFirst()) (c.getString(0) ?: "") else null }
                    // Equal stamps overwrite. INSERT OR REPLACE rewrites every column from the
                    // payload, with 0 or '' for missing fields.
                    if (cur == null || updatedUtc >= cur)
                        w.execSQL(
                            "INSERT OR REPLACE INTO EmployeeSalaries (Username,BasicSalary,Deductions,Notes,PaymentDate,IsApproved,ApprovedAt,IsPaid,PaidAt,UpdatedAt) VALUES (?,?,?,?,?,?,?,?,?,?)",
                            arrayOf<Any?>(un, p.optDouble("basicSalary", 0.0), p.optDouble("deductions", 0.0), p.optString("notes"), p.optString("paymentDate"), p.optInt("isApproved", 0), p.optString("approvedAt"), p.optInt("isPaid", 0), p.optString("paidAt"), updatedUtc)
                        )
                }
            }
            "salary.delete" -> {
                val un = p.optString("username").trim()
                // A case-insensitive match, like salary.upsert uses.
                if (un.isNotEmpty()) w.execSQL("DELETE FROM EmployeeSalaries WHERE Username=? COLLATE NOCASE", arrayOf<Any>(un))
            }

            // Customer↔product special prices, keyed by customer syncId and product code.
            "customer.discount" -> {
                val cv = ContentValues()
                cv.put("CustomerSyncId", p.optString("customerSyncId"))
                cv.put("ProductCode", p.optString("productCode"))
                cv.put("Name", p.optString("name"))
                cv.put("PerUnit", p.optDouble("perUnit", 0.0))
                cv.put("UpdatedAt", p.optString("updatedAt", e.createdAtUtc))
                // Replacing on conflict keeps one row per unique key. UpdatedAt falls back to the
                // event creation time.
                w.insertWithOnConflict("CustomerProductDiscounts", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
            }
            "customer.discount.delete" -> {
                // Deletes by the same customer SyncId and product code pair that the upsert
                // writes.
                w.execSQL("DELETE FROM CustomerProductDiscounts WHERE CustomerSyncId=? AND ProductCode=?",
                    arrayOf<Any>(p.optString("customerSyncId"), p.optString("productCode")))
            }
        }
    }

    // customerSyncId is matched against either SyncId or CustomerId, because sell sends the
    // CustomerId when the customer has no SyncId. Without a match the payload's customerId is
    // used, and it may be ''.
    private fun saleCustomerId(db: SQLiteDatabase, p: JSONObject): String {
        val syncId = p.optString("customerSyncId").trim()
        if (syncId.isNotEmpty()) {
            db.rawQuery("SELECT CustomerId FROM Customers WHERE SyncId=? OR CustomerId=? LIMIT 1", arrayOf(syncId, syncId)).use {
                if (it.moveToFirst()) return it.getString(0)
            }
        }
        return p.optString("customerId").trim()
    }

    // Skips an event whose sale is already stored under the same SyncId.
    private fun insertSale(db: SQLiteDatabase, e: Ev) {
        val p = e.payload
        // This guard adds to DriveSyncApplied: each sale's SyncId is the event id that created it,
        // so the same sale is never inserted twice.
        if (db.rawQuery("SELECT 1 FROM Sales WHERE SyncId=?", arrayOf(e.eventId)).use { it.moveToFirst() }) return
        // SaleId is numbered per database and is not carried in the event. Other events find this
        // sale through its SyncId.
        val localSaleId = nextLocalSaleId(db); db.insert("Sales", null, ContentValues().apply {
            put("SaleId", localSaleId); put("SyncId", e.eventId)
            put("ExternalInvoiceNumber", p.optString("invoiceNumber")); put("CustomerName", p.optString("customerName"))
            put("CustomerPhone", p.optString("customerPhone")); put("CustomerAddress", p.optString("customerAddress"))
            // Money fields go through Money.round before they are stored.
            put("CustomerId", saleCustomerId(db, p)); put("AccountValue", Money.round(p.optDouble("account", 0.0)))
            // The payment method falls back to the default string when the payload has none.
            put("PaidValue", Money.round(p.optDouble("paid", 0.0))); put("PaymentMethod", p.optString("paymentMethod", "كاش"))
            put("RemainingValue", Money.round(p.optDouble("remaining", 0.0))); put("ChangeValue", Money.round(p.optDouble("change", 0.0)))
            put("CreditGivenValue", Money.round(p.optDouble("credit", 0.0))); put("CreditUsedValue", Money.round(p.optDouble("creditUsed", 0.0)))
            put("DebtPaymentAmount", Money.round(p.optDouble("debtPayment", 0.0)))
            put("Timestamp", p.optString("timestamp", e.createdAtUtc)); put("OperationType", p.optString("operationType", "Sale"))
            // The invoice-level discount is stored as sent, without rounding.
            put("Discount", p.optDouble("discount", 0.0)); put("InvoiceNote", p.optString("note"))
            put("CashierName", p.optString("cashier"))
        })
        // items, each item's code and its qty are required. One bad item throws and rolls back the
        // whole event, including the Sales row inserted above.
        val items = p.getJSONArray("items")
        for (i in 0 until items.length()) { val item = items.getJSONObject(i)
            db.insert("SaleItems", null, ContentValues().apply {
                put("SaleId", localSaleId); put("Code", item.getString("code"))
                put("Name", item.optString("name")); put("Quantity", item.getDouble("qty"))
                put("UnitPrice", item.optDouble("unitPrice", 0.0))
                put("WholesalePrice", item.optDouble(if (item.has("wholesalePrice")) "wholesalePrice" else "wholesale", 0.0))
                put("Discount", item.optDouble("discount", 0.0)); put("Unit", item.optString("unit"))
                // A unit factor of zero or below is stored as 1, so later pieces calculations
                // never multiply by zero.
                put("UnitFactor", item.optDouble("unitFactor", 1.0).let { f -> if (f > 0) f else 1.0 })
            }) }
    }

    private fun nextLocalSaleId(db: SQLiteDatabase): String {
        // CAST makes the maximum numeric rather than textual, so SaleIds "9" and "10" give 11, not
        // 10. An empty table gives 1.
        val next = db.rawQuery("SELECT COALESCE(MAX(CAST(SaleId AS INTEGER)),0) FROM Sales", null).use { c -> c.moveToFirst(); c.getLong(0) + 1 }
        return next.toString()
    }

    // Event sequence counter kept in the meta table.
    private fun nextSeq(): Long { d(); val c = (db.meta("seq")?.toLongOrNull() ?: 0L) + 1; db.setMeta("seq", c.toString()); return c }

    internal fun emit(type: String, payload: JSONObject): Ev {
        // The branch is syncBranchId when set, otherwise db.branchId. seq comes from nextSeq, and
        // the id is a random UUID.
        val ev = Ev(UUID.randomUUID().toString(), syncBranchId ?: db.branchId, deviceId, nextSeq(), now(), type, payload)
        // Applies locally before queuing, and the Boolean result is ignored. If apply throws,
        // nothing is queued and the exception reaches the caller.
        apply(ev)
        // Pushed=0 keeps the event in pending() until markPushed sets it to 1.
        d().execSQL("INSERT INTO DriveSyncQueue(EventId,Json,Pushed,CreatedAt) VALUES(?,?,0,?)",
            arrayOf(ev.eventId, ev.toJson().toString(), now()))
        return ev
    }

    // Commits only when the block returns normally. An exception skips setTransactionSuccessful,
    // ends the transaction and is rethrown. emit and apply open their own transactions inside
    // these blocks.
    private fun <T> tx(block: () -> T): T { val d = d(); d.beginTransaction(); return try { val r = block(); d.setTransactionSuccessful(); r } finally { d.endTransaction() } }

    // Runs block as one all-or-nothing transaction: the writes made inside it commit or
    // roll back together.
    fun <T> inTransaction(block: () -> T): T = tx(block)

    // Refused-return entry: a device-local ActivityLog row written directly rather than
    // through emit(), so it is not synced. Any error is ignored.
    private fun logRefusal(d: SQLiteDatabase, code: String, name: String, qty: Double, saleId: String) {
        // Catches Throwable, so nothing raised here can interrupt the return handler that called
        // it.
        try {
            val now = now()
            // Local date and time are kept for display, while TsUtc comes from now(). The rows
            // match what log() produces, except that no event is queued.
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
        // Catches Throwable, so even a failed emit leaves the calling operation running.
        try {
            val nowDate = Date()
            val date = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(nowDate)
            val time = SimpleDateFormat("HH:mm:ss", Locale.US).format(nowDate)
            // Goes through emit, so the entry is applied locally and queued for other devices. A
            // blank actor or device falls back to this engine's own, and details are cut to 500
            // characters.
            emit("activity.log", JSONObject()
                .put("eventKey", UUID.randomUUID().toString().replace("-", ""))
                .put("tsUtc", now()).put("localDate", date).put("localTime", time)
                .put("actor", actorName.ifBlank { actor() }).put("deviceCode", device.ifBlank { deviceCode })
                .put("action", action).put("productCode", productCode).put("productName", productName)
                .put("qty", qty).put("amount", amount).put("invoiceNumber", invoiceNumber)
                .put("details", details.take(500)))
        } catch (_: Throwable) { /* مقصود: سجل النشاط مش أهم من العملية الأصلية نفسها */ }
    }

    // amount carries the new price, and details records both old and new.
    fun logPriceChanged(code: String, name: String, qty: Number, oldPrice: Double, newPrice: Double) =
        log("price.changed", productCode = code, productName = name, qty = qty,
            amount = newPrice, details = "unit price $oldPrice -> $newPrice")

    // qty is the new quantity, and details records the change.
    fun logQtyChanged(code: String, name: String, oldQty: Number, newQty: Number, amount: Double) =
        log("qty.changed", productCode = code, productName = name, qty = newQty,
            amount = amount, details = "qty $oldQty -> $newQty")

    fun logCartItemRemoved(code: String, name: String, qty: Number, amount: Double) =
        log("cart.item_removed", productCode = code, productName = name, qty = qty, amount = amount)

    // The number of cart lines goes in the qty field.
    fun logCartCleared(lines: Int, amount: Double) =
        log("cart.cleared", qty = lines, amount = amount)

    // الكود الجاي بيكمّل من أعلى رقم موجود فعلاً في أكواد P؛ الـ GLOB بيستبعد أي كود
    // مش بيبدأ بـ P وبعدها رقم.
    fun nextProductCode(): String {
        // GLOB 'P[0-9]*' requires P followed by a digit, and substr drops the P before the numeric
        // CAST. Example: highest P0012 gives "P0013". padStart only pads, so a highest of 12345
        // gives "P12346".
        val max = d().rawQuery(
            "SELECT MAX(CAST(substr(Code,2) AS INTEGER)) FROM Products WHERE Code GLOB 'P[0-9]*'", null
        ).use { c -> c.moveToFirst(); c.getLong(0) }
        return "P" + (max + 1).toString().padStart(4, '0')
    }

    /**
     * wholesale = سعر الشراء, sale = سعر البيع.
     * expirationAlertDays/alertQty/maxDiscount/image يتكتبوا في الـ payload بس لو مش null.
     */
    fun saveProduct(code: String, name: String, wholesale: Double, sale: Double, type: String = "",
                    alertQty: Int? = null, maxDiscount: Double? = null, image: ByteArray? = null,
                    supplier: String = "", expirationDate: String = "", expirationAlertDays: Int? = null) = tx {
        // The old values are read before the emit replaces them, so the log can show old and new
        // side by side.
        val old = d().rawQuery("SELECT Name,WholesalePrice,SalePrice FROM Products WHERE Code=?", arrayOf(code)).use {
            if (it.moveToFirst()) Triple(it.getString(0), it.getDouble(1), it.getDouble(2)) else null
        }
        // The log entry and the upsert share one tx, so both commit or both roll back.
        log(if (old == null) "product.created" else "product.edited", productCode = code, productName = name, amount = sale,
            details = if (old == null) "" else "الاسم: ${old.first} ← $name، الشراء: ${old.second} ← $wholesale، البيع: ${old.third} ← $sale")
        // expirationDate is sent even when blank. The product.upsert handler treats a
        // present-but-blank date as a clear, so saving with an empty date removes the stored one.
        emit("product.upsert", JSONObject().put("code", code).put("name", name).put("wholesalePrice", wholesale)
            .put("salePrice", sale).put("productType", type)
            .put("supplier", supplier.trim())
            .put("expirationDate", expirationDate.trim())
            .also { payload ->
                if (expirationAlertDays != null) payload.put("expirationAlertDays", expirationAlertDays)
                // Unset limits are left out, so the handler keeps the values stored on every
                // device.
                if (alertQty != null) payload.put("alertQuantity", alertQty)
                if (maxDiscount != null) payload.put("maxDiscount", maxDiscount)
                // NO_WRAP yields one line of Base64, which the handler decodes with DEFAULT.
                if (image != null) payload.put("imageB64", Base64.encodeToString(image, Base64.NO_WRAP))
            }
            .put("updatedUtc", now()))
    }

    fun deleteProduct(code: String) = tx {
        // The name is read before the delete so the log entry can show it. An unknown code gives
        // ''.
        val name = d().rawQuery("SELECT Name FROM Products WHERE Code=?", arrayOf(code)).use { if (it.moveToFirst()) it.getString(0) else "" }
        log("product.deleted", productCode = code, productName = name)
        // deletedUtc becomes the tombstone time that blocks older upserts on every device.
        emit("product.delete", JSONObject().put("code", code).put("deletedUtc", now()))
    }

    /* ===================== CATEGORIES ===================== */

    fun categories(): List<String> {
        // Rows come from both tables, grouped case-insensitively, so "Tea" and "tea" appear once.
        // Names are trimmed, blank ones are dropped, and null names become ''.
        val list = mutableListOf<String>()
        // يجمع أسماء التصنيفات من ProductCategories ومن ProductType في Products،
        // مع دمج المكرر دون مراعاة حالة الأحرف وترتيبها أبجدياً.
        d().rawQuery(
            "SELECT N FROM (" +
            "SELECT TRIM(CategoryName) AS N FROM ProductCategories WHERE TRIM(COALESCE(CategoryName,''))<>'' " +
            "UNION ALL " +
            "SELECT TRIM(ProductType) FROM Products WHERE TRIM(COALESCE(ProductType,''))<>''" +
            ") GROUP BY N COLLATE NOCASE ORDER BY N COLLATE NOCASE", null
        ).use { while (it.moveToNext()) list.add(it.getString(0) ?: "") }
        return list
    }

    fun saveCategory(name: String, imageBytes: ByteArray? = null): String? {
        // Returns an error message for a blank name and null on success.
        val n = name.trim()
        if (n.isEmpty()) return "اكتب اسم التصنيف"
        val now = now()
        tx {
            val cv = ContentValues().apply {
                put("CategoryName", n); put("UpdatedAt", now)
                if (imageBytes != null) put("ImageData", imageBytes)
            }
            // The name is matched trimmed and case-insensitively. ImageData is put only when
            // given, so an edit without an image keeps the stored one. When no row matches, one is
            // inserted.
            val updated = d().update("ProductCategories", cv, "TRIM(COALESCE(CategoryName,''))=TRIM(?) COLLATE NOCASE", arrayOf(n))
            if (updated == 0) d().insert("ProductCategories", null, cv)
        }
        // The log entry and the emit run after the local transaction commits, so they are separate
        // from it.
        log("category.saved", "", n)
        val payload = JSONObject().put("name", n).put("updatedUtc", now)
        if (imageBytes != null) payload.put("imageB64", Base64.encodeToString(imageBytes, Base64.NO_WRAP))
        // The handler needs a strictly newer stamp, and the local row already holds this same
        // stamp, so this device is unchanged. Other devices insert or update from the payload.
        emit("category.upsert", payload)
        return null // نجاح
    }

    // صورة تصنيف منفردة: يقرأ الـ BLOB للتصنيف المطلوب فقط.
    fun categoryImage(name: String): ByteArray? =
        d().rawQuery("SELECT ImageData FROM ProductCategories WHERE TRIM(COALESCE(CategoryName,''))=TRIM(?) COLLATE NOCASE", arrayOf(name))
            .use { it.moveToFirst().let { ok -> if (ok && !it.isNull(0)) it.getBlob(0) else null } }

    // إعادة تسمية التصنيف + ترحيل أصنافه (ProductType) في معاملة واحدة، ويُنشر حدث مزامنة.
    fun renameCategory(old: String, new: String): String? {
        // Both names are trimmed. A blank target returns an error message.
        val from = old.trim(); val to = new.trim()
        if (to.isEmpty()) return "اكتب اسم التصنيف"
        // A case-only rename such as "drinks" to "Drinks" returns null without changing anything.
        if (from.equals(to, ignoreCase = true)) return null
        // The taken check runs before the transaction and matches trimmed, case-insensitive names.
        val taken = d().rawQuery("SELECT 1 FROM ProductCategories WHERE TRIM(COALESCE(CategoryName,''))=TRIM(?) COLLATE NOCASE", arrayOf(to))
            .use { it.moveToFirst() }
        if (taken) return "يوجد تصنيف بهذا الاسم بالفعل"
        val now = now()
        tx {
            // The category row and its products' ProductType are renamed in one transaction.
            d().execSQL("UPDATE ProductCategories SET CategoryName=?, UpdatedAt=? WHERE TRIM(COALESCE(CategoryName,''))=TRIM(?) COLLATE NOCASE", arrayOf(to, now, from))
            d().execSQL("UPDATE Products SET ProductType=? WHERE TRIM(COALESCE(ProductType,''))=TRIM(?) COLLATE NOCASE", arrayOf(to, from))
        }
        log("category.renamed", "", to, 0, 0.0, "", "من «$from»")
        // The event is sent under the new name only, carrying the image stored for it.
        emit("category.upsert", JSONObject().put("name", to).put("updatedUtc", now).apply {
            categoryImage(to)?.let { put("imageB64", Base64.encodeToString(it, Base64.NO_WRAP)) }
        })
        return null
    }

    // نقل صنف إلى تصنيف آخر: يُعدّل ProductType ويُنشر حدث product.upsert
    // ببيانات الصنف كاملة.
    fun setProductCategory(code: String, cat: String) {
        // Reads the fields the product.upsert payload needs. Positions 0 to 8 are unpacked by
        // index below, with nullable limits kept as null.
        val p = d().rawQuery(
            "SELECT Name,WholesalePrice,SalePrice,ProductType,COALESCE(Supplier,''),AlertQuantity,MaxDiscount,COALESCE(ExpirationDate,''),ExpirationAlertDays FROM Products WHERE Code=?",
            arrayOf(code)
        ).use {
            if (!it.moveToFirst()) null else arrayOf<Any?>(
                it.getString(0) ?: "", it.getDouble(1), it.getDouble(2), it.getString(3) ?: "", it.getString(4),
                if (it.isNull(5)) null else it.getInt(5), if (it.isNull(6)) null else it.getDouble(6),
                it.getString(7), if (it.isNull(8)) null else it.getInt(8)
            )
        } ?: return
        val newCat = cat.trim(); val now = now()
        tx {
            // Only ProductType and UpdatedAt change locally. The emit's apply then updates this
            // row again with the same stamp.
            d().execSQL("UPDATE Products SET ProductType=?, UpdatedAt=? WHERE Code=?", arrayOf(newCat, now, code))
        }
        val productName = p[0] as String
        val oldCat = p[3] as String
        log("product.edited", code, productName, 0, 0.0, "", "التصنيف: «$oldCat» ← «$newCat»")
        // Every stored field is resent, so devices overwrite with complete values. Stock is not
        // part of the payload, and unset limits are left out.
        emit("product.upsert", JSONObject()
            .put("code", code).put("name", productName).put("wholesalePrice", p[1] as Double).put("salePrice", p[2] as Double)
            .put("productType", newCat).put("supplier", p[4] as String)
            .put("expirationDate", p[7] as String)
            .apply { (p[8] as Int?)?.let { put("expirationAlertDays", it) } }
            .apply { (p[5] as Int?)?.let { put("alertQuantity", it) } }
            .apply { (p[6] as Double?)?.let { put("maxDiscount", it) } }
            .put("updatedUtc", now))
    }

    // إزالة صورة التصنيف فقط (يبقى التصنيف موجوداً)، ويُنشر النزع بوسم صريح (imageRemoved).
    fun clearCategoryImage(name: String) {
        // A blank name returns without doing anything. The UPDATE matches the trimmed name
        // exactly, not case-insensitively.
        val n = name.trim(); if (n.isEmpty()) return
        val now = now()
        tx { d().execSQL("UPDATE ProductCategories SET ImageData=NULL, UpdatedAt=? WHERE CategoryName=?", arrayOf(now, n)) }
        // imageRemoved is the explicit signal the category.upsert handler needs to clear the image
        // on other devices.
        emit("category.upsert", JSONObject().put("name", n).put("updatedUtc", now).put("imageRemoved", true))
    }

    fun emitUserUpsert(payload: JSONObject) = tx {
        // The username goes in both the product code and product name fields of the log entry.
        val name = payload.optString("username"); log("user.flags.saved", name, name)
        emit("user.upsert", payload)
    }

    /* ===================== SHOP PROFILE ===================== */

    fun saveShopProfile(name: String, contact: String, address: String, currency: String, taxRate: Double,
                        logo: ByteArray?) = tx {
        // The whole profile is kept under the key shop.profile, and the emit's handler also writes
        // each field as its own shop.* key.
        val now = now()
        val profile = JSONObject().put("name", name).put("contact", contact).put("address", address)
            .put("currency", currency).put("taxRate", taxRate).put("updatedUtc", now)
        // The logo travels as single-line Base64. The handler stores it under shop.logoB64.
        if (logo != null) profile.put("logoB64", Base64.encodeToString(logo, Base64.NO_WRAP))
        d().execSQL("INSERT OR REPLACE INTO Meta(K,V) VALUES(?,?)", arrayOf("shop.profile", profile.toString()))
        emit("shop.profile", profile)
    }

    // روابط التواصل: تُحفظ المفاتيح المعروفة فقط (الفارغ يُحفظ نصاً فارغاً).
    fun saveShopSocial(social: Map<String, String>) {
        // Only these four keys are kept. Missing ones are stored as '', and the rest of the map is
        // ignored.
        val now = now()
        val clean = JSONObject()
        for (key in listOf("instagram", "facebook", "whatsapp", "x")) {
            clean.put(key, social[key]?.trim() ?: "")
        }
        clean.put("updatedUtc", now)
        tx { d().execSQL("INSERT OR REPLACE INTO Meta(K,V) VALUES(?,?)", arrayOf("shop.social", clean.toString())) }
        // Sends the blob inside shop.profile, where the handler's stamp check applies, and also as
        // its own shop.social event. Both write Meta shop.social.
        emit("shop.profile", JSONObject().put("social", clean).put("updatedUtc", now))
        emit("shop.social", clean)
    }

    // يعيد القيم غير الفارغة فقط؛ وخريطة فارغة إن لم يوجد حفظ أو تعذّرت القراءة.
    fun shopSocial(): Map<String, String> {
        // Missing or unparsable data gives an empty map.
        val raw = db.meta("shop.social") ?: return emptyMap()
        val o = try { JSONObject(raw) } catch (e: Exception) { return emptyMap() }
        val out = HashMap<String, String>()
        for (key in o.keys()) {
            // The stored updatedUtc stamp is non-empty, so it appears in the result next to the
            // links.
            val v = o.optString(key).trim()
            if (v.isNotEmpty()) out[key] = v
        }
        return out
    }

    fun saveReturnPolicy(enabled: Boolean, days: Int, conditions: String, allowPartial: Boolean) {
        val now = now()
        // days is clamped to 1..365, so 0 becomes 1 and 400 becomes 365. Conditions are trimmed
        // and cut to 1000 characters.
        val o = JSONObject().put("enabled", enabled).put("days", days.coerceIn(1, 365))
            .put("conditions", conditions.trim().take(1000))
            .put("allowPartial", allowPartial).put("updatedUtc", now)
        tx { d().execSQL("INSERT OR REPLACE INTO Meta(K,V) VALUES(?,?)", arrayOf("shop.returnPolicy", o.toString())) }
        // Travels inside shop.profile, whose handler skips it only when the local copy's stamp is
        // newer.
        emit("shop.profile", JSONObject().put("returnPolicy", o).put("updatedUtc", now))
    }

    // Returns null when no policy is stored or the stored text is not valid JSON.
    fun returnPolicy(): JSONObject? =
        db.meta("shop.returnPolicy")?.let { try { JSONObject(it) } catch (e: Exception) { null } }

    /* ===================== READ HELPERS ===================== */

    // يحوّل صفوف استعلام الأصناف إلى قائمة Prod.
    private fun readProducts(c: Cursor): List<Prod> =
        buildList {
            // Reads PRODUCT_COLS by position. Quantity is read as a double, and nullable limits
            // stay null.
            while (c.moveToNext()) {
                add(Prod(
                    c.getString(0),
                    c.getString(1) ?: "",
                    c.getDouble(2),
                    c.getDouble(3),
                    c.getDouble(4),
                    if (c.isNull(5)) null else c.getInt(5),
                    c.getString(6) ?: "",
                    c.getString(7) ?: "",
                    if (c.isNull(8)) null else c.getDouble(8),
                    c.getString(9) ?: "",
                    if (c.isNull(10)) null else c.getInt(10)
                ))
            }
        }

    // Products of one category, one page at a time. The exact COLLATE NOCASE
    // match runs first; only on the first page, and only when it finds
    // nothing, the whitespace-insensitive match runs as a fallback for
    // categories stored with stray padding.
    fun productsInCategory(cat: String, limit: Int, offset: Int): List<Prod> {
        val sql = "SELECT $PRODUCT_COLS FROM Products WHERE ProductType = ? COLLATE NOCASE " +
            "ORDER BY Name COLLATE NOCASE LIMIT ? OFFSET ?"
        val exact = d().rawQuery(sql, arrayOf(cat, limit.toString(), offset.toString())).use(::readProducts)
        // Example: a category stored as "Tea " misses the exact match for "Tea", so the first page
        // comes from the TRIM match.
        return if (exact.isEmpty() && offset <= 0) {
            val padded = "SELECT $PRODUCT_COLS FROM Products WHERE TRIM(COALESCE(ProductType,''))=TRIM(?) " +
                "COLLATE NOCASE ORDER BY Name COLLATE NOCASE LIMIT ? OFFSET ?"
            // Uses the same limit and offset as the exact query.
            d().rawQuery(padded, arrayOf(cat, limit.toString(), offset.toString())).use(::readProducts)
        } else exact
    }

    fun productsInCategoryCount(cat: String): Int {
        // Mirrors productsInCategory: the exact count is used when positive, otherwise the trimmed
        // match is counted.
        val exact = d().rawQuery(
            "SELECT COUNT(*) FROM Products WHERE ProductType = ? COLLATE NOCASE", arrayOf(cat),
        ).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }
        if (exact > 0) return exact
        return d().rawQuery(
            "SELECT COUNT(*) FROM Products WHERE TRIM(COALESCE(ProductType,''))=TRIM(?) " +
                "COLLATE NOCASE", arrayOf(cat),
        ).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }
    }

    // Delete a category: remove it from ProductCategories, then detach its
    // products (clearing ShowAsButton too). Both steps match the name ignoring
    // case and surrounding whitespace, so a ProductType that was never saved
    // as a category is handled as well.
    fun deleteCategory(name: String) = tx {
        // The log entry, the category delete and the product detach all share one tx.
        log("category.deleted", "", name)
        d().execSQL(
            "DELETE FROM ProductCategories WHERE TRIM(COALESCE(CategoryName,''))=TRIM(?) COLLATE NOCASE",
            arrayOf(name),
        )
        // Products of the category get ProductType '' and ShowAsButton 0.
        d().execSQL(
            "UPDATE Products SET ProductType='', ShowAsButton=0 " +
            "WHERE TRIM(COALESCE(ProductType,''))=TRIM(?) COLLATE NOCASE",
            arrayOf(name),
        )
    }

    // Skips blank names. Rows are ordered by the raw Name and returned trimmed.
    fun supplierNames(): List<String> =
        d().rawQuery(
            "SELECT TRIM(Name) FROM Suppliers WHERE TRIM(COALESCE(Name,''))<>'' ORDER BY Name COLLATE NOCASE", null,
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) add(cursor.getString(0).orEmpty())
            }
        }

    // ── Operations ──────────────────────────────────────────────────────────

    // A received shipment: logs the movement with the level before and the
    // expected level after it, then emits the stock delta.
    fun receiveStock(code: String, qty: Number, reason: String = "receive"): Ev = tx {
        // before is null for an unknown code and shows as "null" in the log details.
        val before = stock(code)
        // Adds the quantity to the current stock. Example: stock 7, receiving 5, gives 12 in the
        // log.
        val after = (stock(code) ?: 0) + qty.toDouble()
        log("stock.adjusted", code, "", qty, 0.0, "", "$reason: $before \u2190 $after")
        // For an unknown code the stock.delta handler throws RetryLater. That propagates through
        // emit and tx, so the whole call fails and the log entry rolls back with it.
        emit("stock.delta", JSONObject().put("code", code).put("delta", qty).put("reason", reason))
    }

    // Resolves a payload's customer to our CustomerId: by SyncId first, then by
    // our own id, then (only when the payload has a SyncId) by phone among rows
    // without one. A row found by id or phone takes the payload's SyncId.
    private fun custRow(db: SQLiteDatabase, p: JSONObject): String? {
        // Both keys are trimmed, and a blank key skips its lookup.
        val syncId = p.optString("syncId").trim()
        val customerId = p.optString("customerId").trim()
        if (syncId.isNotEmpty()) {
            // A SyncId match returns at once and changes nothing.
            db.rawQuery("SELECT CustomerId FROM Customers WHERE SyncId=? LIMIT 1", arrayOf(syncId)).use { c ->
                if (c.moveToFirst()) c.getString(0) else null
            }?.let { return it }
        }
        if (customerId.isNotEmpty()) {
            val found = db.rawQuery("SELECT CustomerId FROM Customers WHERE CustomerId=? LIMIT 1", arrayOf(customerId)).use { c ->
                if (c.moveToFirst()) c.getString(0) else null
            }
            if (found != null) {
                if (syncId.isNotEmpty()) {
                    // Fills only an empty SyncId. A row matched by id that already carries a
                    // different SyncId keeps its own.
                    db.execSQL("UPDATE Customers SET SyncId=? WHERE CustomerId=? AND COALESCE(SyncId,'')=''", arrayOf(syncId, found))
                }
                return found
            }
        }
        // The phone fallback is tried only when the payload carries a SyncId for the row to adopt.
        val phone = if (syncId.isNotEmpty()) p.optString("phone").trim() else ""
        if (phone.isNotEmpty()) {
            // Only rows without a SyncId are candidates, so a phone match never takes over a
            // customer already linked to another SyncId.
            val found = db.rawQuery("SELECT CustomerId FROM Customers WHERE Phone=? AND COALESCE(SyncId,'')='' LIMIT 1", arrayOf(phone)).use { c ->
                if (c.moveToFirst()) c.getString(0) else null
            }
            if (found != null) {
                if (syncId.isNotEmpty()) {
                    db.execSQL("UPDATE Customers SET SyncId=? WHERE CustomerId=?", arrayOf(syncId, found))
                }
                return found
            }
        }
        return null
    }

    // A blank query matches every row. Otherwise name or phone must contain it. At most 300 rows
    // come back, ordered by name.
    fun customers(q: String = ""): List<Cust> {
        val like = "%${q.trim()}%"
        return d().rawQuery(
            "SELECT CustomerId,Name,Phone,Address,Balance FROM Customers " +
                "WHERE (?='' OR Name LIKE ? OR Phone LIKE ?) ORDER BY Name COLLATE NOCASE LIMIT 300",
            arrayOf(q.trim(), like, like),
        ).use { c ->
            val out = mutableListOf<Cust>()
            while (c.moveToNext()) out.add(Cust(c.getString(0), c.getString(1) ?: "",
                c.getString(2) ?: "", c.getString(3) ?: "", c.getDouble(4)))
            out
        }
    }

    // An exact match on the trimmed phone. With several matching rows, only one comes back.
    fun customerByPhone(phone: String): Cust? =
        d().rawQuery(
            "SELECT CustomerId,Name,Phone,Address,Balance FROM Customers WHERE Phone=? LIMIT 1", arrayOf(phone.trim()),
        ).use { c ->
            if (c.moveToFirst()) Cust(c.getString(0), c.getString(1) ?: "", c.getString(2) ?: "",
                c.getString(3) ?: "", c.getDouble(4)) else null
        }

    // A blank SyncId counts as none and gives null.
    fun customerSyncId(id: String): String? =
        d().rawQuery("SELECT SyncId FROM Customers WHERE CustomerId=?", arrayOf(id)).use { c ->
            if (c.moveToFirst()) c.getString(0)?.takeIf { it.isNotBlank() } else null
        }

    // A blank SyncId counts as none and gives null.
    fun supplierSyncId(id: String): String? =
        d().rawQuery("SELECT SyncId FROM Suppliers WHERE SupplierId=?", arrayOf(id)).use { c ->
            if (c.moveToFirst()) c.getString(0)?.takeIf { it.isNotBlank() } else null
        }

    // Puts our supplierId on a payload, with the supplier's SyncId alongside
    // it when one is known.
    @Throws(JSONException::class)
    internal fun withSuppId(o: JSONObject, id: String): JSONObject {
        // The SyncId lets suppRow on another device match even where SupplierIds differ.
        o.put("supplierId", id)
        val sid = supplierSyncId(id)
        if (sid != null) o.put("syncId", sid)
        return o
    }

    // Resolves a payload's supplier to our SupplierId: by SyncId first, then by
    // our own id.
    private fun suppRow(db: SQLiteDatabase, p: JSONObject): String? {
        // Unlike custRow, there is no phone fallback and no SyncId backfill.
        val syncId = p.optString("syncId").trim()
        if (syncId.isNotEmpty()) {
            db.rawQuery("SELECT SupplierId FROM Suppliers WHERE SyncId=?", arrayOf(syncId)).use { c ->
                if (c.moveToFirst()) return c.getString(0)
            }
        }
        val supplierId = p.optString("supplierId").trim()
        return if (supplierId.isNotEmpty())
            db.rawQuery("SELECT SupplierId FROM Suppliers WHERE SupplierId=?", arrayOf(supplierId)).use { c ->
                if (c.moveToFirst()) c.getString(0) else null
            } else null
    }

    // The SyncId lets custRow on another device match even where CustomerIds differ.
    internal fun withCustId(o: JSONObject, id: String): JSONObject {
        // Our id, and the customer's SyncId alongside it when one is known.
        o.put("customerId", id)
        val sid = customerSyncId(id)
        if (sid != null) o.put("syncId", sid)
        return o
    }

    // The whole SaveCustomerAction runs inside one tx, and its String result is returned. sell
    // uses it as the new customer's id.
    fun saveCustomer(id: String, name: String, phone: String, address: String): String =
        tx(SaveCustomerAction(id, this, name, phone, address))

    fun deleteCustomer(id: String): Ev = tx {
        // A missing customer or a null name gives '' in the log.
        val name = d().rawQuery(
            "SELECT Name FROM Customers WHERE CustomerId=?", arrayOf(id),
        ).use { c -> if (c.moveToFirst()) c.getString(0) else "" }
        log("customer.deleted", "", name ?: "")
        // The payload carries both the id and the SyncId so custRow can resolve the row on every
        // device.
        emit("customer.delete", withCustId(JSONObject(), id))
    }

    // ── Customers ──
    /** Records a customer payment: logs it and lowers the customer's balance by [amount]. */
    fun customerPayment(id: String, amount: Double, note: String) = tx<Unit> {
        // An id not found in customers() returns quietly, without a log entry or an event.
        val c = customers().firstOrNull { it.id == id } ?: return@tx
        // The customer's name goes in the product name field of the log entry. customerStatement
        // reads customer.payment rows by that field.
        log("customer.payment", "", c.name, 0, amount, "",
            "سداد: $amount" + if (note.isBlank()) "" else "، $note")
        // The negative delta lowers what the customer owes. Example: balance 100 with a payment of
        // 30 gives 70.
        emit("customer.delta",
            withCustId(JSONObject().put("delta", -amount).put("reason", "payment"), id))
    }

    // ── Suppliers ──

    fun suppliers(q: String = ""): List<Supp> {
        // Like customers(), but also searches company, and returns at most 300 rows.
        val t = q.trim()
        val like = "%$t%"
        return d().rawQuery(
            "SELECT SupplierId,Name,Phone,Company,Balance FROM Suppliers " +
                "WHERE (?='' OR Name LIKE ? OR Phone LIKE ? OR Company LIKE ?) " +
                "ORDER BY Name COLLATE NOCASE LIMIT 300",
            arrayOf(t, like, like, like),
        ).use { c ->
            val out = mutableListOf<Supp>()
            while (c.moveToNext()) {
                out.add(Supp(c.getString(0), c.getString(1) ?: "", c.getString(2) ?: "", c.getString(3) ?: "", c.getDouble(4)))
            }
            out
        }
    }

    /** Adds or edits a supplier; a blank [id] mints a new one. Returns the supplier's id. */
    fun saveSupplier(id: String, name: String, phone: String, company: String): String = tx {
        // A blank id gets a 32-character hex id from a random UUID with its dashes removed.
        val supplierId = id.ifBlank { UUID.randomUUID().toString().replace("-", "") }
        // INSERT OR IGNORE creates a missing row with balance 0. The UPDATE then sets the fields
        // on either a new or an existing row, so an existing balance is never touched.
        d().execSQL(
            "INSERT OR IGNORE INTO Suppliers (SupplierId,Name,Phone,Company,Balance) VALUES (?,?,?,?,0)",
            arrayOf(supplierId, name.trim(), phone.trim(), company.trim()),
        )
        d().execSQL(
            "UPDATE Suppliers SET Name=?,Phone=?,Company=? WHERE SupplierId=?",
            arrayOf(name.trim(), phone.trim(), company.trim(), supplierId),
        )
        supplierId
    }

    /** The supplier's stored image, or null when missing, blank or undecodable. */
    fun supplierImage(id: String): ByteArray? =
        db.meta("supplier.image.$id")
            ?.takeIf { it.isNotBlank() }
            ?.let { runCatching { Base64.decode(it, Base64.NO_WRAP) }.getOrNull() }

    /** Stores the supplier's image as Base64 metadata; null clears it. */
    fun saveSupplierImage(id: String, image: ByteArray?) {
        // A null image is stored as '', which supplierImage treats as no image.
        tx {
            db.setMeta("supplier.image.$id", image?.let { Base64.encodeToString(it, Base64.NO_WRAP) } ?: "")
        }
    }

    /** Deletes a supplier: logs it and emits a supplier.delete event with its id and name. */
    fun deleteSupplier(id: String): Ev = tx {
        // A missing supplier or a null name gives '' in the log and in the payload.
        val name = d().rawQuery("SELECT Name FROM Suppliers WHERE SupplierId=?", arrayOf(id))
            .use { c -> if (c.moveToFirst()) c.getString(0) else "" } ?: ""
        log("supplier.deleted", "", name)
        // The payload carries the id but no SyncId, so suppRow on other devices matches by
        // SupplierId alone.
        emit("supplier.delete", JSONObject().put("supplierId", id).put("name", name))
    }

    /** Records a payment to a supplier as a SupplierPayments row. */
    fun supplierPayment(id: String, amount: Double, note: String = "") = tx<Unit> {
        // An id not found in suppliers() returns quietly, without a log entry or an event.
        val s = suppliers().firstOrNull { it.id == id } ?: return@tx
        log("supplier.payment", "", s.name, 0, amount, "",
            "دفع: $amount" + if (note.isBlank()) "" else "، $note")
        val cal = Calendar.getInstance()
        // Local date and time, zero-padded. Example: 9:05:03 becomes "09:05:03".
        val d = String.format(Locale.US, "%04d-%02d-%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH))
        val t = String.format(Locale.US, "%02d:%02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND))
        // The row.supplierPayments handler lowers the balance of suppliers with this exact name by
        // PaymentAmount. Example: balance 50 paying 80 gives RemainingDebt 0 in the row.
        emit("row.supplierPayments", JSONObject()
            .put("table", "SupplierPayments")
            .put("row", JSONObject()
                .put("syncId", UUID.randomUUID().toString().replace("-", ""))
                .put("SupplierName", s.name)
                .put("PaymentDate", d).put("PaymentTime", t)
                .put("PaymentAmount", amount)
                // Remaining debt after this payment, never below zero.
                .put("RemainingDebt", Math.max(0.0, s.balance - amount))
                .put("Notes", note).put("PaymentType", "دفعة")))
    }

    /** Raise a supplier's debt manually. */
    fun supplierAddDebt(id: String, amount: Double, note: String = "") = tx<Unit> {
        // An unknown id returns quietly without logging.
        val s = suppliers().firstOrNull { it.id == id } ?: return@tx
        log("supplier.debt", "", s.name, 0, amount, "",
            "دين: $amount" + if (note.isBlank()) "" else "، $note")
        // The positive delta raises the supplier balance through the supplier.delta handler, and
        // withSuppId adds the SyncId.
        emit("supplier.delta",
            withSuppId(JSONObject().put("delta", amount).put("reason", "manual-debt").put("note", note),
                id))
    }

    /** Raise a customer's debt manually. */
    fun customerAddDebt(id: String, amount: Double, note: String = "") = tx<Unit> {
        // An unknown id returns quietly without logging.
        val c = customers().firstOrNull { it.id == id } ?: return@tx
        log("customer.debt", "", c.name, 0, amount, "",
            "دين: $amount" + if (note.isBlank()) "" else "، $note")
        // The positive delta raises the customer's balance. The customer.debt log entry appears as
        // a debit in customerStatement.
        emit("customer.delta",
            withCustId(JSONObject().put("delta", amount).put("reason", "manual-debt").put("note", note),
                id))
    }

    /** Current local date-time as yyyy-MM-ddTHH:mm:ss. */
    private fun nowLocal(): String {
        // Uses the device's default calendar and time zone.
        val c = Calendar.getInstance()
        return String.format(
            Locale.US,
            "%04d-%02d-%02dT%02d:%02d:%02d",
            c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
            c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY),
            c.get(Calendar.MINUTE), c.get(Calendar.SECOND),
        )
    }

    // ── Expenses ──
    /** Records a non-stock expense as an Expenses row on the chain. */
    fun addExpense(amount: Double, reason: String) = tx {
        // The amount is rounded once here and again in the payload, so the log and the row agree.
        log("expense.added", "", "", 0, Money.round(amount), "", reason)
        val now = nowLocal()
        // Cuts "yyyy-MM-ddTHH:mm:ss" into the date (first 10 characters) and the time (after the
        // 'T'). The handler joins them back with 'T' into Ts.
        val day = now.substring(0, 10)
        val time = now.substring(11)
        // The row.expenses handler stores Value as Amount and ExpenseName as Reason, keyed by this
        // syncId.
        emit("row.expenses", JSONObject().put("table", "Expenses").put("row",
            JSONObject().put("syncId", UUID.randomUUID().toString().replace("-", ""))
                .put("Date", day).put("Time", time).put("Value", Money.round(amount))
                .put("ExpenseName", reason.trim()).put("ExpenseType", "")
                .put("Notes", "").put("AccountType", "")
                .put("CreatedBy", actor()).put("CreatedAt", now)))
    }

    // The expense and stock queries, the sale recording with its stock, customer and
    // credit checks, and the sale log entry.

    fun expenses(day: String): List<Exp> =
        writableDatabase.rawQuery(
            "SELECT Amount,Reason,Ts FROM Expenses WHERE substr(Ts,1,10)=? ORDER BY Ts DESC", arrayOf(day)
        ).use { c -> buildList { while (c.moveToNext()) add(Exp(c.getDouble(0), c.getString(1).orEmpty(), c.getString(2).orEmpty())) } }

    /** Most recent expenses across all days. */
    fun recentExpenses(limit: Int = 300): List<Exp> =
        writableDatabase.rawQuery(
            "SELECT Amount,Reason,Ts FROM Expenses ORDER BY Ts DESC LIMIT $limit", null
        ).use { c -> buildList { while (c.moveToNext()) add(Exp(c.getDouble(0), c.getString(1).orEmpty(), c.getString(2).orEmpty())) } }

    // Quantity is read as an Int. The result is null when no product has this code.
    fun stock(code: String): Int? = writableDatabase.rawQuery(
        "SELECT Quantity FROM Products WHERE Code=?", arrayOf(code),
    ).use { c -> if (c.moveToFirst()) c.getInt(0) else null }

    /** @throws OutOfStock if a product is unknown or, with [enforceStock], any line exceeds stock.
     *  @throws CreditExceedsBalance if [creditUsed] is negative or exceeds the customer's available
     *  credit. @throws CreditNeedsCustomer if a customer is needed. */
    fun sell(
        lines: List<SaleLine>,
        paid: Double,
        paymentMethod: String = "كاش",
        customerName: String = "",
        discount: Double = 0.0,
        note: String = "",
        enforceStock: Boolean = true,
        customerPhone: String = "",
        toCredit: Boolean = false,
        creditUsed: Double = 0.0,
    ): String = tx {
        // The permission check runs first, before any stock or credit check.
        if (!mayCompleteSale()) throw SaleNotAllowed()
        // Sums repeated lines of one code. Example: two lines of code X with 2 and 3 give a need
        // of 5.
        val needByCode = lines.groupBy { it.code }.mapValues { (_, group) -> group.sumOf { it.qty } }
        // An unknown code fails even when enforceStock is false. Only the quantity check depends
        // on that flag.
        needByCode.forEach { (code, qty) -> stock(code).let { s -> if (s == null || (enforceStock && s < qty)) throw OutOfStock(code) } }
        // Invoice total after the extra discount, with tax applied.
        val grand = Tax.total(Money.round(lines.sumOf { Money.round(it.total) }) - discount, taxRate())
        // A customer is found only by exact phone. A blank phone means no customer.
        val byPhone = if (customerPhone.isBlank()) null else customerByPhone(customerPhone)
        // collected, change and creditGiven come from SaleMoney, each rounded to money precision.
        val collected = Money.round(SaleMoney.collected(paid, grand))
        val change = Money.round(SaleMoney.change(paid, grand, toCredit))
        val creditGiven = Money.round(SaleMoney.creditGiven(paid, grand, toCredit))
        // Leaving credit from the change, or drawing on credit, both need a customer found by
        // phone. A name alone is not enough.
        if (creditGiven > 0 && byPhone == null) throw CreditNeedsCustomer()
        if (creditUsed != 0.0 && byPhone == null) throw CreditNeedsCustomer()
        // A negative balance is credit the customer holds. Example: balance -20 gives 20
        // available, and balance 15 gives 0.
        val availableCredit = byPhone?.let { max(0.0, -it.balance) } ?: 0.0
        // The 0.005 tolerance absorbs rounding, so creditUsed 20.004 against 20 available passes.
        // A negative creditUsed is always rejected.
        if (creditUsed < 0 || creditUsed > availableCredit + 0.005)
            throw CreditExceedsBalance(creditUsed, availableCredit)

        // The invoice counter lives in Meta and rises by one per sale.
        val seq = (db.meta("invno")?.toLongOrNull() ?: 0L) + 1
        db.setMeta("invno", seq.toString())
        // Example: device code "K1" and counter 7 give "K1-0007". Past 9999 the number simply
        // grows longer.
        val invoiceNo = "$deviceCode-${seq.toString().padStart(4, '0')}"

        // Prices and discounts go into the payload rounded, and quantities go in as they are.
        val items = JSONArray()
        lines.forEach { l ->
            items.put(
                JSONObject()
                    .put("code", l.code).put("name", l.name).put("qty", l.qty)
                    .put("unitPrice", Money.round(l.unitPrice))
                    .put("wholesale", Money.round(l.wholesale))
                    .put("discount", Money.round(l.discount))
            )
        }
        // Example: grand 100, collected 60 and creditUsed 10 give 30 owed. The value is floored at
        // 0.
        val remaining = max(0.0, (grand - collected) - creditUsed)
        // Without a customer found by phone, an unpaid remainder is booked to the named customer,
        // who is created when no one by that name exists.
        val account = byPhone ?: if (remaining <= 0.0 || customerName.isBlank()) null else {
            // A match by name is case-insensitive. Only when nobody matches is a new customer
            // saved, with this name and the given phone.
            val name = customerName.trim()
            customers(name).firstOrNull { it.name.equals(name, ignoreCase = true) }
                ?: Cust(saveCustomer("", name, customerPhone.trim(), ""), name, customerPhone.trim(), "", 0.0)
        }
        // customerSyncId falls back to the CustomerId, or '' when there is no account.
        // saleCustomerId accepts either on the receiving side.
        val saleObject = JSONObject()
            .put("invoiceNumber", invoiceNo)
            .put("customerName", customerName)
            .put("customerPhone", customerPhone)
            .put("customerSyncId", account?.let { customerSyncId(it.id) } ?: account?.id ?: "")
            .put("account", grand)
            .put("paid", collected)
            .put("change", change)
            .put("credit", creditGiven)
            .put("creditUsed", Money.round(creditUsed))
            .put("remaining", Money.round(remaining))
            .put("paymentMethod", paymentMethod)
            .put("timestamp", now())
            .put("discount", Money.round(discount))
            .put("note", note)
            .put("items", items)
        // The returned event's id becomes the sale's SyncId and the refEventId of the follow-up
        // events.
        val sale = emit("sale.create", saleObject)

        // One stock delta per line, not per merged code. Example: two lines of code X give two
        // negative deltas.
        lines.forEach { line ->
            emit("stock.delta", JSONObject()
                .put("code", line.code)
                .put("delta", -line.qty)
                .put("reason", "sale")
                .put("refEventId", sale.eventId)
            )
        }
        // Deltas post only when a customer account exists. A remainder with no customer and no
        // name is not booked to anyone.
        account?.let { c ->
            if (remaining > 0) emit("customer.delta", withCustId(JSONObject()
                .put("delta", remaining)
                .put("reason", "sale")
                .put("refEventId", sale.eventId), c.id))
            // Change left as credit lowers the balance, making the store owe the customer.
            // Example: 5 of change left on balance 0 gives -5.
            if (creditGiven > 0.0) emit("customer.delta", withCustId(JSONObject()
                .put("delta", -creditGiven)
                .put("reason", "change-credit")
                .put("refEventId", sale.eventId), c.id))
            // Credit drawn moves the balance back up. Example: using 10 from balance -20 gives
            // -10.
            if (creditUsed > 0.0) emit("customer.delta", withCustId(JSONObject()
                .put("delta", creditUsed)
                .put("reason", "credit-used")
                .put("refEventId", sale.eventId), c.id))
        }
        // Each note part appears only when its amount is positive.
        val chNote = if (change > 0) "، الباقي: $change" else ""
        val useNote = if (creditGiven > 0) "، رصيد للعميل: $creditGiven" else ""
        val credNote = if (creditUsed > 0) "، من الرصيد: $creditUsed" else ""
        // The line count goes in the qty field and the invoice total in the amount field.
        log("sale", "", "", lines.size, grand, invoiceNo,
                "المدفوع: $collected$chNote$useNote$credNote، الطريقة: $paymentMethod، ${lines.joinToString("; ", transform = { "${it.name} x${it.qty}" })}")
        // The tx returns the invoice number as the result of sell.
        invoiceNo
    }

    // The customer and sales-return operations (returning one line, returning a whole
    // sale, and a summary of returns for a date).
    fun returnItem(saleId: String, code: String, name: String, unitPrice: Double, qty: Double, discount: Double) {
        tx {
            // The unit factor of the line being returned is used below to turn the returned units
            // into pieces of stock.
            val factor = writableDatabase.rawQuery(
                UNIT_FACTOR_EXACT_SQL,
                arrayOf(saleId, code, unitPrice.toString(), qty.toString()),
            ).use { c ->
                if (c.moveToFirst()) c.getDouble(0) else 1.0
            }
            // -1 stays when no line matches. The Quantity is read as an Int.
            var origQty = -1
            writableDatabase.rawQuery(
                "SELECT Quantity FROM SaleItems WHERE SaleId=? AND COALESCE(Code,'')=? " +
                    "AND UnitPrice=CAST(? AS REAL) AND Quantity>=CAST(? AS INTEGER) " +
                    "ORDER BY Quantity ASC LIMIT 1",
                arrayOf(saleId, code, unitPrice.toString(), qty.toString()),
            ).use { c ->
                if (c.moveToFirst()) origQty = c.getInt(0)
            }
            // Before throwing, Returns is checked so the caller can tell a line that was already
            // returned from one that never existed. Nothing has been written yet, so the rollback
            // loses nothing.
            if (origQty <= 0) {
                // هل الكود ده اترجع قبل كده من نفس الفاتورة؟
                val anyReturnForCode = run {
                    var count = 0
                    writableDatabase.rawQuery(
                        "SELECT COUNT(*) FROM Returns WHERE SaleId=? AND COALESCE(ProductCode,'')=?",
                        arrayOf(saleId, code),
                    ).use { c -> c.moveToFirst(); count = c.getInt(0) }
                    count
                } > 0
                throw ReturnLineMissing(code, anyReturnForCode)
            }
            // قيمة الفاتورة الأصلية وما دُفع منها
            var saleFound = false
            // The totals stay 0 and saleFound stays false when no Sales row has this SaleId.
            var invSync = ""; var invAccount = 0.0; var invPaid = 0.0; var invRemaining = 0.0
            writableDatabase.rawQuery(SALE_SYNC_SQL, arrayOf(saleId)).use { c ->
                if (c.moveToFirst()) {
                    saleFound = true
                    invSync = c.getString(0) ?: ""
                    invAccount = c.getDouble(1)
                    invPaid = c.getDouble(2)
                    invRemaining = c.getDouble(3)
                }
            }
            var invLineCount = 0
            writableDatabase.rawQuery("SELECT COUNT(*) FROM SaleItems WHERE SaleId=?", arrayOf(saleId))
                .use { c -> c.moveToFirst(); invLineCount = c.getInt(0) }
            // A whole-line return takes one line away. Example: 3 lines, returning all of one,
            // leaves 2. A partial return leaves 3.
            val remainingLines = invLineCount - if (origQty <= qty) 1 else 0
            // Falls back to the discount argument when the line cannot be read.
            var origLineDiscount = discount
            writableDatabase.rawQuery(
                "SELECT COALESCE(Discount,0) FROM SaleItems WHERE SaleId=? " +
                    "AND COALESCE(Code,'')=? AND UnitPrice=CAST(? AS REAL) AND Quantity>=CAST(? AS INTEGER) " +
                    "ORDER BY Quantity ASC LIMIT 1",
                arrayOf(saleId, code, unitPrice.toString(), qty.toString()),
            ).use { c ->
                if (c.moveToFirst()) origLineDiscount = c.getDouble(0)
            }
            // The sum of every line's net value, before any invoice-level discount or tax.
            var invoiceNet = 0.0
            writableDatabase.rawQuery(
                "SELECT COALESCE(SUM(Quantity*UnitPrice-COALESCE(Discount,0)),0) FROM SaleItems WHERE SaleId=?",
                arrayOf(saleId),
            ).use { c -> c.moveToFirst(); invoiceNet = c.getDouble(0) }
            // The line's discount is prorated to the returned quantity. Example: unit price 10,
            // returning 2 of 3, line discount 3, gives 20 - 2 = 18.
            val lineNet = unitPrice * qty - origLineDiscount * qty / origQty
            val returnTotal =
                if (saleFound && !(invoiceNet <= 0.0)) {
                    // نصيب السطر من قيمة الفاتورة حسب نسبة صافيه لصافي الفاتورة.
                    if (remainingLines <= 0 && origQty <= qty) {
                        // The last line of the sale, returned whole, takes back the entire
                        // remaining account.
                        Money.round(invAccount)
                    } else {
                        // The line's share of the account follows its share of the net. Example:
                        // account 100, lineNet 30, invoiceNet 120 gives 25, clamped between 0 and
                        // the account.
                        val debtShare = invAccount * lineNet / invoiceNet
                        Money.round(minOf(invAccount, maxOf(0.0, debtShare)))
                    }
                } else {
                    // With no sale row, or a non-positive net, the price times quantity minus the
                    // discount argument is used instead.
                    Money.round(maxOf(0.0, unitPrice * qty - discount))
                }
            val saleAfterPayload = JSONObject()
            // When no lines remain, the sale becomes a Return with every total at zero.
            if (remainingLines <= 0) {
                saleAfterPayload
                    .put("operationType", "Return")
                    .put("account", 0.0)
                    .put("paid", 0.0)
                    .put("remaining", 0.0)
            } else {
                // The part of the return beyond the unpaid remainder comes out of the paid amount.
                // Example: return 25 with remaining 10 lowers paid by 15, sets remaining to 0 and
                // leaves account at 75.
                val paidReturned = Money.round(maxOf(0.0, returnTotal - invRemaining))
                saleAfterPayload
                    .put("operationType", "Sale")
                    .put("account", Money.round(maxOf(0.0, invAccount - returnTotal)))
                    .put("paid", Money.round(maxOf(0.0, invPaid - paidReturned)))
                    .put("remaining", Money.round(maxOf(0.0, invRemaining - returnTotal)))
            }
            // Local date and time, stored with the return for display and for returnsSummary.
            val n = Calendar.getInstance()
            val date = String.format(
                Locale.US,
                "%04d-%02d-%02d",
                n.get(Calendar.YEAR),
                n.get(Calendar.MONTH) + 1,
                n.get(Calendar.DAY_OF_MONTH),
            )
            val time = String.format(
                Locale.US,
                "%02d:%02d:%02d",
                n.get(Calendar.HOUR_OF_DAY),
                n.get(Calendar.MINUTE),
                n.get(Calendar.SECOND),
            )
            // lineQty carries the original quantity, so the handler deletes the line when qty
            // covers it and shrinks it otherwise.
            val ret = emit(
                "sale.return",
                JSONObject()
                    .put("syncId", UUID.randomUUID().toString().replace("-", ""))
                    .put("saleSyncId", invSync)
                    .put("saleId", saleId)
                    .put("code", code)
                    .put("name", name)
                    .put("unitPrice", unitPrice)
                    .put("qty", qty)
                    .put("lineQty", origQty)
                    .put("total", returnTotal)
                    .put("discount", discount)
                    .put("date", date)
                    .put("time", time)
                    .put("saleAfter", saleAfterPayload)
            )
            // Stock is restored in pieces. Example: returning 2 boxes with factor 12 adds 24.
            // Rounding handles fractional quantities.
            emit(
                "stock.delta",
                JSONObject()
                    .put("code", code)
                    .put("delta", Math.round(qty * factor).toInt())
                    .put("reason", "return")
                    .put("refEventId", ret.eventId)
            )
            // Only the unpaid part of the invoice can be taken off the customer's debt. Example:
            // return 25 against remaining 10 takes 10.
            val creditReturned = Money.round(minOf(returnTotal, invRemaining))
            if (creditReturned > 0.0) {
                // CustomerId من الفاتورة نفسها أولاً، وبعدين بالتليفون أو الاسم.
                // إذا تعذر التطابق نُسجل الحالة ولا نُفبرك دَينًا.
                var invCustomerId = ""
                var invCustomerPhone = ""
                var invCustomerName = ""
                writableDatabase.rawQuery(
                    "SELECT COALESCE(CustomerId,''),COALESCE(CustomerPhone,''),COALESCE(CustomerName,'') FROM Sales WHERE SaleId=?",
                    arrayOf(saleId),
                ).use { c ->
                    if (c.moveToFirst()) {
                        invCustomerId = c.getString(0) ?: ""
                        invCustomerPhone = c.getString(1) ?: ""
                        invCustomerName = c.getString(2) ?: ""
                    }
                }
                // Tried first: the CustomerId stored on the invoice, looked up through
                // customers().
                val customerMatch = invCustomerId.trim().takeIf { it.isNotBlank() }
                    ?.let { id -> customers().firstOrNull { it.id == id } }
                // Then by exact phone, then by case-insensitive name.
                val matched = customerMatch
                    ?: invCustomerPhone.takeIf { it.isNotBlank() }?.let { customerByPhone(it) }
                    ?: invCustomerName.trim().takeIf { it.isNotBlank() }?.let { name ->
                        customers(name).firstOrNull { it.name.equals(name, ignoreCase = true) }
                    }
                when {
                    // With no match the debt is left alone and only logged. When the match came
                    // from phone or name, a fallback entry is logged before the delta.
                    matched == null -> log(
                        "return.debt.unmatched", code, name, qty, creditReturned, saleId,
                        "العميل مش متطابق على الفاتورة، والدين ما اتخصمش"
                    )
                    customerMatch == null -> log(
                        "return.debt.fallback", code, name, qty, creditReturned, saleId,
                        "الفاتورة من غير CustomerId، اتطابق بالاسم أو التليفون"
                    )
                }
                // The negative delta lowers the matched customer's balance by the returned credit.
                matched?.let {
                    emit(
                        "customer.delta",
                        withCustId(
                            JSONObject()
                                .put("delta", -creditReturned)
                                .put("reason", "return")
                                .put("refEventId", ret.eventId),
                            it.id
                        )
                    )
                }
            }
            // Logged last, inside the same tx, with the priced return total.
            log("return.item", code, name, qty, returnTotal, saleId)
        }
    }

    /** إرجاع كامل فاتورة — سطر لكل صنف. */
    fun returnAll(saleId: String) {
        // Every line is returned inside one transaction, so a ReturnLineMissing on any line rolls
        // back all of them. Each returnItem call reads the sale afresh, so the last whole line
        // sees no lines remaining and takes back the rest of the account.
        tx {
            invoiceLines(saleId).forEach {
                // Each line is returned whole: its full quantity, unit price and discount.
                returnItem(saleId, it.code, it.name, it.unit, it.qty, it.discount)
            }
        }
    }

    // -------------------------------------------------------------- إحصائيات المرتجعات
    /** فواتير بها مرتجعات في يوم معيّن (yyyy-MM-dd). */
    fun returnsSummary(date: String): List<RetSum> =
        writableDatabase.rawQuery(
            "SELECT r.SaleId, COALESCE(NULLIF(s.ExternalInvoiceNumber,''), r.SaleId), " +
                "COALESCE(s.CustomerName,''), COALESCE(s.CustomerPhone,''), " +
                "COALESCE(MIN(r.ReturnDate),''), ROUND(SUM(COALESCE(r.TotalPrice,0)),2), ROUND(SUM(COALESCE(r.Discount,0)),2) " +
                "FROM Returns r LEFT JOIN Sales s ON r.SaleId=s.SaleId " +
                "WHERE r.ReturnDate=? GROUP BY r.SaleId ORDER BY r.SaleId DESC", arrayOf(date)
        ).use { c ->
            val out = mutableListOf<RetSum>()
            while (c.moveToNext())
                // A blank external invoice number falls back to the SaleId through NULLIF. Totals
                // and discounts are summed per sale and rounded to two places.
                out += RetSum(c.getString(0) ?: "", c.getString(1) ?: "", c.getString(2) ?: "", c.getString(3) ?: "", c.getString(4) ?: "", c.getDouble(5), c.getDouble(6))
            out
        }

    fun returnLines(saleId: String): List<RetLine> {
        // Newest first by Id. Money columns are rounded to two places and missing text becomes ''.
        return d().rawQuery(
            "SELECT COALESCE(ReturnDate,''),COALESCE(ReturnTime,''),COALESCE(ProductCode,''),COALESCE(ProductName,''),ROUND(COALESCE(UnitPrice,0),2),COALESCE(Quantity,0),ROUND(COALESCE(Discount,0),2),ROUND(COALESCE(TotalPrice,0),2) FROM Returns WHERE SaleId=? ORDER BY Id DESC",
            arrayOf(saleId)
        ).use { c ->
            val out = ArrayList<RetLine>()
            while (c.moveToNext()) {
                out.add(
                    RetLine(
                        c.getString(0) ?: "", c.getString(1) ?: "", c.getString(2) ?: "", c.getString(3) ?: "",
                        c.getDouble(4), c.getInt(5), c.getDouble(6), c.getDouble(7)
                    )
                )
            }
            out
        }
    }

    fun products(q: String = "", limit: Int = 200, offset: Int = 0): List<Prod> {
        // Matches a substring of code or name. limit and offset are joined into the SQL as
        // numbers, and a blank query matches every product.
        val sql = "SELECT Code,Name,WholesalePrice,SalePrice,Quantity,AlertQuantity,ProductType,COALESCE(Supplier,''),MaxDiscount,COALESCE(ExpirationDate,''),ExpirationAlertDays FROM Products WHERE (?='' OR Code LIKE ? OR Name LIKE ?) ORDER BY Name COLLATE NOCASE LIMIT " +
            limit + " OFFSET " + offset
        // The same trimmed query fills the blank test and both LIKE patterns.
        val args = arrayOf(q.trim(), "%" + q.trim() + "%", "%" + q.trim() + "%")
        return d().rawQuery(sql, args).use { c ->
            val out = ArrayList<Prod>()
            while (c.moveToNext()) {
                out.add(
                    Prod(
                        c.getString(0),
                        c.getString(1) ?: "",
                        c.getDouble(2),
                        c.getDouble(3),
                        c.getDouble(4),
                        if (c.isNull(5)) null else c.getInt(5),
                        c.getString(6) ?: "",
                        c.getString(7) ?: "",
                        if (c.isNull(8)) null else c.getDouble(8),
                        c.getString(9) ?: "",
                        if (c.isNull(10)) null else c.getInt(10)
                    )
                )
            }
            out
        }
    }

    fun productsCount(q: String = ""): Int {
        val args = arrayOf(q.trim(), "%" + q.trim() + "%", "%" + q.trim() + "%")
        // Uses the same filter as products() without paging, so the two agree on which rows match.
        return d().rawQuery("SELECT COUNT(*) FROM Products WHERE (?='' OR Code LIKE ? OR Name LIKE ?)", args).use { c ->
            if (c.moveToFirst()) c.getInt(0) else 0
        }
    }

    // Column 1 falls back to column 0 when blank.
    private fun invFrom(c: Cursor): Inv = Inv(
        c.getString(0) ?: "",
        (c.getString(1) ?: "").ifBlank { c.getString(0) ?: "" },
        c.getString(2) ?: "",
        c.getString(3) ?: "",
        c.getDouble(4),
        c.getDouble(5),
        c.getString(6) ?: "",
        c.getDouble(7),
        c.getString(8) ?: "",
        c.getString(9) ?: "",
        c.getDouble(10),
        c.getString(11) ?: "",
        c.getDouble(12),
        c.getDouble(13),
        c.getDouble(14)
    )

    fun invoices(q: String = "", limit: Int = 200): List<Inv> {
        val like = "%" + q.trim() + "%"
        // Only rows with OperationType 'Sale' are listed, so a sale turned into 'Return' by a full
        // return drops out. Newest first, with Id breaking ties.
        val sql = "SELECT " + invCols +
            " FROM Sales WHERE OperationType='Sale' AND (?='' OR ExternalInvoiceNumber LIKE ? OR SaleId LIKE ? OR CustomerName LIKE ? OR CustomerPhone LIKE ?) ORDER BY Timestamp DESC, Id DESC LIMIT " +
            limit
        val args = arrayOf(q.trim(), like, like, like, like)
        return d().rawQuery(sql, args).use { c ->
            val out = ArrayList<Inv>()
            while (c.moveToNext()) out.add(invFrom(c))
            out
        }
    }

    fun saleOperationType(saleId: String): String? {
        // Returns '' for a NULL type and null when no sale has this id.
        return d().rawQuery("SELECT COALESCE(OperationType,'') FROM Sales WHERE SaleId=? LIMIT 1", arrayOf(saleId)).use { c ->
            if (c.moveToFirst()) c.getString(0) else null
        }
    }

    fun customerStatement(c: Cust, limit: Int = 300): List<StmtLine> {
        // Parses a local timestamp (UTC when it ends with "Z"); 0 when it cannot be parsed.
        fun epochOf(s: String): Long {
            // A timestamp ending in "Z" is parsed as UTC, others in the device's time zone.
            // Fractions are cut at '.', and an unparsable value gives 0.
            var epoch = 0L
            try {
                val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
                if (s.endsWith("Z")) format.timeZone = TimeZone.getTimeZone("UTC")
                val date = format.parse(s.substringBefore('.'))
                if (date != null) epoch = date.time
            } catch (e: Exception) {
            }
            return epoch
        }

        // Sales are matched by a substring of name or phone, using the phone when the customer has
        // one and the name otherwise.
        val key = if (c.phone.isNotBlank()) c.phone else c.name
        val like = "%" + key.trim() + "%"
        val out = ArrayList<StmtLine>()
        d().rawQuery(
            "SELECT Timestamp,ExternalInvoiceNumber,AccountValue,PaidValue,PaymentMethod FROM Sales WHERE OperationType='Sale' AND (CustomerName LIKE ? OR CustomerPhone LIKE ?) ORDER BY Timestamp, Id LIMIT " +
                limit,
            arrayOf(like, like)
        ).use { cur ->
            while (cur.moveToNext()) {
                val ts = cur.getString(0) ?: ""
                val epoch = epochOf(ts)
                val label = "فاتورة " + (cur.getString(1) ?: "")
                val note = cur.getString(4) ?: ""
                out.add(StmtLine(epoch, ts, label, note, cur.getDouble(2), cur.getDouble(3)))
            }
        }
        // Payments and manual debts come from log rows whose product name field holds the
        // customer's exact name, as customerPayment and customerAddDebt write them.
        d().rawQuery(
            "SELECT LocalDate,LocalTime,Action,Amount,Details FROM ActivityLog WHERE Action IN ('customer.payment','customer.debt') AND ProductName=? ORDER BY LocalDate, LocalTime LIMIT " +
                limit,
            arrayOf(c.name)
        ).use { cur ->
            while (cur.moveToNext()) {
                val ts = (cur.getString(0) ?: "") + "T" + (cur.getString(1) ?: "")
                val isDebt = cur.getString(2) == "customer.debt"
                val epoch = epochOf(ts)
                val label = if (isDebt) "دين" else "دفعة"
                val note = cur.getString(4) ?: ""
                // A debt shows as a debit and a payment as a credit, each from the log's amount.
                val debit = if (isDebt) cur.getDouble(3) else 0.0
                val credit = if (!isDebt) cur.getDouble(3) else 0.0
                out.add(StmtLine(epoch, ts, label, note, debit, credit))
            }
        }
        // Sales and log entries are merged by time. Unparsable timestamps sort first at 0.
        return out.sortedBy { it.epoch }
    }

    fun invoiceByNumber(n: String): Inv? {
        // Matches either the external number or the local SaleId, whatever the operation type.
        return d().rawQuery("SELECT " + invCols + " FROM Sales WHERE ExternalInvoiceNumber=? OR SaleId=? LIMIT 1", arrayOf(n, n)).use { c ->
            if (c.moveToFirst()) invFrom(c) else null
        }
    }

    fun saleSyncId(n: String): String? {
        // null when no sale matches, or when the match has no SyncId.
        return d().rawQuery("SELECT SyncId FROM Sales WHERE ExternalInvoiceNumber=? OR SaleId=? LIMIT 1", arrayOf(n, n)).use { c ->
            if (c.moveToFirst()) c.getString(0) else null
        }
    }

    fun invoiceLines(saleId: String): List<InvLine> {
        // Ordered by Id, the order in which insertSale added the lines. The unit defaults to ''
        // and the factor to 1.
        return d().rawQuery(
            "SELECT Code,Name,Quantity,UnitPrice,Discount,COALESCE(Unit,''),COALESCE(UnitFactor,1) FROM SaleItems WHERE SaleId=? ORDER BY Id",
            arrayOf(saleId)
        ).use { c ->
            val out = ArrayList<InvLine>()
            while (c.moveToNext()) {
                out.add(
                    InvLine(
                        c.getString(0) ?: "", c.getString(1) ?: "", c.getDouble(2), c.getDouble(3), c.getDouble(4),
                        c.getString(5) ?: "", c.getDouble(6)
                    )
                )
            }
            out
        }
    }

    fun image(code: String): ByteArray? {
        val c = d().rawQuery("SELECT ImageData FROM Products WHERE Code=?", arrayOf(code))
        // null when the product is missing or has no image.
        c.use { return if (it.moveToFirst() && !it.isNull(0)) it.getBlob(0) else null }
    }

    fun imageVersion(code: String): String {
        // Changes whenever UpdatedAt or the image size changes. Example: "stamp:2048". An unknown
        // code gives ''.
        return d().rawQuery("SELECT COALESCE(UpdatedAt,''), COALESCE(LENGTH(ImageData),0) FROM Products WHERE Code=?", arrayOf(code)).use { c ->
            if (c.moveToFirst()) c.getString(0) + ":" + c.getLong(1) else ""
        }
    }

    // products() does a substring search, so the exact code check picks the match. The search is
    // capped at 200 rows.
    fun product(code: String): Prod? = products(code).firstOrNull { it.code == code }

    // Queued sync events that have not been pushed yet, in queue order.
    @Throws(JSONException::class)
    fun pending(): List<Ev> {
        // Ordered by the queue's Seq column. A malformed stored JSON throws JSONException out of
        // this call.
        return d().rawQuery("SELECT Json FROM DriveSyncQueue WHERE Pushed=0 ORDER BY Seq", null).use { c ->
            val out = ArrayList<Ev>()
            while (c.moveToNext()) out.add(Ev.fromJson(JSONObject(c.getString(0))))
            out
        }
    }

    fun markPushed(id: String) {
        // Sets only the flag, so the event stays in the queue table.
        d().execSQL("UPDATE DriveSyncQueue SET Pushed=1 WHERE EventId=?", arrayOf(id))
    }

    // حفظ فاتورة مؤجلة مع أسطرها وإطلاق حدثها
    fun hold(number: String, customer: String, lines: List<SaleLine>): Ev = tx {
        // Prices are stored as they are, without the rounding sell applies.
        val items = JSONArray()
        for (line in lines) {
            items.put(
                JSONObject().put("code", line.code).put("name", line.name).put("qty", line.qty)
                    .put("unitPrice", line.unitPrice).put("wholesale", line.wholesale).put("discount", line.discount)
            )
        }
        val syncId = UUID.randomUUID().toString()
        val createdAt = Fmt.iso(Date())
        // The local row is written first, and the emit's deferred.upsert handler then deletes and
        // rewrites it under the same SyncId.
        d().execSQL(
            "INSERT OR REPLACE INTO DeferredInvoices(SyncId,CreatedAt,InvoiceNumber,CustomerName,ItemsJson) VALUES(?,?,?,?,?)",
            arrayOf(syncId, createdAt, number, customer, items.toString())
        )
        emit(
            "deferred.upsert",
            JSONObject().put("syncId", syncId).put("createdAt", createdAt).put("invoiceNumber", number)
                .put("customerName", customer).put("items", items)
        )
    }

    fun held(): List<Triple<String, String, List<SaleLine>>> =
        d().rawQuery("SELECT InvoiceNumber,CustomerName,ItemsJson FROM DeferredInvoices ORDER BY CreatedAt", null).use { c ->
            val out = ArrayList<Triple<String, String, List<SaleLine>>>()
            while (c.moveToNext()) {
                // code, qty and unitPrice are required in each stored item, so a malformed row
                // throws out of this call.
                val array = JSONArray(c.getString(2))
                val invoiceNumber = c.getString(0)
                val customerName = c.getString(1) ?: ""
                val items = (0 until array.length()).map { i ->
                    val o = array.getJSONObject(i)
                    SaleLine(
                        o.getString("code"), o.optString("name"), o.getDouble("qty"), o.getDouble("unitPrice"),
                        o.optDouble("wholesale", 0.0), o.optDouble("discount", 0.0)
                    )
                }
                out.add(Triple(invoiceNumber, customerName, items))
            }
            out
        }

    fun heldAt(): Map<String, Long> =
        d().rawQuery("SELECT InvoiceNumber,CreatedAt FROM DeferredInvoices", null).use { c ->
            val out = HashMap<String, Long>()
            while (c.moveToNext()) {
                val number: String = c.getString(0)
                // A creation time that cannot be parsed gives 0. When two holds share a number,
                // the later row wins.
                out[number] = Fmt.parse(c.getString(1))?.time ?: 0L
            }
            out
        }

    // عدد المشتريات ومجموع المدفوع لكل اسم عميل مطبَّع
    fun purchaseStats(): Map<String, Pair<Int, Double>> =
        d().rawQuery(
            "SELECT LOWER(TRIM(COALESCE(CustomerName,''))), COUNT(*), COALESCE(SUM(PaidValue),0) FROM Sales WHERE OperationType='Sale' AND TRIM(COALESCE(CustomerName,''))<>'' GROUP BY 1",
            null
        ).use { c ->
            val out = HashMap<String, Pair<Int, Double>>()
            // Keyed by the lowercased, trimmed name, so name variants that differ only in case or
            // surrounding spaces add up together.
            while (c.moveToNext()) {
                val name: String = c.getString(0)
                out[name] = Pair(c.getInt(1), c.getDouble(2))
            }
            out
        }

    private fun ensureAdvisorTable() {
        // Created on demand before each use of the advisor table.
        d().execSQL("CREATE TABLE IF NOT EXISTS AdvisorExpected (Code TEXT PRIMARY KEY, ExpectedDate TEXT NOT NULL, UpdatedAt TEXT NOT NULL)")
    }

    // التاريخ المتوقع لكل رمز بالأيام منذ 1970؛ الرموز التي تبدأ بـ "__" صفوف داخلية
    fun advisorExpected(): Map<String, Long> {
        ensureAdvisorTable()
        val out = HashMap<String, Long>()
        d().rawQuery(
            "SELECT Code, ExpectedDate FROM AdvisorExpected WHERE ExpectedDate<>'' AND Code NOT LIKE '\\_\\_%' ESCAPE '\\'",
            null
        ).use { c ->
            while (c.moveToNext()) {
                // Each date is parsed at noon, so dividing by the 86,400,000 ms in a day lands on
                // that date for any time-zone offset under twelve hours. Rows whose date does not
                // parse are skipped.
                val date = Fmt.parse(c.getString(1) + "T12:00:00")
                if (date != null) {
                    val code: String = c.getString(0)
                    out[code] = date.time / 86_400_000L
                }
            }
        }
        return out
    }

    // توحيد الطابع الزمني إلى yyyy-MM-ddTHH:mm:ss.SSSZ، أو "" إن كان قصيراً
    fun advisorTs(raw: String): String {
        val s = raw.trim()
        // Anything shorter than "yyyy-MM-ddTHH:mm:ss" gives '', which applyAdvisorExpected
        // rejects.
        if (s.length < 19) return ""
        var ms = "000"
        // Fraction digits are padded or cut to three. Example: ".5" becomes ".500", ".1234"
        // becomes ".123", and no fraction gives ".000".
        if (s.length > 20 && s[19] == '.') {
            val frac = s.substring(20).takeWhile { it.isDigit() }
            ms = (frac + "000").substring(0, 3)
        }
        return s.substring(0, 19) + "." + ms + "Z"
    }

    internal fun advisorNowTs(): String = advisorTs(Fmt.iso(Date()))

    // An empty date is allowed and means the expected date was cleared.
    private fun advisorDateOk(s: String): Boolean =
        s.isEmpty() || Regex("\\d{4}-\\d{2}-\\d{2}").matches(s)

    // يُطبَّق التحديث فقط إن كان أحدث من المخزَّن
    fun applyAdvisorExpected(code: String, date: String, updatedUtc: String): Boolean {
        val key = code.trim()
        val ts = advisorTs(updatedUtc)
        val day = date.trim()
        // Rejects a blank code, an internal "__" code, an unusable timestamp or a malformed date.
        if (key.isEmpty() || key.startsWith("__") || ts.isEmpty() || !advisorDateOk(day)) return false
        ensureAdvisorTable()
        val previous: String = d().rawQuery("SELECT UpdatedAt FROM AdvisorExpected WHERE Code=?", arrayOf(key))
            .use { if (it.moveToFirst()) it.getString(0) else "" }
        // Applies only a strictly newer stamp. A resent row carrying its stored stamp is skipped.
        if (ts <= previous) return false
        d().execSQL(
            "INSERT OR REPLACE INTO AdvisorExpected(Code,ExpectedDate,UpdatedAt) VALUES(?,?,?)",
            arrayOf(key, day, ts)
        )
        return true
    }

    fun setAdvisorExpected(code: String, epochDay: Long?) {
        ensureAdvisorTable()
        // A null day becomes '', which clears the expectation on every device.
        val day = if (epochDay == null) {
            ""
        } else {
            val format = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            format.timeZone = TimeZone.getTimeZone("UTC")
            // The epoch day times 86,400,000 ms, plus 43,200,000 ms to land at noon UTC, is
            // formatted back as the date.
            format.format(Date(epochDay * 86_400_000L + 43_200_000L))
        }
        // The advisor.expected handler calls applyAdvisorExpected, so the local row is written by
        // this emit.
        tx {
            emit(
                "advisor.expected",
                JSONObject().put("code", code).put("expectedDate", day).put("updatedUtc", advisorNowTs())
            )
        }
    }

    // إعادة إرسال التواريخ المتوقعة مرة واحدة في اليوم
    fun advisorResyncDaily() {
        try {
            ensureAdvisorTable()
            val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
            val lastDay = d().rawQuery("SELECT ExpectedDate FROM AdvisorExpected WHERE Code='__resendDay'", null)
                .use { if (it.moveToFirst()) it.getString(0) else "" }
            // The "__resendDay" marker row stores the last day a resend ran.
            if (lastDay == today) return
            // 2,592,000,000 ms is 30 days. Dates from today on are resent, and so are clears
            // stamped within the last 30 days.
            val args = arrayOf(today, advisorTs(Fmt.iso(Date(System.currentTimeMillis() - 2_592_000_000L))))
            val rows = ArrayList<Triple<String, String, String>>()
            d().rawQuery(
                "SELECT Code,ExpectedDate,UpdatedAt FROM AdvisorExpected WHERE Code NOT LIKE '\\_\\_%' ESCAPE '\\' AND (ExpectedDate>=? OR (ExpectedDate='' AND UpdatedAt>=?))",
                args
            ).use { c ->
                while (c.moveToNext()) rows.add(Triple(c.getString(0), c.getString(1), c.getString(2)))
            }
            tx {
                for ((rowCode, expectedDate, updatedAt) in rows) {
                    // Rows go out with their stored stamps, so a device already holding them skips
                    // them.
                    emit(
                        "advisor.expected",
                        JSONObject().put("code", rowCode).put("expectedDate", expectedDate).put("updatedUtc", updatedAt)
                    )
                }
                // The marker is updated in the same transaction as the resends. The "__" prefix
                // keeps it out of every advisor query.
                d().execSQL(
                    "INSERT OR REPLACE INTO AdvisorExpected(Code,ExpectedDate,UpdatedAt) VALUES('__resendDay',?,?)",
                    arrayOf(today, advisorNowTs())
                )
            }
        } catch (e: Exception) {
            // إعادة الإرسال اختيارية: يُتجاهل الفشل
        }
    }

    // الأسماء المكررة: أكبر العددين بين جدول العملاء والمبيعات
    fun sameNameCounts(): Map<String, Int> {
        val out = HashMap<String, Int>()
        // Counts customers sharing a lowercased, trimmed name.
        d().rawQuery(
            "SELECT LOWER(TRIM(Name)), COUNT(*) FROM Customers WHERE TRIM(COALESCE(Name,''))<>'' GROUP BY 1 HAVING COUNT(*)>1",
            null
        ).use { c ->
            while (c.moveToNext()) {
                val name: String = c.getString(0)
                out[name] = c.getInt(1)
            }
        }
        // Also counts distinct CustomerIds used on sales under the same name.
        d().rawQuery(
            "SELECT LOWER(TRIM(CustomerName)), COUNT(DISTINCT CustomerId) FROM Sales WHERE TRIM(COALESCE(CustomerName,''))<>'' AND TRIM(COALESCE(CustomerId,''))<>'' GROUP BY 1 HAVING COUNT(DISTINCT CustomerId)>1",
            null
        ).use { c ->
            while (c.moveToNext()) {
                val name: String = c.getString(0)
                // For each name, keeps the larger of the two counts.
                out[name] = maxOf(out[c.getString(0)] ?: 0, c.getInt(1))
            }
        }
        return out
    }

    fun advisorFacts(days: Int): List<AdvFact> {
        // The cutoff is compared with Timestamp as a string, so it depends on the same timestamp
        // format. At most 20,000 rows come back.
        val from = System.currentTimeMillis() - days * 86_400_000L
        return d().rawQuery(
            "SELECT i.SaleId, COALESCE(i.Code,''), i.Quantity, s.Timestamp FROM SaleItems i JOIN Sales s ON s.SaleId=i.SaleId WHERE s.OperationType='Sale' AND s.Timestamp >= ? LIMIT 20000",
            arrayOf(Fmt.iso(Date(from)))
        ).use { c ->
            val out = ArrayList<AdvFact>()
            while (c.moveToNext()) {
                val time = Fmt.parse(c.getString(3))?.time ?: 0L
                out.add(AdvFact(time, c.getString(0) ?: "", c.getString(1) ?: "", "", c.getInt(2)))
            }
            out
        }
    }

    fun unhold(number: String) = tx {
        // null or a blank SyncId means no event is emitted, though the local row is still deleted.
        val syncId = d().rawQuery("SELECT SyncId FROM DeferredInvoices WHERE InvoiceNumber=?", arrayOf(number)).use { if (it.moveToFirst()) it.getString(0) else null }
        d().execSQL("DELETE FROM DeferredInvoices WHERE InvoiceNumber=?", arrayOf(number))
        if (!syncId.isNullOrBlank()) emit("deferred.delete", JSONObject().put("syncId", syncId))
    }

    /** أسطر المبيعات خلال آخر N يوم. */
    fun salesLinesSince(days: Int): List<SaleRec> {
        // Includes every operation type, newest first, capped at 6000 lines. epochDay is the
        // parsed time divided by 86,400,000, and 0 when the time does not parse.
        val from = System.currentTimeMillis() - days * 86_400_000L
        val out = ArrayList<SaleRec>()
        d().rawQuery(
            "SELECT i.SaleId, COALESCE(i.Code,''), i.Quantity, s.Timestamp, COALESCE(s.CustomerId,''), " +
                    "COALESCE(s.CustomerName,''), i.Quantity*i.UnitPrice-COALESCE(i.Discount,0) " +
                    "FROM SaleItems i JOIN Sales s ON s.SaleId=i.SaleId WHERE s.Timestamp >= ? " +
                    "ORDER BY s.Timestamp DESC LIMIT 6000",  // أحدث 6000 سطر فقط
            arrayOf(Fmt.iso(Date(from)))
        ).use { c ->
            while (c.moveToNext()) {
                val date = Fmt.parse(c.getString(3))
                out.add(
                    SaleRec(
                        c.getString(0) ?: "", c.getString(1) ?: "", c.getDouble(2),
                        if (date == null) 0L else date.time / 86_400_000L,
                        c.getString(4) ?: "", date?.time ?: 0L, c.getString(5) ?: "", c.getDouble(6)
                    )
                )
            }
        }
        return out
    }

    // The expense and salary queries, the salary save, and the plain data holder classes
    // that the rest of the program reads.

    fun expensesSince(days: Int): List<Exp> {
        // The cutoff is compared with Ts as a string. At most 2000 rows come back.
        val cutoff = Fmt.iso(Date(System.currentTimeMillis() - days * 86_400_000L))
        val list = mutableListOf<Exp>()
        d().rawQuery(
            "SELECT Amount,Reason,Ts FROM Expenses WHERE Ts >= ? ORDER BY Ts DESC LIMIT 2000", arrayOf(cutoff)
        ).use { c -> while (c.moveToNext()) list.add(Exp(c.getDouble(0), c.getString(1) ?: "", c.getString(2) ?: "")) }
        return list
    }

    fun salaryRows(): Map<String, Sal> {
        val map = LinkedHashMap<String, Sal>()
        d().rawQuery(
            "SELECT Username, COALESCE(BasicSalary,0), COALESCE(Deductions,0), COALESCE(IsPaid,0), COALESCE(Notes,''), COALESCE(PaymentDate,'') FROM EmployeeSalaries", null
        ).use { c -> while (c.moveToNext())
            // Keyed by the lowercased username, which matches the case-insensitive lookups in the
            // salary handlers.
            map[(c.getString(0) ?: "").lowercase()] = Sal(c.getString(0) ?: "", c.getDouble(1), c.getDouble(2), c.getInt(3) == 1, c.getString(4) ?: "", c.getString(5) ?: "") }
        return map
    }

    fun saveSalary(username: String, basic: Double, deductions: Double, paid: Boolean) = tx {
        val now = now()
        // On conflict, an existing row keeps its Notes, PaymentDate and approval fields here. The
        // emit's handler then sees an equal stamp and rewrites every column from the payload.
        d().execSQL(
            "INSERT INTO EmployeeSalaries (Username,BasicSalary,Deductions,Notes,PaymentDate,IsApproved,ApprovedAt,IsPaid,PaidAt,UpdatedAt) VALUES (?,?,?,'',?,1,?,?,?,?) " +
            "ON CONFLICT(Username) DO UPDATE SET BasicSalary=excluded.BasicSalary, Deductions=excluded.Deductions, IsPaid=excluded.IsPaid, PaidAt=excluded.PaidAt, UpdatedAt=excluded.UpdatedAt",
            arrayOf(username, basic, deductions, now, now, if (paid) 1 else 0, if (paid) now else null, now))
        emit("salary.upsert", JSONObject().put("username", username).put("basicSalary", basic)
            .put("deductions", deductions).put("notes", "").put("paymentDate", now)
            .put("isApproved", 1).put("approvedAt", now).put("isPaid", if (paid) 1 else 0)
            .put("paidAt", if (paid) now else "").put("updatedUtc", now))
        // The username goes in the product code field of the log entry.
        log("salary.saved", username, "راتب")
    }

    class Exp(val amount: Double, val reason: String, val ts: String)
    // net is basic minus deductions. Example: 3000 with 250 deducted gives 2750.
    class Sal(val username: String, val basic: Double, val deductions: Double, val isPaid: Boolean, val notes: String, val paymentDate: String) { val net get() = basic - deductions }
    // balance is the supplier's Balance column, which supplier.delta raises and payments lower.
    class Supp(val id: String, val name: String, val phone: String, val company: String, val balance: Double)
    /** عميل: الاسم والتليفون والعنوان والرصيد. */
    class Cust(val id: String, val name: String, val phone: String, val address: String, val balance: Double)

    // number falls back to saleId when the external number is blank, as invFrom fills it.
    class Inv(
        val saleId: String, val number: String, val customer: String, val phone: String, val account: Double,
        val paid: Double, val method: String, val remaining: Double, val ts: String, val cashier: String,
        val discount: Double, val note: String, val change: Double = 0.0, val credit: Double = 0.0,
        val creditUsed: Double = 0.0
    )

    class InvLine(
        val code: String, val name: String, qty: Number, val unit: Double, val discount: Double,
        val unitLabel: String = "", val unitFactor: Double = 1.0
    ) {
        /**
         * Any Number is accepted and kept as a double.
         */
        val qty: Double = qty.toDouble()
        // Quantity converted to single pieces through the unit's factor
        val pieces: Int get() = Math.round(qty * unitFactor).toInt()
        /**
         * Example: 3 at 10 with discount 2 gives 28.
         */
        val total: Double get() = qty * unit - discount
    }

    // qty holds the stock quantity. Null limits mean the product has none set.
    class Prod(
        val code: String, val name: String, val wholesale: Double, val sale: Double, val qty: Double,
        val alertQty: Int?, val type: String, val supplier: String = "", val maxDiscount: Double? = null,
        val expirationDate: String = "", val expirationAlertDays: Int? = null
    )

    // qty is the returned quantity read as an Int, and total is the return's priced amount.
    class RetLine(
        val date: String, val time: String, val code: String, val name: String, val unit: Double,
        val qty: Int, val discount: Double, val total: Double
    )

    // total and discount are the day's sums for one sale, rounded to two places.
    class RetSum(
        val saleId: String, val number: String, val customer: String, val phone: String, val date: String,
        val total: Double, val discount: Double
    )

    // epochDay and atMillis are 0 when the sale time could not be parsed.
    class SaleRec(
        val saleId: String, val code: String, val qty: Double, val epochDay: Long, val customerId: String,
        val atMillis: Long = 0L, val customerName: String = "", val lineTotal: Double = 0.0
    )

    // epoch is milliseconds, and 0 sorts first. debit and credit are never both non-zero for one
    // line.
    class StmtLine(val epoch: Long, val ts: String, val label: String, val note: String, val debit: Double, val credit: Double)
}
