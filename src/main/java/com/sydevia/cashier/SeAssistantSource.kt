/*
 * Adapts engine data into assistant records. Products, sales lines, customers, invoices and
 * expenses are each fetched on demand and mapped field by field, and blank strings become null.
 * Branch catalogs are always empty.
 */
package com.sydevia.cashier

import com.sydevia.assistant.AssistantDataSource
import com.sydevia.assistant.BranchCatalog
import com.sydevia.assistant.CustomerInfo
import com.sydevia.assistant.ExpenseRecord
import com.sydevia.assistant.InvoiceInfo
import com.sydevia.assistant.Product
import com.sydevia.assistant.SaleRecord

/** Feeds the assistant from the live engine. */
class SeAssistantSource(private val engine: Engine) : AssistantDataSource {
    override val hasCustomers = true
    override val hasInvoices = true
    override val hasExpenses = true

    /**
     * Stock quantity is rounded to the nearest whole number, so 2.5 becomes 3 and 2.4 becomes 2.
     * The product type becomes the category and wholesale becomes cost.
     */
    override fun products(): List<Product> =
        engine.products("", 3000).map { p ->
            Product(
                code = p.code, name = p.name, category = p.type,
                salePrice = p.sale, qty = Math.round(p.qty).toInt(),
                cost = p.wholesale
            )
        }

    override fun salesHistory(days: Int): List<SaleRecord> {
        val lines = engine.salesLinesSince(days)
        // Basket of each sale = every sold code in it.
        val baskets = lines.groupBy { it.saleId }
        // Each line becomes one record. Its companions are the other distinct codes of the same
        // sale, so a sale of A, B, A gives A the list [B] and B the list [A]. Non-positive
        // timestamps become null.
        return lines.map { ln ->
            SaleRecord(
                code = ln.code,
                qty = Math.round(ln.qty).toInt(),
                atEpochDay = ln.epochDay,
                customerId = ln.customerId.ifBlank { null },
                withCodes = baskets[ln.saleId].orEmpty()
                    .map { it.code }.filter { it != ln.code }.distinct(),
                atMillis = ln.atMillis.takeIf { it > 0 },
                customerName = ln.customerName.ifBlank { null },
                lineTotal = ln.lineTotal
            )
        }
    }

    /**
     * Filters the whole history window in memory, and a blank id returns nothing.
     */
    override fun customerHistory(customerId: String, days: Int): List<SaleRecord> =
        if (customerId.isNullOrBlank()) emptyList()
        else salesHistory(days).filter { it.customerId == customerId }

    override fun branchCatalogs(): List<BranchCatalog> = emptyList()

    override fun customers(): List<CustomerInfo> =
        engine.customers("").map {
            CustomerInfo(it.name, it.phone.ifBlank { null }, it.balance, it.id)
        }

    /**
     * The line count costs one invoiceLines call per invoice found.
     */
    override fun findInvoices(query: String): List<InvoiceInfo> =
        engine.invoices(query, 20).map { inv ->
            InvoiceInfo(
                inv.number,
                InvoicePdf.dateText(inv.ts),
                inv.customer.ifBlank { null },
                inv.account,
                engine.invoiceLines(inv.saleId).size
            )
        }

    override fun expenses(days: Int): List<ExpenseRecord> =
        engine.expensesSince(days).map { e ->
            val ts = Fmt.parse(e.ts)
            // The epoch day is milliseconds divided by 86,400,000, so 172,800,000 gives day 2. An
            // unparsable timestamp gives day 0.
            ExpenseRecord(
                amount = e.amount, description = e.reason,
                atEpochDay = if (ts == null) 0L
                           else ts.time / 86400000L
            )
        }
}
