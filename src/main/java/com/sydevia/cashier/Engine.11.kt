package com.sydevia.cashier

import org.json.JSONObject
import java.util.Date
import java.util.LinkedHashMap

// This excerpt is the last part of the Engine class. It holds the expense and salary queries,
// the salary save, and the plain data holder classes that the rest of the program reads.
// Members used here that are declared in other parts of the class:
//   companion object { val KNOWN: Set<String> }
//   fun now(): String
//   fun d(): SQLiteDatabase
//   fun emit(type: String, payload: JSONObject): Ev
//   private fun <T> tx(block: () -> T): T
//   fun log(String, String, String, Number, Double, String, String, String, String), the last six with defaults
class Engine {

    fun expensesSince(days: Int): List<Exp> {
        // days is an Int, but multiplying by a Long literal makes the product Long, so large spans
        // don't overflow; 7 days is 604,800,000 ms back. The cutoff is compared to Ts as text, so
        // both must use the same ISO format.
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
            // The key is lowercased for case-insensitive lookup, while Sal keeps the stored
            // spelling; names differing only in case collapse to the last row read.
            map[(c.getString(0) ?: "").lowercase()] = Sal(c.getString(0) ?: "", c.getDouble(1), c.getDouble(2), c.getInt(3) == 1, c.getString(4) ?: "", c.getString(5) ?: "") }
        return map
    }

    /**
     * On conflict only BasicSalary, Deductions, IsPaid, PaidAt and UpdatedAt change, so an
     * existing row keeps its Notes, PaymentDate, IsApproved and ApprovedAt. Saving as unpaid
     * writes NULL to PaidAt.
     */
    fun saveSalary(username: String, basic: Double, deductions: Double, paid: Boolean) = tx {
        val now = now()
        d().execSQL(
            "INSERT INTO EmployeeSalaries (Username,BasicSalary,Deductions,Notes,PaymentDate,IsApproved,ApprovedAt,IsPaid,PaidAt,UpdatedAt) VALUES (?,?,?,'',?,1,?,?,?,?) " +
            "ON CONFLICT(Username) DO UPDATE SET BasicSalary=excluded.BasicSalary, Deductions=excluded.Deductions, IsPaid=excluded.IsPaid, PaidAt=excluded.PaidAt, UpdatedAt=excluded.UpdatedAt",
            arrayOf(username, basic, deductions, now, now, if (paid) 1 else 0, if (paid) now else null, now))
        // Emitted inside the same tx block as the write; paidAt is sent as "" rather than null
        // when unpaid.
        emit("salary.upsert", JSONObject().put("username", username).put("basicSalary", basic)
            .put("deductions", deductions).put("notes", "").put("paymentDate", now)
            .put("isApproved", 1).put("approvedAt", now).put("isPaid", if (paid) 1 else 0)
            .put("paidAt", if (paid) now else "").put("updatedUtc", now))
        log("salary.saved", username, "راتب")
    }

    class Exp(val amount: Double, val reason: String, val ts: String)
    /**
     * A basic of 3000 with 250 in deductions gives a net of 2750.
     */
    class Sal(val username: String, val basic: Double, val deductions: Double, val isPaid: Boolean, val notes: String, val paymentDate: String) { val net get() = basic - deductions }
    class Supp(val id: String, val name: String, val phone: String, val company: String, val balance: Double)
    class Cust(val id: String, val name: String, val phone: String, val address: String, val balance: Double)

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
         * Any Number is accepted so Int and Double callers both work.
         */
        val qty: Double = qty.toDouble()
        // Quantity converted to single pieces through the unit's factor
        val pieces: Int get() = Math.round(qty * unitFactor).toInt()
        /**
         * The discount is taken once per line, not per unit: 3 × 5.0 − 2.0 = 13.0.
         */
        val total: Double get() = qty * unit - discount
    }

    class Prod(
        val code: String, val name: String, val wholesale: Double, val sale: Double, val qty: Double,
        val alertQty: Int?, val type: String, val supplier: String = "", val maxDiscount: Double? = null,
        val expirationDate: String = "", val expirationAlertDays: Int? = null
    )

    class RetLine(
        val date: String, val time: String, val code: String, val name: String, val unit: Double,
        val qty: Int, val discount: Double, val total: Double
    )

    class RetSum(
        val saleId: String, val number: String, val customer: String, val phone: String, val date: String,
        val total: Double, val discount: Double
    )

    class SaleRec(
        val saleId: String, val code: String, val qty: Double, val epochDay: Long, val customerId: String,
        val atMillis: Long = 0L, val customerName: String = ""
    )

    class StmtLine(val epoch: Long, val ts: String, val label: String, val note: String, val debit: Double, val credit: Double)
}
