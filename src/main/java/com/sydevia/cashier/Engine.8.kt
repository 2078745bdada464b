package com.sydevia.cashier

import org.json.JSONObject
import java.util.Calendar
import java.util.Locale
import java.util.UUID

// This file shows part of the class Engine: the customer and sales-return operations
// (returning one line, returning a whole sale, and a summary of returns for a date).
// Members of the class that this part uses, declared in other parts:
//   val writableDatabase: SQLiteDatabase
//   fun emit(type: String, payload: JSONObject): Ev
//   fun <T> tx(block: () -> T): T
//   fun log(type: String, code: String, name: String, qty: Number, amount: Double, saleId: String, detail: String? = null, extra1: String? = null, extra2: String? = null)
//   fun withCustId(o: JSONObject, id: String): JSONObject
//   fun customers(q: String? = null): List<Cust>
//   fun customerByPhone(phone: String): Cust?
//   fun invoiceLines(saleId: String): List<InvLine>
//   class InvLine
//   class RetSum
class Engine {

    companion object {
        private const val SALE_SYNC_SQL =
            "SELECT SyncId,AccountValue,PaidValue,RemainingValue FROM Sales WHERE SaleId=?"
        private const val UNIT_FACTOR_EXACT_SQL =
            "SELECT COALESCE(UnitFactor,1) FROM SaleItems " +
                "WHERE SaleId=? AND COALESCE(Code,'')=? " +
                "AND UnitPrice=CAST(? AS REAL) AND Quantity>=CAST(? AS INTEGER) " +
                "ORDER BY Quantity ASC LIMIT 1"
    }

    /** عميل: الاسم والتليفون والعنوان والرصيد. */
    class Cust(val id: String, val name: String, val phone: String, val address: String, val balance: Double)

    fun returnItem(saleId: String, code: String, name: String, unitPrice: Double, qty: Double, discount: Double) {
        tx {
            // This uses the same row choice as the quantity and discount queries: the smallest
            // line with enough quantity. A null factor or no row gives 1.
            val factor = writableDatabase.rawQuery(
                UNIT_FACTOR_EXACT_SQL,
                arrayOf(saleId, code, unitPrice.toString(), qty.toString()),
            ).use { c ->
                if (c.moveToFirst()) c.getDouble(0) else 1.0
            }
            var origQty = -1
            writableDatabase.rawQuery(
                "SELECT Quantity FROM SaleItems WHERE SaleId=? AND COALESCE(Code,'')=? " +
                    "AND UnitPrice=CAST(? AS REAL) AND Quantity>=CAST(? AS INTEGER) " +
                    "ORDER BY Quantity ASC LIMIT 1",
                arrayOf(saleId, code, unitPrice.toString(), qty.toString()),
            ).use { c ->
                if (c.moveToFirst()) origQty = c.getInt(0)
            }
            // No line can cover this quantity. The exception reports whether this code was already
            // returned on this sale, so callers can tell a repeat return from a code that is not
            // on the invoice.
            if (origQty <= 0) {
                // هل الكود ده اترجع قبل كده من نفس الفاتورة؟
                val anyReturnForCode = run {
                    var c0 = 0
                    writableDatabase.rawQuery(
                        "SELECT COUNT(*) FROM Returns WHERE SaleId=? AND COALESCE(ProductCode,'')=?",
                        arrayOf(saleId, code),
                    ).use { c -> c.moveToFirst(); c0 = c.getInt(0) }
                    c0
                } > 0
                throw ReturnLineMissing(code, anyReturnForCode)
            }
            // قيمة الفاتورة الأصلية وما دُفع منها
            var saleFound = false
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
            // The query only picks rows with Quantity >= qty, so origQty <= qty means the whole
            // line is returned and it stops counting.
            val remainingLines = invLineCount - if (origQty <= qty) 1 else 0
            var origLineDiscount = discount
            writableDatabase.rawQuery(
                "SELECT COALESCE(Discount,0) FROM SaleItems WHERE SaleId=? " +
                    "AND COALESCE(Code,'')=? AND UnitPrice=CAST(? AS REAL) AND Quantity>=CAST(? AS INTEGER) " +
                    "ORDER BY Quantity ASC LIMIT 1",
                arrayOf(saleId, code, unitPrice.toString(), qty.toString()),
            ).use { c ->
                if (c.moveToFirst()) origLineDiscount = c.getDouble(0)
            }
            var invoiceNet = 0.0
            writableDatabase.rawQuery(
                "SELECT COALESCE(SUM(Quantity*UnitPrice-COALESCE(Discount,0)),0) FROM SaleItems WHERE SaleId=?",
                arrayOf(saleId),
            ).use { c -> c.moveToFirst(); invoiceNet = c.getDouble(0) }
            // The line discount is prorated by the share of the line being returned. For example,
            // a unit price of 10, qty 2, line discount 3 and original quantity 3 give 20 - 3*2/3 =
            // 18. origQty is at least 1 here because of the check above.
            val lineNet = unitPrice * qty - origLineDiscount * qty / origQty
            val returnTotal =
                if (saleFound && !(invoiceNet <= 0.0)) {
                    // نصيب السطر من قيمة الفاتورة حسب نسبة صافيه لصافي الفاتورة.
                    if (remainingLines <= 0 && origQty <= qty) {
                        // When the last remaining line is fully returned, the whole account is
                        // returned, so no rounding remainder is left on the sale.
                        Money.round(invAccount)
                    } else {
                        // The line's share of the invoice account is its net over the invoice net,
                        // kept within 0..invAccount. For example, an account of 90, lineNet 18 and
                        // invoiceNet 100 give 16.2.
                        val debtShare = invAccount * lineNet / invoiceNet
                        Money.round(minOf(invAccount, maxOf(0.0, debtShare)))
                    }
                } else {
                    // Used when the sale row is missing or its net is not positive, so the return
                    // is priced from the passed values.
                    Money.round(maxOf(0.0, unitPrice * qty - discount))
                }
            val saleAfterPayload = JSONObject()
            // With no lines left, the sale is marked as a Return with all amounts zeroed.
            if (remainingLines <= 0) {
                saleAfterPayload
                    .put("operationType", "Return")
                    .put("account", 0.0)
                    .put("paid", 0.0)
                    .put("remaining", 0.0)
            } else {
                // Only the part of the return beyond the unpaid balance comes off paid. For
                // example, a return of 30 against a remaining 20 cuts paid by 10 and remaining to
                // 0.
                val paidReturned = Money.round(maxOf(0.0, returnTotal - invRemaining))
                saleAfterPayload
                    .put("operationType", "Sale")
                    .put("account", Money.round(maxOf(0.0, invAccount - returnTotal)))
                    .put("paid", Money.round(maxOf(0.0, invPaid - paidReturned)))
                    .put("remaining", Money.round(maxOf(0.0, invRemaining - returnTotal)))
            }
            // Locale.US keeps the digits ASCII. The yyyy-MM-dd date is the key that returnsSummary
            // filters on.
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
            // The stock comes back in base units, qty times the unit factor rounded, and is linked
            // to the return event.
            emit(
                "stock.delta",
                JSONObject()
                    .put("code", code)
                    .put("delta", Math.round(qty * factor).toInt())
                    .put("reason", "return")
                    .put("refEventId", ret.eventId)
            )
            // The part of the return that covers the unpaid balance lowers the customer's debt. In
            // the example above that is min(30, 20) = 20.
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
                val customerMatch = invCustomerId.trim().takeIf { it.isNotBlank() }
                    ?.let { id -> customers().firstOrNull { it.id == id } }
                // Matching goes by invoice CustomerId first, then by phone, then by an exact name
                // ignoring case.
                val matched = customerMatch
                    ?: invCustomerPhone.takeIf { it.isNotBlank() }?.let { customerByPhone(it) }
                    ?: invCustomerName.trim().takeIf { it.isNotBlank() }?.let { name ->
                        customers(name).firstOrNull { it.name.equals(name, ignoreCase = true) }
                    }
                when {
                    // With no match, the debt is only logged and no customer.delta is emitted.
                    matched == null -> log(
                        "return.debt.unmatched", code, name, qty, creditReturned, saleId,
                        "العميل مش متطابق على الفاتورة، والدين ما اتخصمش"
                    )
                    // Logged when a customer was found only by phone or name.
                    customerMatch == null -> log(
                        "return.debt.fallback", code, name, qty, creditReturned, saleId,
                        "الفاتورة من غير CustomerId، اتطابق بالاسم أو التليفون"
                    )
                }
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
            log("return.item", code, name, qty, returnTotal, saleId)
        }
    }

    /** إرجاع كامل فاتورة — سطر لكل صنف. */
    fun returnAll(saleId: String) {
        tx {
            // All lines are returned inside one tx block. A line that throws stops the lines after
            // it.
            invoiceLines(saleId).forEach {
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
            // The LEFT JOIN keeps returns whose sale row is missing. The invoice number then falls
            // back to SaleId.
            while (c.moveToNext())
                out += RetSum(c.getString(0) ?: "", c.getString(1) ?: "", c.getString(2) ?: "", c.getString(3) ?: "", c.getString(4) ?: "", c.getDouble(5), c.getDouble(6))
            out
        }

}
