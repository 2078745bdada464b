/*
 * Reads the ActivityLog table in three ways: row counts per day for a date prefix, a filtered
 * newest-first list of Act rows, and a summary of the last 24 hours. Every query passes its values
 * as bound arguments. `list` builds its WHERE clause only from the filters that are not blank and
 * joins them with AND. The group filter cannot be done in SQL because groups come from
 * ActGroups.of, so it is applied while the cursor is read.
 */
package com.sydevia.cashier

import android.database.Cursor
import java.util.Date

class ActivityQuery(private val db: Db) {
    /**
     * The order here must match the indexes read in map; reordering one without the other shifts
     * every field.
     */
    private val cols = "EventKey,TsUtc,LocalDate,LocalTime,Actor,DeviceCode,Action,ProductCode,ProductName,Qty,Amount,InvoiceNumber,Details"
    /**
     * Every text column except EventKey turns null into an empty string.
     */
    private fun map(c: Cursor) = Act(
        c.getString(0), c.getString(1) ?: "", c.getString(2) ?: "", c.getString(3) ?: "", c.getString(4) ?: "", c.getString(5) ?: "", c.getString(6) ?: "",
        c.getString(7) ?: "", c.getString(8) ?: "", c.getInt(9), c.getDouble(10), c.getString(11) ?: "", c.getString(12) ?: "")

    /** عدد الحركات لكل يوم في الفترة. */
    fun perDay(period: String): List<Pair<String, Int>> {
        val rows = ArrayList<Pair<String, Int>>()
        // The period is used as a prefix, so a year-month prefix matches every day that starts
        // with it.
        db.readableDatabase.rawQuery("SELECT LocalDate, COUNT(*) FROM ActivityLog WHERE LocalDate LIKE ? GROUP BY LocalDate ORDER BY LocalDate DESC",
            arrayOf("$period%")).use { while (it.moveToNext()) rows.add(it.getString(0) to it.getInt(1)) }
        return rows
    }

    /** سجل النشاط. فلاتر: فترة، يوم، نطاق، موظف، مجموعة، نص، منتج. */
    fun list(period: String = "", from: String = "", to: String = "", user: String = "",
             group: String = "", text: String = "", product: String = "", limit: Int = 500): List<Act> {
        val where = ArrayList<String>(); val args = ArrayList<String>()
        if (period.isNotBlank()) { where.add("LocalDate LIKE ?"); args.add("$period%") }     // بادئة التاريخ
        // These are string comparisons and both ends are inclusive, so from equal to to selects a
        // single day.
        if (from.isNotBlank()) { where.add("LocalDate>=?"); args.add(from) }                 // يوم أو نطاق
        if (to.isNotBlank()) { where.add("LocalDate<=?"); args.add(to) }
        if (user.isNotBlank()) { where.add("Actor=? COLLATE NOCASE"); args.add(user) }
        if (product.isNotBlank()) { where.add("ProductCode=?"); args.add(product) }
        if (text.isNotBlank()) { where.add("(ProductName LIKE ? OR ProductCode LIKE ? OR Details LIKE ? OR InvoiceNumber LIKE ?)")
            // The same %text% pattern is bound once for each of the four columns; any % or _ in
            // text also acts as a wildcard.
            repeat(4) { args.add("%$text%") } }
        // EventKey breaks ties between equal timestamps, so the order is stable. With a group, the
        // rows are read until limit of them match it, so older matches are not cut off.
        val sql = "SELECT $cols FROM ActivityLog" + (if (where.isEmpty()) "" else " WHERE " + where.joinToString(" AND ")) +
                " ORDER BY TsUtc DESC, EventKey" + (if (group.isBlank()) " LIMIT $limit" else "")
        val out = ArrayList<Act>()
        // المجموعة بتتحسب في الكود — بنفلتر وإحنا بنسحب.
        db.readableDatabase.rawQuery(sql, args.toTypedArray()).use {
            // With limit 500 and group "returns", SQL has no LIMIT, so reading goes on until 500
            // returns are kept or the rows run out.
            while (out.size < limit && it.moveToNext()) map(it).let { a -> if (group.isBlank() || ActGroups.of(a.action) == group) out.add(a) } }
        return out
    }

    /** ملخص آخر ٢٤ ساعة قبل الآن. */
    fun summary24h(nowUtc: String): DaySummary {
        // The !! throws if nowUtc cannot be parsed.
        val now = Fmt.parse(nowUtc)!!
        // 24 × 3600 × 1000 = 86,400,000 ms back from now.
        val fromUtc = Fmt.iso(Date(now.time - 24 * 3600 * 1000L))
        val acts = mutableListOf<Act>()
        // TsUtc is compared as text, so both bounds must be in the same format Fmt.iso produces.
        db.readableDatabase.rawQuery("SELECT $cols FROM ActivityLog WHERE TsUtc>=? AND TsUtc<=?",
            arrayOf(fromUtc, nowUtc)).use { while (it.moveToNext()) acts.add(map(it)) }
        return DaySummary(
            sales = acts.count { it.action == "sale" },
            salesTotal = acts.filter { it.action == "sale" }.sumOf { it.amount },
            returns = acts.count { it.action.startsWith("return") },
            returnsTotal = acts.filter { it.action.startsWith("return") }.sumOf { it.amount },
            cartRemoved = acts.count { it.action == "cart.item_removed" },
            productEdits = acts.count { it.action == "product.edited" },
            productDeletes = acts.count { it.action == "product.deleted" },
            perUser = acts.groupingBy { it.actor.ifBlank { "غير معروف" } }.eachCount())
    }
}
