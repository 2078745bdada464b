package com.sydevia.cashier

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

class Engine {

    fun markPushed(id: String) {
        d().execSQL("UPDATE DriveSyncQueue SET Pushed=1 WHERE EventId=?", arrayOf(id))
    }

    // حفظ فاتورة مؤجلة مع أسطرها وإطلاق حدثها
    fun hold(number: String, customer: String, lines: List<SaleLine>): Ev = tx {
        val items = JSONArray()
        for (line in lines) {
            items.put(
                JSONObject().put("code", line.code).put("name", line.name).put("qty", line.qty)
                    .put("unitPrice", line.unitPrice).put("wholesale", line.wholesale).put("discount", line.discount)
            )
        }
        // Every hold gets a fresh SyncId, even when the invoice number repeats.
        val syncId = UUID.randomUUID().toString()
        val createdAt = Fmt.iso(Date())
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
                val array = JSONArray(c.getString(2))
                val invoiceNumber = c.getString(0)
                val customerName = c.getString(1) ?: ""
                val items = (0 until array.length()).map { i ->
                    val o = array.getJSONObject(i)
                    // code, qty and unitPrice are required, and a missing one throws a
                    // JSONException. The other fields default to "" or 0.0.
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
                // An unparseable CreatedAt maps to 0. If an invoice number is duplicated, the
                // later row overwrites the earlier one.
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
            while (c.moveToNext()) {
                val name: String = c.getString(0)
                out[name] = Pair(c.getInt(1), c.getDouble(2))
            }
            out
        }

    private fun ensureAdvisorTable() {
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
                // Noon is appended so that a parse shift of under 12 hours still divides into the
                // same epoch day.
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
        // The first 19 characters are kept as they are and "Z" is always appended. Digits after a
        // '.' at index 19 are padded or cut to three: ".5" becomes "500", ".123456" becomes "123",
        // and no fraction gives "000".
        val s = raw.trim()
        if (s.length < 19) return ""
        var ms = "000"
        if (s.length > 20 && s[19] == '.') {
            val frac = s.substring(20).takeWhile { it.isDigit() }
            ms = (frac + "000").substring(0, 3)
        }
        return s.substring(0, 19) + "." + ms + "Z"
    }

    internal fun advisorNowTs(): String = advisorTs(Fmt.iso(Date()))

    /**
     * This checks the shape only, so "9999-99-99" passes.
     */
    private fun advisorDateOk(s: String): Boolean =
        s.isEmpty() || Regex("\\d{4}-\\d{2}-\\d{2}").matches(s)

    // يُطبَّق التحديث فقط إن كان أحدث من المخزَّن
    fun applyAdvisorExpected(code: String, date: String, updatedUtc: String): Boolean {
        val key = code.trim()
        val ts = advisorTs(updatedUtc)
        val day = date.trim()
        // Codes starting with "__" are reserved for internal rows such as '__resendDay'. A blank
        // date is allowed and means cleared.
        if (key.isEmpty() || key.startsWith("__") || ts.isEmpty() || !advisorDateOk(day)) return false
        ensureAdvisorTable()
        val previous: String = d().rawQuery("SELECT UpdatedAt FROM AdvisorExpected WHERE Code=?", arrayOf(key))
            .use { if (it.moveToFirst()) it.getString(0) else "" }
        // The timestamps compare as strings. This works only because advisorTs makes them
        // fixed-width. When no row exists, previous is "", so any non-empty ts wins. An equal
        // timestamp is rejected, so replaying the same update changes nothing.
        if (ts <= previous) return false
        d().execSQL(
            "INSERT OR REPLACE INTO AdvisorExpected(Code,ExpectedDate,UpdatedAt) VALUES(?,?,?)",
            arrayOf(key, day, ts)
        )
        return true
    }

    fun setAdvisorExpected(code: String, epochDay: Long?) {
        ensureAdvisorTable()
        // A null day is stored as "", which advisorExpected skips.
        val day = if (epochDay == null) {
            ""
        } else {
            val format = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            format.timeZone = TimeZone.getTimeZone("UTC")
            // The extra 43,200,000 ms is noon UTC. For example, epochDay 0 gives 43,200,000 ms,
            // which formats in UTC back to day 0.
            format.format(Date(epochDay * 86_400_000L + 43_200_000L))
        }
        // This only emits the event. No AdvisorExpected row is written here.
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
            // The day comes from the device's default time zone, not UTC.
            val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
            val lastDay = d().rawQuery("SELECT ExpectedDate FROM AdvisorExpected WHERE Code='__resendDay'", null)
                .use { if (it.moveToFirst()) it.getString(0) else "" }
            // The '__resendDay' row keeps the last resend day in its ExpectedDate column.
            if (lastDay == today) return
            // 2,592,000,000 ms is 30 days. Rows are resent if their expected date is today or
            // later, or if they were cleared within the last 30 days. The argument order matches
            // the two placeholders.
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
                    emit(
                        "advisor.expected",
                        JSONObject().put("code", rowCode).put("expectedDate", expectedDate).put("updatedUtc", updatedAt)
                    )
                }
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
        d().rawQuery(
            "SELECT LOWER(TRIM(Name)), COUNT(*) FROM Customers WHERE TRIM(COALESCE(Name,''))<>'' GROUP BY 1 HAVING COUNT(*)>1",
            null
        ).use { c ->
            while (c.moveToNext()) {
                val name: String = c.getString(0)
                out[name] = c.getInt(1)
            }
        }
        d().rawQuery(
            "SELECT LOWER(TRIM(CustomerName)), COUNT(DISTINCT CustomerId) FROM Sales WHERE TRIM(COALESCE(CustomerName,''))<>'' AND TRIM(COALESCE(CustomerId,''))<>'' GROUP BY 1 HAVING COUNT(DISTINCT CustomerId)>1",
            null
        ).use { c ->
            while (c.moveToNext()) {
                val name: String = c.getString(0)
                // A name found in only one query keeps that count. If it is in both, the larger
                // count wins.
                out[name] = maxOf(out[c.getString(0)] ?: 0, c.getInt(1))
            }
        }
        return out
    }

    fun advisorFacts(days: Int): List<AdvFact> {
        // days * 86_400_000L is computed as Long. For example, 30 days is 2,592,000,000, which is
        // beyond Int range.
        val from = System.currentTimeMillis() - days * 86_400_000L
        return d().rawQuery(
            "SELECT i.SaleId, COALESCE(i.Code,''), i.Quantity, s.Timestamp FROM SaleItems i JOIN Sales s ON s.SaleId=i.SaleId WHERE s.OperationType='Sale' AND s.Timestamp >= ? LIMIT 20000",
            arrayOf(Fmt.iso(Date(from)))
        ).use { c ->
            val out = ArrayList<AdvFact>()
            while (c.moveToNext()) {
                val time = Fmt.parse(c.getString(3))?.time ?: 0L
                // An unparseable timestamp gives time 0.
                out.add(AdvFact(time, c.getString(0) ?: "", c.getString(1) ?: "", "", c.getInt(2)))
            }
            out
        }
    }

    fun unhold(number: String) = tx {
        // SyncId is read before the delete because the event needs it. No event is sent when there
        // is no row or the SyncId is blank.
        val syncId = d().rawQuery("SELECT SyncId FROM DeferredInvoices WHERE InvoiceNumber=?", arrayOf(number)).use { if (it.moveToFirst()) it.getString(0) else null }
        d().execSQL("DELETE FROM DeferredInvoices WHERE InvoiceNumber=?", arrayOf(number))
        if (!syncId.isNullOrBlank()) emit("deferred.delete", JSONObject().put("syncId", syncId))
    }

    /** أسطر المبيعات خلال آخر N يوم. */
    fun salesLinesSince(days: Int): List<SaleRec> {
        val from = System.currentTimeMillis() - days * 86_400_000L
        val out = ArrayList<SaleRec>()
        d().rawQuery(
            "SELECT i.SaleId, COALESCE(i.Code,''), i.Quantity, s.Timestamp, COALESCE(s.CustomerId,''), " +
                    "COALESCE(s.CustomerName,'') " +
                    "FROM SaleItems i JOIN Sales s ON s.SaleId=i.SaleId WHERE s.Timestamp >= ? " +
                    "ORDER BY s.Timestamp DESC LIMIT 6000",  // أحدث 6000 سطر فقط
            arrayOf(Fmt.iso(Date(from)))
        ).use { c ->
            while (c.moveToNext()) {
                // An unparseable timestamp gives epoch day 0 and time 0.
                val date = Fmt.parse(c.getString(3))
                out.add(
                    SaleRec(
                        c.getString(0) ?: "", c.getString(1) ?: "", c.getDouble(2),
                        if (date == null) 0L else date.time / 86_400_000L,
                        c.getString(4) ?: "", date?.time ?: 0L, c.getString(5) ?: ""
                    )
                )
            }
        }
        return out
    }
}
