package com.sydevia.cashier

import android.database.Cursor
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.json.JSONException
import org.json.JSONObject

class Engine {
    private val invCols: String

    class Cust(val id: String, val name: String, val phone: String, val address: String, val balance: Double)

    class StmtLine(val epoch: Long, val ts: String, val label: String, val note: String, val debit: Double, val credit: Double)

    fun returnLines(saleId: String): List<RetLine> {
        /**
         * Newest returns come first. Money columns are rounded to 2 decimals, and NULLs become ""
         * or 0.
         */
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
        // limit and offset are Ints, so putting them straight into the SQL cannot inject text. A
        // blank trimmed q makes ?='' true and returns every product.
        val sql = "SELECT Code,Name,WholesalePrice,SalePrice,Quantity,AlertQuantity,ProductType,COALESCE(Supplier,''),MaxDiscount,COALESCE(ExpirationDate,''),ExpirationAlertDays FROM Products WHERE (?='' OR Code LIKE ? OR Name LIKE ?) ORDER BY Name COLLATE NOCASE LIMIT " +
            limit + " OFFSET " + offset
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
        // This uses the same filter as products(), so the count agrees with the paged results.
        val args = arrayOf(q.trim(), "%" + q.trim() + "%", "%" + q.trim() + "%")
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
        // Only Sale rows are listed. Id DESC breaks ties between equal Timestamps.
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
        // Returns null when no sale matches, and "" when OperationType is NULL.
        return d().rawQuery("SELECT COALESCE(OperationType,'') FROM Sales WHERE SaleId=? LIMIT 1", arrayOf(saleId)).use { c ->
            if (c.moveToFirst()) c.getString(0) else null
        }
    }

    fun customerStatement(c: Cust, limit: Int = 300): List<StmtLine> {
        // Parses a local timestamp (UTC when it ends with "Z"); 0 when it cannot be parsed.
        fun epochOf(s: String): Long {
            var epoch = 0L
            try {
                val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
                // Without a trailing "Z", the text is read in the device's default time zone.
                if (s.endsWith("Z")) format.timeZone = TimeZone.getTimeZone("UTC")
                // Anything from the first '.' on is dropped because the pattern has no fractional
                // seconds. The "Z" check runs on the full string before this cut.
                val date = format.parse(s.substringBefore('.'))
                if (date != null) epoch = date.time
            } catch (e: Exception) {
            }
            return epoch
        }

        // The phone is preferred as the match key, and LIKE with surrounding % matches it anywhere
        // in CustomerName or CustomerPhone, so a short key can pull in other customers' sales.
        val key = if (c.phone.isNotBlank()) c.phone else c.name
        val like = "%" + key.trim() + "%"
        // Each query has its own limit, so the statement can hold up to 2 × limit lines.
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
        // Payment and debt entries are matched by exact customer name in ProductName, not by the
        // phone key used for sales.
        d().rawQuery(
            "SELECT LocalDate,LocalTime,Action,Amount,Details FROM ActivityLog WHERE Action IN ('customer.payment','customer.debt') AND ProductName=? ORDER BY LocalDate, LocalTime LIMIT " +
                limit,
            arrayOf(c.name)
        ).use { cur ->
            while (cur.moveToNext()) {
                // A missing LocalDate or LocalTime leaves an unparsable string, which yields epoch
                // 0.
                val ts = (cur.getString(0) ?: "") + "T" + (cur.getString(1) ?: "")
                val isDebt = cur.getString(2) == "customer.debt"
                val epoch = epochOf(ts)
                val label = if (isDebt) "دين" else "دفعة"
                val note = cur.getString(4) ?: ""
                val debit = if (isDebt) cur.getDouble(3) else 0.0
                val credit = if (!isDebt) cur.getDouble(3) else 0.0
                out.add(StmtLine(epoch, ts, label, note, debit, credit))
            }
        }
        // sortedBy is stable, so when epochs tie, sales stay ahead of log entries. Rows whose
        // timestamp fails to parse get epoch 0 and sort first.
        return out.sortedBy { it.epoch }
    }

    fun invoiceByNumber(n: String): Inv? {
        // The value may be either the external invoice number or the SaleId. Only the first
        // matching row is used.
        return d().rawQuery("SELECT " + invCols + " FROM Sales WHERE ExternalInvoiceNumber=? OR SaleId=? LIMIT 1", arrayOf(n, n)).use { c ->
            if (c.moveToFirst()) invFrom(c) else null
        }
    }

    fun saleSyncId(n: String): String? {
        return d().rawQuery("SELECT SyncId FROM Sales WHERE ExternalInvoiceNumber=? OR SaleId=? LIMIT 1", arrayOf(n, n)).use { c ->
            if (c.moveToFirst()) c.getString(0) else null
        }
    }

    fun invoiceLines(saleId: String): List<InvLine> {
        // A missing UnitFactor counts as 1. Lines keep insertion order.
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
        // Returns null both when no row matches and when ImageData is NULL.
        c.use { return if (it.moveToFirst() && !it.isNull(0)) it.getBlob(0) else null }
    }

    fun imageVersion(code: String): String {
        // The version joins UpdatedAt and the image size, e.g. a 2048-byte image gives
        // "<UpdatedAt>:2048". It is "" when no product has the code.
        return d().rawQuery("SELECT COALESCE(UpdatedAt,''), COALESCE(LENGTH(ImageData),0) FROM Products WHERE Code=?", arrayOf(code)).use { c ->
            if (c.moveToFirst()) c.getString(0) + ":" + c.getLong(1) else ""
        }
    }

    /**
     * The code is used as a substring search, then an exact code match is picked from at most the
     * first 200 results by name.
     */
    fun product(code: String): Prod? = products(code).firstOrNull { it.code == code }

    // Queued sync events that have not been pushed yet, in queue order.
    @Throws(JSONException::class)
    fun pending(): List<Ev> {
        // One row holding bad JSON throws and fails the whole list.
        return d().rawQuery("SELECT Json FROM DriveSyncQueue WHERE Pushed=0 ORDER BY Seq", null).use { c ->
            val out = ArrayList<Ev>()
            while (c.moveToNext()) out.add(Ev.fromJson(JSONObject(c.getString(0))))
            out
        }
    }
}
