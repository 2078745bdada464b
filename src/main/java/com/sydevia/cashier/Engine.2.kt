package com.sydevia.cashier

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import org.json.JSONArray

/** The projection engine: applies synced events to the local database. */
internal class Engine(private val db: Db) {

    // ---------- the big event applier ----------
    private fun applyBody(w: SQLiteDatabase, e: Ev) {
        val p = e.payload
        when (e.type) {
            "sale.create" -> insertSale(w, e)

            "row.update", "row.expenses" -> {
                val row = p.optJSONObject("row") ?: p
                val table = p.optString("table").ifBlank { if (e.type == "row.expenses") "Expenses" else "" }
                if (table == "Expenses") {
                    val cv = ContentValues()
                    cv.put("SyncId", row.optString("syncId").ifBlank { e.eventId }); cv.put("Amount", row.optDouble("Value", row.optDouble("value", 0.0))); cv.put("Reason", row.optString("ExpenseName").ifBlank { row.optString("Notes") })
                    cv.put("", (row.optString("Date") + "" + row.optString("Time")).trimEnd(*charArrayOf()).ifBlank { row.optString("CreatedAt", e.createdAtUtc).replace(' ', 'T') })
                    w.insertWithOnConflict("Expenses", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
                }
            }
            "row.delete" -> {
                if (p.optString("table") == "Expenses") w.execSQL("DELETE FROM Expenses WHERE SyncId=?", arrayOf<Any>(p.optString("syncId")))
            }

            "row.treasury" -> {
                val r0 = p.optJSONObject("row") ?: p
                val extRaw = r0.optString("ExternalKey")
                val cv = ContentValues()
                cv.put("SyncId", r0.optString("syncId").ifBlank { e.eventId })
                cv.put("TransactionDate", r0.optString("TransactionDate"))
                cv.put("TransactionTime", r0.optString("TransactionTime"))
                cv.put("AccountType", r0.optString("AccountType"))
                cv.put("EntryType", r0.optString("EntryType"))
                cv.put("ReferenceId", r0.optString("ReferenceId"))
                cv.put("SaleSyncId", r0.optString("saleSyncId"))
                cv.put("PartyName", r0.optString("PartyName"))
                cv.put("ExpenseName", r0.optString("ExpenseName"))
                cv.put("ExpenseType", r0.optString("ExpenseType"))
                cv.put("Notes", r0.optString("Notes"))
                cv.put("Amount", r0.optDouble("Amount", 0.0))
                cv.put("SignedAmount", r0.optDouble("SignedAmount", 0.0))
                cv.put("ExternalKey", if (extRaw.isBlank()) "" else "${e.deviceId.take(4)}:$extRaw")
                cv.put("CashierName", r0.optString("CashierName"))
                cv.put("IsAutomatic", if (r0.optBoolean("IsAutomatic")) 1 else 0)
                cv.put("CreatedAt", r0.optString("CreatedAt"))
                w.insertWithOnConflict("TreasuryTransactions", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
            }

            "customer.upsert" -> {
                val updatedUtc = p.optString("updatedUtc", e.createdAtUtc)
                val eventSyncId = p.optString("syncId").trim()
                val matchedCustomerId = custRow(w, p)
                val id = matchedCustomerId ?: p.optString("customerId").trim().ifBlank { java.util.UUID.randomUUID().toString().replace("-","").take(10) }
                val cur = if (matchedCustomerId == null) null else w.rawQuery("SELECT Name,Phone,Address,UpdatedAt FROM Customers WHERE CustomerId=?", arrayOf(id)).use { c -> if (c.moveToFirst()) Array(4) { c.getString(it) ?: "" } else null }
                if (matchedCustomerId != null && eventSyncId.isNotEmpty()) w.execSQL("UPDATE Customers SET SyncId=? WHERE CustomerId=? AND COALESCE(SyncId,'')=''", arrayOf<Any?>(eventSyncId, id))
                if (cur == null || updatedUtc >= cur[3]) {
                    val name = p.optString("name", cur?.get(0) ?: ""); val phone = p.optString("phone", cur?.get(1) ?: ""); val addr = p.optString("address", cur?.get(2) ?: "")
                    w.execSQL("INSERT OR REPLACE INTO Customers(CustomerId,Name,Phone,Address,Balance,SyncId,UpdatedAt) VALUES(?,?,?,?,COALESCE((SELECT Balance FROM Customers WHERE CustomerId=?),0),?,?)",
                        arrayOf<Any?>(id, name, phone, addr, id, eventSyncId.ifEmpty { null }, updatedUtc))
                }
            }
            "customer.delta" -> {
                // RELATIVE ledger mutation: add delta to CURRENT balance — order-independent.

                val target = custRow(w, p)
                if (target == null) throw RetryLater("customer.delta: customer not here yet")
                val dlt = if (p.has("delta")) p.getDouble("delta") else if (p.has("remaining")) p.getDouble("remaining") else throw IllegalArgumentException("customer.delta: no delta in payload")
                w.execSQL("UPDATE Customers SET Balance = COALESCE(Balance,0) + ? WHERE CustomerId=?", arrayOf<Any>(Money.round(dlt), target!!))
            }
            "customer.delete" -> custRow(w, p)?.let { w.execSQL("DELETE FROM Customers WHERE CustomerId=?", arrayOf<Any>(it)) }
            "customer.setBalance" -> {
                // Absolute final balance for a customer, set by its CustomerId. Retry later if the
                // customer's row hasn't arrived yet instead of dropping the event.
                val balNum = if (p.has("balance")) p.getDouble("balance")
                             else if (p.has("totalRemaining")) p.getDouble("totalRemaining")
                             else throw IllegalArgumentException("customer.setBalance: no balance in payload")
                val target = custRow(w, p)
                if (target == null)
                    throw RetryLater("customer.setBalance for ${p.optString("syncId")}/${p.optString("customerId")}: customer not here yet")
                w.execSQL("UPDATE Customers SET Balance = ? WHERE CustomerId=?", arrayOf<Any>(balNum, target))
            }

            "supplier.upsert" -> {
                val updatedUtc = p.optString("updatedUtc", e.createdAtUtc)
                val eventSyncId = p.optString("syncId").trim()
                val syncIdForWrite = eventSyncId.ifBlank { null as String? }
                val target = suppRow(w, p)
                var id = target ?: p.optString("supplierId").trim(); var cur: String? = null
                if (id.isNotBlank()) cur = w.rawQuery("SELECT UpdatedAt FROM Suppliers WHERE SupplierId=?", arrayOf(id)).use { c -> if (c.moveToFirst()) (c.getString(0) ?: "") else null }
                if (cur == null || updatedUtc >= cur) {
                    val nm = p.optString("name"); val ph = p.optString("phone"); val co = p.optString("company")
                    w.execSQL("INSERT OR REPLACE INTO Suppliers(SupplierId,Name,Phone,Company,Balance,UpdatedAt,SyncId) VALUES(?,?,?,?,COALESCE((SELECT Balance FROM Suppliers WHERE SupplierId=?),0),?,?)",
                        arrayOf<Any?>(id, nm, ph, co, id, updatedUtc, syncIdForWrite))
                }
            }
            "supplier.delta" -> {
                val dlt = if (p.has("delta")) p.getDouble("delta") else -p.optDouble("paymentAmount", 0.0)
                if (p.optString("syncId").isBlank() && p.optString("supplierId").isBlank()) throw IllegalArgumentException("supplier.delta: no key in payload")
                val target = suppRow(w, p); if (target == null) throw RetryLater("supplier.delta: supplier not here yet")
                w.execSQL("UPDATE Suppliers SET Balance = COALESCE(Balance,0) + ? WHERE SupplierId=?", arrayOf<Any>(dlt, target!!))
            }
            "supplier.delete" -> suppRow(w, p)?.let { w.execSQL("DELETE FROM Suppliers WHERE SupplierId=?", arrayOf<Any>(it)) }

            "product.upsert" -> {
                val code = p.getString("code"); val updatedUtc = p.optString("updatedUtc", e.createdAtUtc)
                // tombstone check
                val tomb = w.rawQuery("SELECT DeletedAt FROM ProductTombstones WHERE Code=?", arrayOf(code)).use { c -> if (c.moveToFirst()) c.getString(0) else null }
                if (tomb != null && tomb >= updatedUtc) return
                val cur = w.rawQuery("SELECT UpdatedAt FROM Products WHERE Code=?", arrayOf(code)).use { c -> if (c.moveToFirst()) (c.getString(0) ?: "") else null }
                val cv = ContentValues()
                cv.put("Name", p.optString("name")); cv.put("WholesalePrice", p.optDouble("wholesalePrice", 0.0)); cv.put("SalePrice", p.optDouble("salePrice", 0.0))
                if (p.has("maxDiscount") && !p.isNull("maxDiscount")) cv.put("MaxDiscount", p.getDouble("maxDiscount"))
                if (p.has("alertQuantity") && !p.isNull("alertQuantity")) cv.put("AlertQuantity", p.getInt("alertQuantity"))
                cv.put("ProductType", p.optString(if (p.has("productType")) "productType" else "category"))
                cv.put("Supplier", p.optString("supplier")); cv.put("Phone", p.optString(if (p.has("phone")) "phone" else "supplierPhone"))
                cv.put("ShowAsButton", if (p.optBoolean("showAsButton")) 1 else 0); cv.put("ShowInCategory", if (p.optBoolean("showInCategory")) 1 else 0)
                if (p.has("expirationDate")) {
                    // Written only when the event carries the field, so payloads without it
                    // leave an existing expiration date untouched. Present-but-blank CLEARS it.
                    val exp = p.optString("expirationDate").trim()
                    if (exp.isEmpty()) cv.putNull("ExpirationDate") else cv.put("ExpirationDate", exp)
                }
                if (p.has("expirationAlertDays") && !p.isNull("expirationAlertDays"))
                    cv.put("ExpirationAlertDays", p.getInt("expirationAlertDays"))
                cv.put("UpdatedAt", updatedUtc)
                val b64 = p.optString("imageB64")?.takeIf { it.isNotEmpty() }
                if (b64 != null) try { cv.put("ImageData", android.util.Base64.decode(b64, android.util.Base64.DEFAULT)) } catch (_: Exception) {}
                if (cur == null) {
                    // A new product starts at zero stock.
                    cv.put("Code", code); cv.put("Quantity", 0); w.insert("Products", null, cv)
                    // A re-create supersedes an older delete tombstone.
                    w.delete("ProductTombstones", "Code=?", arrayOf(code))
                }
                else if (updatedUtc > cur || (updatedUtc == cur && e.deviceId > "")) {
                    if (updatedUtc >= cur) w.update("Products", cv, "Code=?", arrayOf(code))
                }
                return
            }
            "product.delete" -> {
                val code = p.getString("code"); val deletedUtc = p.optString("deletedUtc", e.createdAtUtc)
                val cur = w.rawQuery("SELECT UpdatedAt FROM Products WHERE Code=?", arrayOf(code)).use { c -> if (c.moveToFirst()) (c.getString(0) ?: "") else null }
                w.execSQL("INSERT OR REPLACE INTO ProductTombstones(Code,DeletedAt) VALUES(?,?)", arrayOf(code, deletedUtc))
                if (cur != null && deletedUtc >= cur) w.delete("Products", "Code=?", arrayOf(code))
            }
            "stock.delta" -> {
                val code = p.getString("code"); val dlt = p.getDouble("delta")
                w.execSQL("UPDATE Products SET Quantity = COALESCE(Quantity,0) + ? WHERE Code=?", arrayOf<Any>(dlt, code))
                val ch = w.rawQuery("SELECT changes()", null).use { if (it.moveToFirst()) it.getInt(0) else 0 }
                if (ch == 0) throw RetryLater("stock.delta for $code: product not here yet")
            }

            "sale.return" -> {
                val syncId = p.getString("syncId"); val saleSyncId = p.optString("saleSyncId")
                val saleId: String = if (saleSyncId.isBlank()) p.optString("saleId")
                    else w.rawQuery("SELECT SaleId FROM Sales WHERE SyncId=?", arrayOf(saleSyncId)).use { c -> if (c.moveToFirst()) c.getString(0) else null }
                        ?: throw IllegalStateException("sale.return: sale not here yet, retry later")
                val specificQty = p.getDouble("qty")
                val lineQty = p.optDouble("lineQty", specificQty)
                // Returning the whole line deletes it; a partial return shrinks the line
                // and prorates its discount.
                val ch = if (lineQty <= specificQty) {
                    w.execSQL("DELETE FROM SaleItems WHERE rowid = (SELECT rowid FROM SaleItems WHERE SaleId=? AND COALESCE(Code,'')=? AND Quantity=? AND UnitPrice=? LIMIT 1)",
                        arrayOf<Any>(saleId, p.getString("code"), lineQty, p.optDouble("unitPrice", 0.0)))
                    w.rawQuery("SELECT changes()", null).use { it.moveToFirst(); it.getInt(0) }
                } else {
                    w.execSQL("UPDATE SaleItems SET Discount=ROUND(COALESCE(Discount,0)*(Quantity-?)/Quantity,2), Quantity=Quantity-? WHERE rowid = (SELECT rowid FROM SaleItems WHERE SaleId=? AND COALESCE(Code,'')=? AND Quantity=? AND UnitPrice=? LIMIT 1)",
                        arrayOf<Any>(specificQty, specificQty, saleId, p.getString("code"), lineQty, p.optDouble("unitPrice", 0.0)))
                    w.rawQuery("SELECT changes()", null).use { it.moveToFirst(); it.getInt(0) }
                }
                // No matching sale line: record the refusal instead of applying the return.
                if (ch <= 0) {
                    logRefusal(w, p.getString("code") ?: "", p.optString("name") ?: "", p.getDouble("qty"), saleId)
                    return
                }
                val cv = ContentValues(); cv.put("SyncId", syncId); cv.put("ReturnDate", p.optString("date")); cv.put("ReturnTime", p.optString("time"))
                cv.put("SaleId", saleId); cv.put("ProductCode", p.getString("code")); cv.put("ProductName", p.optString("name"))
                cv.put("UnitPrice", p.optDouble("unitPrice", 0.0)); cv.put("Quantity", p.getDouble("qty"))
                cv.put("TotalPrice", p.optDouble("total", 0.0)); cv.put("Discount", p.optDouble("discount", 0.0))
                w.insertWithOnConflict("Returns", null, cv, SQLiteDatabase.CONFLICT_IGNORE)
                val after = p.optJSONObject("saleAfter")
                if (after != null)
                    w.execSQL("UPDATE Sales SET OperationType=?, AccountValue=?, PaidValue=?, RemainingValue=? WHERE SaleId=?",
                        arrayOf<Any>(after.optString("operationType", "Sale"), after.optDouble("account"), after.optDouble("paid"), after.optDouble("remaining"), saleId))
            }
            "sale.return.void" -> w.execSQL("DELETE FROM Returns WHERE SyncId=?", arrayOf<Any>(p.optString("syncId")))

            "removal.create" -> {
                val cv0 = ContentValues(); val k = p.optString("syncId").ifBlank { e.eventId }
                cv0.put("SyncId", k); cv0.put("ProductCode", p.optString("productCode")); cv0.put("ProductName", p.optString("productName"))
                cv0.put("Quantity", p.optInt("quantity")); cv0.put("UnitPrice", p.optDouble("unitPrice", 0.0))
                cv0.put("Reason", p.optString("reason"))
                cv0.put("", (p.optString("date") + "" + p.optString("time")).trimEnd(*charArrayOf()).ifBlank { e.createdAtUtc })
                w.insertWithOnConflict("Removals", null, cv0, SQLiteDatabase.CONFLICT_REPLACE)
            }

            "deferred.upsert" -> {
                val k = p.optString("syncId"); val arr = p.optJSONArray("items") ?: JSONArray()
                val inv = p.optString("invoiceNo").ifBlank { p.optString("invoiceNumber") }.ifBlank { "" + k.take(8) }
                w.execSQL("DELETE FROM DeferredInvoices WHERE SyncId=?", arrayOf<Any>(k))
                w.execSQL("INSERT OR REPLACE INTO DeferredInvoices(InvoiceNumber,CustomerName,CreatedAt,ItemsJson,SyncId) VALUES(?,?,?,?,?)",
                    arrayOf<Any>(inv, p.optString("customerName"), p.optString("createdAt", e.createdAtUtc), arr.toString(), k))
            }
            "deferred.delete" -> w.execSQL("DELETE FROM DeferredInvoices WHERE SyncId=?", arrayOf<Any>(p.optString("syncId")))

            "removal.delete" -> w.execSQL("DELETE FROM Removals WHERE SyncId=?", arrayOf<Any>(p.optString("syncId")))
            "row.supplierPayments" -> {
                val r0 = p.optJSONObject("row") ?: p
                w.execSQL("UPDATE Suppliers SET Balance = COALESCE(Balance,0) - ? WHERE Name=?", arrayOf<Any>(r0.optDouble("PaymentAmount", r0.optDouble("paymentAmount", 0.0)), r0.optString("SupplierName")))
            }

            "expense.add" -> { val cv0 = ContentValues(); cv0.put("SyncId", e.eventId); cv0.put("Amount", p.optDouble("amount", 0.0)); cv0.put("Reason", p.optString("reason")); cv0.put("", p.optString("", e.createdAtUtc)); w.insertWithOnConflict("Expenses", null, cv0, SQLiteDatabase.CONFLICT_IGNORE) }

            "shop.profile" -> {
                // Shop settings travel as a replicated event; each key is stored in Meta.
                // The timed sub-blobs (social, return policy) refuse to overwrite a NEWER
                // local copy.
                fun metaObjUpdatedAt(key: String) = try { org.json.JSONObject(db.meta(key) ?: "{}").optString("updatedUtc") } catch (_: Exception) { "" }
                val it = p.keys()
                while (it.hasNext()) {
                    val k = it.next(); val v = p.opt(k)
                    if (k == "updatedUtc") continue
                    if (k == "social" || k == "returnPolicy") {
                        val incoming = (v as? org.json.JSONObject)?.optString("updatedUtc").orEmpty()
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
                val local = try { org.json.JSONObject(db.meta("shop.social") ?: "{}").optString("updatedUtc") } catch (_: Exception) { "" }
                if (incoming.isNotEmpty() && local.isNotEmpty() && incoming < local) return
                w.execSQL("INSERT OR REPLACE INTO Meta(K,V) VALUES(?,?)", arrayOf<Any>("shop.social", p.toString()))
            }

            "activity.log" -> w.execSQL("INSERT OR IGNORE INTO ActivityLog(EventKey,TsUtc,LocalDate,LocalTime,Actor,DeviceCode,Action,ProductCode,ProductName,Qty,Amount,InvoiceNumber,Details) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)",
                arrayOf<Any?>(p.optString("eventKey", e.eventId), p.optString("tsUtc", e.createdAtUtc), p.optString("localDate"),
                    p.optString("localTime"), p.optString("actor"), p.optString("deviceCode"), p.optString("action"),
                    p.optString("productCode"), p.optString("productName"), p.optInt("qty"),
                    p.optDouble("amount", 0.0), p.optString("invoiceNumber"), p.optString("details")))

            "advisor.expected" -> applyAdvisorExpected(p.optString("code"), p.optString("expectedDate"), p.optString("updatedUtc"))

            "category.upsert" -> {
                val name = p.getString("name"); val updatedUtc = p.optString("updatedUtc", e.createdAtUtc)
                val img = p.optString("imageB64")?.takeIf { it.isNotEmpty() && it.length <= 3_000_000 }
                    ?.let { try { android.util.Base64.decode(it, android.util.Base64.DEFAULT) } catch (_: Exception) { null } }
                val cur = w.rawQuery("SELECT UpdatedAt FROM ProductCategories WHERE CategoryName=?", arrayOf(name)).use { c -> if (c.moveToFirst()) (c.getString(0) ?: "") else null }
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
                if (un.isNotEmpty()) {
                    val updatedUtc = p.optString("updatedUtc", e.createdAtUtc)
                    val cur = w.rawQuery("SELECT UpdatedAt FROM EmployeeSalaries WHERE Username=? COLLATE NOCASE", arrayOf(un)).use { c -> if (c.moveToFirst()) (c.getString(0) ?: "") else null }
                    if (cur == null || updatedUtc >= cur)
                        w.execSQL(
                            "INSERT OR REPLACE INTO EmployeeSalaries (Username,BasicSalary,Deductions,Notes,PaymentDate,IsApproved,ApprovedAt,IsPaid,PaidAt,UpdatedAt) VALUES (?,?,?,?,?,?,?,?,?,?)",
                            arrayOf<Any?>(un, p.optDouble("basicSalary", 0.0), p.optDouble("deductions", 0.0), p.optString("notes"), p.optString("paymentDate"), p.optInt("isApproved", 0), p.optString("approvedAt"), p.optInt("isPaid", 0), p.optString("paidAt"), updatedUtc)
                        )
                }
            }
            "salary.delete" -> {
                val un = p.optString("username").trim()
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
                w.insertWithOnConflict("CustomerProductDiscounts", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
            }
            "customer.discount.delete" -> {
                w.execSQL("DELETE FROM CustomerProductDiscounts WHERE CustomerSyncId=? AND ProductCode=?",
                    arrayOf<Any>(p.optString("customerSyncId"), p.optString("productCode")))
            }
        }
    }

}
