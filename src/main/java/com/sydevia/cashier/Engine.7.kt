package com.sydevia.cashier

import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

// This file shows part of the Engine class. This part holds the expense and stock
// queries, the sale recording with its stock, customer and credit checks, and the
// sale log entry. The other parts hold its other members.
// Used here, declared in other parts:
//   val deviceCode: String
//   fun now(): String
//   fun taxRate(): Double
//   val writableDatabase: SQLiteDatabase
//   fun emit(type: String, payload: JSONObject): Ev
//   fun <T> tx(block: () -> T): T
//   fun log(...), whose last two arguments have defaults
//   fun customerSyncId(id: String): String?
//   fun withCustId(o: JSONObject, id: String): JSONObject
//   fun customers(q: String): List<Cust>
//   fun customerByPhone(phone: String): Cust?
//   fun saveCustomer(id: String, name: String, phone: String, address: String): String
class Engine(private val db: Db, private val mayCompleteSale: () -> Boolean) {

    class Cust(val id: String, val name: String, val phone: String, val address: String, val balance: Double)
    class Exp(val amount: Double, val reason: String, val ts: String)

    /**
     * Only expenses whose first ten characters of Ts equal day exactly are included.
     */
    fun expenses(day: String): List<Exp> =
        writableDatabase.rawQuery(
            "SELECT Amount,Reason,Ts FROM Expenses WHERE substr(Ts,1,10)=? ORDER BY Ts DESC", arrayOf(day)
        ).use { c -> buildList { while (c.moveToNext()) add(Exp(c.getDouble(0), c.getString(1).orEmpty(), c.getString(2).orEmpty())) } }

    /** Most recent expenses across all days. */
    fun recentExpenses(limit: Int = 300): List<Exp> =
        writableDatabase.rawQuery(
            "SELECT Amount,Reason,Ts FROM Expenses ORDER BY Ts DESC LIMIT $limit", null
        ).use { c -> buildList { while (c.moveToNext()) add(Exp(c.getDouble(0), c.getString(1).orEmpty(), c.getString(2).orEmpty())) } }

    /**
     * Returns null for an unknown code, so it can be told apart from zero stock.
     */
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
        if (!mayCompleteSale()) throw SaleNotAllowed()
        // Quantities for the same code on several lines are summed, so stock is checked against
        // the total.
        val needByCode = lines.groupBy { it.code }.mapValues { (_, group) -> group.sumOf { it.qty } }
        // An unknown code always throws, even when enforceStock is false.
        needByCode.forEach { (code, qty) -> stock(code).let { s -> if (s == null || (enforceStock && s < qty)) throw OutOfStock(code) } }
        // Invoice total after the extra discount, with tax applied.
        val grand = Tax.total(Money.round(lines.sumOf { Money.round(it.total) }) - discount, taxRate())
        val byPhone = if (customerPhone.isBlank()) null else customerByPhone(customerPhone)
        val collected = Money.round(SaleMoney.collected(paid, grand))
        val change = Money.round(SaleMoney.change(paid, grand, toCredit))
        val creditGiven = Money.round(SaleMoney.creditGiven(paid, grand, toCredit))
        // Credit needs a customer found by phone. A customer matched only by name is never enough.
        if (creditGiven > 0 && byPhone == null) throw CreditNeedsCustomer()
        if (creditUsed != 0.0 && byPhone == null) throw CreditNeedsCustomer()
        // A negative balance is credit held for the customer, so a balance of -20 gives 20
        // available and any positive balance gives 0.
        val availableCredit = byPhone?.let { max(0.0, -it.balance) } ?: 0.0
        // The 0.005 margin absorbs rounding, so with 20 available, 20.004 passes and 20.01 throws.
        // Negative amounts always throw.
        if (creditUsed < 0 || creditUsed > availableCredit + 0.005)
            throw CreditExceedsBalance(creditUsed, availableCredit)

        // The counter is bumped inside the transaction, so a failed sale does not use up a number.
        // A missing or non-numeric value starts at 1, giving deviceCode-0001.
        val seq = (db.meta("invno")?.toLongOrNull() ?: 0L) + 1
        db.setMeta("invno", seq.toString())
        val invoiceNo = "$deviceCode-${seq.toString().padStart(4, '0')}"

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
        val given = collected
        val creditAmt = creditGiven
        val ch = change
        // For example, grand 100, collected 60 and creditUsed 25 leave 15. The result never goes
        // below zero.
        val remaining = max(0.0, (grand - collected) - creditUsed)
        val method = paymentMethod
        // Without a customer found by phone, an unpaid remainder is booked to the named customer,
        // who is created when no one by that name exists.
        val account = byPhone ?: if (remaining <= 0.0 || customerName.isBlank()) null else {
            val name = customerName.trim()
            customers(name).firstOrNull { it.name.equals(name, ignoreCase = true) }
                ?: Cust(saveCustomer("", name, customerPhone.trim(), ""), name, customerPhone.trim(), "", 0.0)
        }
        val saleObject = JSONObject()
            .put("invoiceNumber", invoiceNo)
            .put("customerName", customerName)
            .put("customerPhone", customerPhone)
            .put("customerSyncId", account?.let { customerSyncId(it.id) } ?: account?.id ?: "")
            .put("account", grand)
            .put("paid", given)
            .put("change", ch)
            .put("credit", creditAmt)
            .put("creditUsed", Money.round(creditUsed))
            .put("remaining", Money.round(remaining))
            .put("paymentMethod", method)
            .put("timestamp", now())
            .put("discount", Money.round(discount))
            .put("note", note)
            .put("items", items)
        // The sale is emitted first so that its eventId can link every stock and customer delta.
        val sale = emit("sale.create", saleObject)

        lines.forEach { line ->
            emit("stock.delta", JSONObject()
                .put("code", line.code)
                .put("delta", -line.qty)
                .put("reason", "sale")
                .put("refEventId", sale.eventId)
            )
        }
        // Positive deltas raise what the customer owes: the unpaid remainder adds, change kept as
        // credit subtracts, and spent credit adds back toward zero.
        account?.let { c ->
            if (remaining > 0) emit("customer.delta", withCustId(JSONObject()
                .put("delta", remaining)
                .put("reason", "sale")
                .put("refEventId", sale.eventId), c.id))
            if (creditAmt > 0.0) emit("customer.delta", withCustId(JSONObject()
                .put("delta", -creditAmt)
                .put("reason", "change-credit")
                .put("refEventId", sale.eventId), c.id))
            if (creditUsed > 0.0) emit("customer.delta", withCustId(JSONObject()
                .put("delta", creditUsed)
                .put("reason", "credit-used")
                .put("refEventId", sale.eventId), c.id))
        }
        val chNote = if (ch > 0) "، الباقي: $ch" else ""
        val useNote = if (creditGiven > 0) "، رصيد للعميل: $creditGiven" else ""
        val credNote = if (creditUsed > 0) "، من الرصيد: $creditUsed" else ""
        log("sale", "", "", lines.size, grand, invoiceNo,
                "المدفوع: $given$chNote$useNote$credNote، الطريقة: $method، ${lines.joinToString("; ", transform = { "${it.name} x${it.qty}" })}")
        invoiceNo
    }
}
