package com.sydevia.cashier

import java.util.Date

/**
 * Builds the [ShiftReport] for a time range from the Sales and SaleItems rows (returns have
 * already shrunk or removed those rows), the price edits in the ActivityLog and the credit held
 * in Customers. Sale timestamps are UTC ISO text, so the range is compared as Fmt.iso text.
 */
object ShiftCalc {
    fun compute(db: Db, from: Date, to: Date): ShiftReport {
        val r = db.readableDatabase
        val a = Fmt.iso(from); val b = Fmt.iso(to)
        val range = "s.OperationType='Sale' AND s.Timestamp>=? AND s.Timestamp<=?"
        var invoices = 0; var sales = 0.0; var paid = 0.0; var saleDisc = 0.0
        var creditGiven = 0.0; var creditUsed = 0.0
        r.rawQuery(
            "SELECT COUNT(*), COALESCE(SUM(s.AccountValue),0), COALESCE(SUM(s.PaidValue),0), COALESCE(SUM(s.Discount),0), " +
                "COALESCE(SUM(s.CreditGivenValue),0), COALESCE(SUM(s.CreditUsedValue),0) FROM Sales s WHERE $range",
            arrayOf(a, b)
        ).use { c ->
            if (c.moveToFirst()) {
                invoices = c.getInt(0); sales = c.getDouble(1); paid = c.getDouble(2); saleDisc = c.getDouble(3)
                creditGiven = c.getDouble(4); creditUsed = c.getDouble(5)
            }
        }
        // Per product: pieces, amount before discounts, and cost at the wholesale price stored on the line.
        val lines = ArrayList<ShiftReport.Line>()
        var lineDisc = 0.0; var noCost = 0.0
        r.rawQuery(
            "SELECT COALESCE(MAX(NULLIF(i.Name,'')), COALESCE(i.Code,'')), SUM(i.Quantity), SUM(i.Quantity*i.UnitPrice), " +
                "SUM(i.Quantity*COALESCE(i.UnitFactor,1)*COALESCE(i.WholesalePrice,0)), SUM(COALESCE(i.Discount,0)), " +
                "SUM(CASE WHEN COALESCE(i.WholesalePrice,0)<=0 THEN 1 ELSE 0 END) " +
                "FROM SaleItems i JOIN Sales s ON s.SaleId=i.SaleId WHERE $range " +
                "GROUP BY COALESCE(i.Code,'') ORDER BY 3 DESC",
            arrayOf(a, b)
        ).use { c ->
            while (c.moveToNext()) {
                lines.add(ShiftReport.Line(c.getString(0) ?: "", c.getDouble(1), Money.round(c.getDouble(2)), Money.round(c.getDouble(3))))
                lineDisc += c.getDouble(4); noCost += c.getDouble(5)
            }
        }
        val edits = ArrayList<ShiftReport.PriceEdit>()
        r.rawQuery(
            "SELECT COALESCE(LocalTime,''), COALESCE(ProductName,''), COALESCE(Details,''), COALESCE(Actor,'') FROM ActivityLog " +
                "WHERE Action='price.changed' AND TsUtc>=? AND TsUtc<=? ORDER BY TsUtc",
            arrayOf(a, b)
        ).use { c -> while (c.moveToNext()) edits.add(ShiftReport.PriceEdit(c.getString(0).take(5), c.getString(1), c.getString(2), c.getString(3))) }
        // Credit the shop holds for customers now (negative balances).
        val owed = r.rawQuery("SELECT COALESCE(SUM(-Balance),0) FROM Customers WHERE Balance<0", null)
            .use { c -> if (c.moveToFirst()) c.getDouble(0) else 0.0 }
        return ShiftReport(
            fromIso = a, toIso = b, invoices = invoices, sales = Money.round(sales), paid = Money.round(paid),
            discount = Money.round(saleDisc + lineDisc), cost = Money.round(lines.sumOf { it.cost }),
            lines = lines, priceEdits = edits, linesNoCost = noCost,
            creditGiven = Money.round(creditGiven), creditUsed = Money.round(creditUsed), creditOwed = Money.round(owed),
        )
    }
}
