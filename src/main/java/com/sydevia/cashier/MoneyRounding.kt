/*
 * Rounds the listed money columns to two decimals in one transaction, at most once per database.
 * run checks the meta key through done, then for each table and column that exists, measures how
 * many non-null values differ from their two-decimal rounding and the largest difference, updates
 * only those rows, and adds the counts into a Result. The Result's line, stamped with the caller's
 * time, is stored under the key, so later runs return Result(false).
 */
package com.sydevia.cashier

import android.database.sqlite.SQLiteDatabase

/**
 * One-time pass that rounds stored monetary columns to two decimals. The
 * outcome is recorded in the meta key, so later runs do nothing.
 */
object MoneyRounding {
    /**
     * Result(false) marks a skipped run; otherwise rows sums unrounded values over all columns,
     * largest and largestAt give the biggest single rounding difference and its column, and debts
     * and largestDebt cover Customers.Balance only.
     */
    data class Result(
        val ran: Boolean,
        val rows: Int = 0,
        val largest: Double = 0.0,
        val largestAt: String = "",
        val debts: Int = 0,
        val largestDebt: Double = 0.0
    ) {
        fun line(nowIso: String): String =
            "$nowIso|rows=$rows|largest=$largest|at=$largestAt|debts=$debts|largestDebt=$largestDebt"
    }

    private const val KEY = "money.rounded.v1"
    /**
     * linkedMapOf keeps this order, so on equal differences the earlier column keeps largestAt,
     * because the comparison at the update step is strict.
     */
    private val columns = linkedMapOf(
        "Sales" to listOf("AccountValue", "PaidValue", "RemainingValue", "ChangeValue", "CreditGivenValue", "CreditUsedValue", "Discount", "DebtPaymentAmount"),
        "SaleItems" to listOf("UnitPrice", "WholesalePrice", "Discount"),
        "Returns" to listOf("UnitPrice", "TotalPrice", "Discount"),
        "Products" to listOf("WholesalePrice", "SalePrice", "MaxDiscount", "Debt"),
        "Customers" to listOf("Balance"),
        "Suppliers" to listOf("Balance"),
        "Expenses" to listOf("Amount"),
        "TreasuryTransactions" to listOf("Amount", "SignedAmount"),
        "EmployeeSalaries" to listOf("BasicSalary", "Deductions"),
        "Removals" to listOf("UnitPrice"),
        "CustomerProductDiscounts" to listOf("PerUnit")
    )

    fun done(db: Db): Boolean = !db.meta(KEY).isNullOrBlank()

    fun run(db: Db, nowIso: String): Result {
        if (done(db)) return Result(false)
        val sql = db.writableDatabase
        sql.beginTransaction()
        try {
            var rows = 0
            var largest = 0.0
            var largestAt = ""
            var debts = 0
            var largestDebt = 0.0
            for ((table, cols) in columns) {
                for (col in cols) {
                    if (!hasColumn(sql, table, col)) continue
                    val before = measure(sql, table, col)
                    // A column with nothing to round skips the UPDATE and leaves the totals
                    // unchanged.
                    if (before.first == 0) continue
                    // The WHERE repeats measure's filter, so the rows changed are the rows
                    // counted; e.g. 12.3456 becomes 12.35, adding 1 to rows and 0.0044 as its
                    // difference.
                    sql.execSQL("UPDATE $table SET $col = ROUND($col, 2) WHERE $col IS NOT NULL AND ROUND($col, 2) <> $col")
                    rows += before.first
                    if (before.second > largest) { largest = before.second; largestAt = "$table.$col" }
                    if (table == "Customers" && col == "Balance") {
                        debts += before.first
                        largestDebt = before.second
                    }
                }
            }
            val result = Result(true, rows, largest, largestAt, debts, largestDebt)
            // The summary is written before setTransactionSuccessful; an exception at any step
            // leaves the transaction unmarked, and endTransaction then rolls back the updates made
            // through sql.
            db.setMeta(KEY, result.line(nowIso))
            sql.setTransactionSuccessful()
            return result
        } finally {
            sql.endTransaction()
        }
    }

    // Count of unrounded values and the largest rounding difference in one column.
    private fun measure(sql: SQLiteDatabase, table: String, col: String): Pair<Int, Double> =
        sql.rawQuery(
            "SELECT COUNT(*), COALESCE(MAX(ABS(ROUND($col, 2) - $col)), 0) FROM $table " +
                "WHERE $col IS NOT NULL AND ROUND($col, 2) <> $col",
            null
        ).use { c -> if (c.moveToFirst()) c.getInt(0) to c.getDouble(1) else 0 to 0.0 }

    private fun hasColumn(sql: SQLiteDatabase, table: String, col: String): Boolean = runCatching {
        sql.rawQuery("SELECT 1 FROM sqlite_master WHERE type='table' AND name=?", arrayOf(table))
            .use { c -> if (!c.moveToFirst()) return@runCatching false }
        sql.rawQuery("SELECT 1 FROM pragma_table_info(?) WHERE name=?", arrayOf(table, col))
            .use { c -> c.moveToFirst() }
    }.getOrDefault(false)
}
