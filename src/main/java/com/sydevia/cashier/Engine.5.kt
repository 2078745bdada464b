package com.sydevia.cashier

import android.database.sqlite.SQLiteDatabase
import org.json.JSONException
import org.json.JSONObject

class Engine {

    companion object {
        /**
         * Shared by both category queries. COALESCE turns a NULL Supplier or ExpirationDate into
         * '' so neither comes back as NULL.
         */
        private const val PRODUCT_COLS =
            "Code,Name,WholesalePrice,SalePrice,Quantity,AlertQuantity,ProductType,COALESCE(Supplier,''),MaxDiscount,COALESCE(ExpirationDate,''),ExpirationAlertDays"
    }

    class Cust(
        val id: String,
        val name: String,
        val phone: String,
        val address: String,
        val balance: Double,
    )

    // Products of one category, one page at a time. The exact COLLATE NOCASE
    // match runs first; only on the first page, and only when it finds
    // nothing, the whitespace-insensitive match runs as a fallback for
    // categories stored with stray padding.
    fun productsInCategory(cat: String, limit: Int, offset: Int): List<Prod> {
        val sql = "SELECT $PRODUCT_COLS FROM Products WHERE ProductType = ? COLLATE NOCASE " +
            "ORDER BY Name COLLATE NOCASE LIMIT ? OFFSET ?"
        val exact = d().rawQuery(sql, arrayOf(cat, limit.toString(), offset.toString())).use(::productsInCategoryRead)
        /**
         * On later pages the exact result is returned as is, even when empty, so the trimmed
         * fallback can only ever supply a first page.
         */
        return if (exact.isEmpty() && offset <= 0) {
            val padded = "SELECT $PRODUCT_COLS FROM Products WHERE TRIM(COALESCE(ProductType,''))=TRIM(?) " +
                "COLLATE NOCASE ORDER BY Name COLLATE NOCASE LIMIT ? OFFSET ?"
            d().rawQuery(padded, arrayOf(cat, limit.toString(), offset.toString())).use(::productsInCategoryRead)
        } else exact
    }

    fun productsInCategoryCount(cat: String): Int {
        val exact = d().rawQuery(
            "SELECT COUNT(*) FROM Products WHERE ProductType = ? COLLATE NOCASE", arrayOf(cat),
        ).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }
        // A nonzero exact count wins. Zero falls through to the trimmed match, so a stored "Drinks
        // " counted with "Drinks" gives exact 0 and then the trimmed total.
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
        // The log entry is written before either change, inside the same transaction.
        log("category.deleted", "", name)
        d().execSQL(
            "DELETE FROM ProductCategories WHERE TRIM(COALESCE(CategoryName,''))=TRIM(?) COLLATE NOCASE",
            arrayOf(name),
        )
        // Products are kept. Their ProductType becomes '' rather than NULL.
        d().execSQL(
            "UPDATE Products SET ProductType='', ShowAsButton=0 " +
            "WHERE TRIM(COALESCE(ProductType,''))=TRIM(?) COLLATE NOCASE",
            arrayOf(name),
        )
    }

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
        val before = stock(code)
        // A missing stock level counts as 0, so with no stock row and qty 5, after is 5.0.
        val after = (stock(code) ?: 0) + qty.toDouble()
        log("stock.adjusted", code, "", qty, 0.0, "", "$reason: $before \u2190 $after")
        emit("stock.delta", JSONObject().put("code", code).put("delta", qty).put("reason", reason))
    }

    // Resolves a payload's customer to our CustomerId: by SyncId first, then by
    // our own id, then (only when the payload has a SyncId) by phone among rows
    // without one. A row found by id or phone takes the payload's SyncId.
    private fun custRow(db: SQLiteDatabase, p: JSONObject): String? {
        val syncId = p.optString("syncId").trim()
        val customerId = p.optString("customerId").trim()
        if (syncId.isNotEmpty()) {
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
                    // This fills only an empty SyncId. A row already holding a different SyncId
                    // keeps it and is still returned.
                    db.execSQL("UPDATE Customers SET SyncId=? WHERE CustomerId=? AND COALESCE(SyncId,'')=''", arrayOf(syncId, found))
                }
                return found
            }
        }
        // Phone matching happens only when the payload carries a SyncId. Without one, a phone
        // alone never resolves a customer.
        val phone = if (syncId.isNotEmpty()) p.optString("phone").trim() else ""
        if (phone.isNotEmpty()) {
            // Only rows with no SyncId are eligible, so a customer already tied to a SyncId is
            // never claimed by phone.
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

    fun customers(q: String = ""): List<Cust> {
        // The query is trimmed, and an empty q matches every row through ?=''. A '%' or '_' typed
        // in q acts as a LIKE wildcard. At most 300 rows come back.
        val like = "%${q.trim()}%"
        return d().rawQuery(
            "SELECT CustomerId,Name,Phone,Address,Balance FROM Customers " +
                "WHERE (?='' OR Name LIKE ? OR Phone LIKE ?) ORDER BY Name COLLATE NOCASE LIMIT 300",
            arrayOf(q.trim(), like, like),
        ).use { c ->
            val out = mutableListOf<Cust>()
            // A NULL Name, Phone or Address becomes "".
            while (c.moveToNext()) out.add(Cust(c.getString(0), c.getString(1) ?: "",
                c.getString(2) ?: "", c.getString(3) ?: "", c.getDouble(4)))
            out
        }
    }

    fun customerByPhone(phone: String): Cust? =
        d().rawQuery(
            "SELECT CustomerId,Name,Phone,Address,Balance FROM Customers WHERE Phone=? LIMIT 1", arrayOf(phone.trim()),
        ).use { c ->
            if (c.moveToFirst()) Cust(c.getString(0), c.getString(1) ?: "", c.getString(2) ?: "",
                c.getString(3) ?: "", c.getDouble(4)) else null
        }

    fun customerSyncId(id: String): String? =
        d().rawQuery("SELECT SyncId FROM Customers WHERE CustomerId=?", arrayOf(id)).use { c ->
            if (c.moveToFirst()) c.getString(0)?.takeIf { it.isNotBlank() } else null
        }

    fun supplierSyncId(id: String): String? =
        d().rawQuery("SELECT SyncId FROM Suppliers WHERE SupplierId=?", arrayOf(id)).use { c ->
            if (c.moveToFirst()) c.getString(0)?.takeIf { it.isNotBlank() } else null
        }

    // Puts our supplierId on a payload, with the supplier's SyncId alongside
    // it when one is known.
    @Throws(JSONException::class)
    internal fun withSuppId(o: JSONObject, id: String): JSONObject {
        o.put("supplierId", id)
        val sid = supplierSyncId(id)
        if (sid != null) o.put("syncId", sid)
        return o
    }

    // Resolves a payload's supplier to our SupplierId: by SyncId first, then by
    // our own id.
    private fun suppRow(db: SQLiteDatabase, p: JSONObject): String? {
        val syncId = p.optString("syncId").trim()
        if (syncId.isNotEmpty()) {
            // There is no LIMIT, so when several suppliers share the SyncId the first row is
            // taken.
            db.rawQuery("SELECT SupplierId FROM Suppliers WHERE SyncId=?", arrayOf(syncId)).use { c ->
                if (c.moveToFirst()) return c.getString(0)
            }
        }
        // Unlike customers, there is no phone fallback for suppliers.
        val tablet = p.optString("supplierId").trim()
        return if (tablet.isNotEmpty())
            db.rawQuery("SELECT SupplierId FROM Suppliers WHERE SupplierId=?", arrayOf(tablet)).use { c ->
                if (c.moveToFirst()) c.getString(0) else null
            } else null
    }

    internal fun withCustId(o: JSONObject, id: String): JSONObject {
        // Our id, and the customer's SyncId alongside it when one is known.
        o.put("customerId", id)
        val sid = customerSyncId(id)
        if (sid != null) o.put("syncId", sid)
        return o
    }

    fun saveCustomer(id: String, name: String, phone: String, address: String): String = tx {
        val nm = name.trim()
        val ph = phone.trim()
        // Only a customer already stored here can be saved; an unknown id is rejected.
        val existing = if (id.isEmpty()) null else d().rawQuery(
            "SELECT SyncId, Name, Phone, Address FROM Customers WHERE CustomerId=?", arrayOf(id),
        ).use { c -> if (c.moveToFirst()) Triple(c.getString(0).orEmpty(), c.getString(1).orEmpty(), c.getString(2).orEmpty()) else null }
        val requestedProfile = listOf(nm, ph, address.trim())
        if (existing == null) {
            profileDiffers(emptyList(), requestedProfile)
            throw CloudOnlyUnsupportedException("desktop customer authority")
        }
        val unchanged = profileDiffers(
            listOf(existing.second, existing.third, existing.second),
            listOf(nm, ph, address.trim())
        ) == MutationAuthority.IDEMPOTENT_REPLAY
        // When profileDiffers reports an idempotent replay, the id is returned without any UPDATE
        // or stampAndDrain.
        if (unchanged) return@tx id
        val syncId = d().rawQuery("SELECT SyncId FROM Customers WHERE CustomerId=?", arrayOf(id)).use { cursor -> if (cursor.moveToFirst()) cursor.getString(0).orEmpty() else "" }
        d().execSQL("UPDATE Customers SET Name=?, Phone=?, Address=? WHERE CustomerId=?", arrayOf(nm, ph, address.trim(), id))
        // A blank SyncId is passed on as null.
        stampAndDrain(syncId.ifBlank { null }, -1, 0.0, emptyList())
        id
    }

    fun deleteCustomer(id: String): Ev = tx {
        val name = d().rawQuery(
            "SELECT Name FROM Customers WHERE CustomerId=?", arrayOf(id),
        ).use { c -> if (c.moveToFirst()) c.getString(0) else "" }
        log("customer.deleted", "", name ?: "")
        emit("customer.delete", withCustId(JSONObject(), id))
    }

}
