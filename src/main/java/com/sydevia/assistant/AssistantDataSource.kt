package com.sydevia.assistant

interface AssistantDataSource {
    fun products(): List<Product>
    fun salesHistory(days: Int): List<SaleRecord>

    // ── Customers ──
    /** Does the business keep customers? */
    val hasCustomers: Boolean get() = false
    /** Catalogue of registered customers. */
    fun customers(): List<CustomerInfo> = emptyList()

    // ── Purchases ──
    /** Does the business keep suppliers? */
    val hasSuppliers: Boolean get() = false
    /** Catalogue of registered suppliers. */
    fun suppliers(): List<SupplierInfo> = emptyList()
    /** Does the business keep invoices? */
    val hasInvoices: Boolean get() = false
    /** Expenses of the last [days] days. */
    fun expenses(days: Int): List<ExpenseRecord> = emptyList()
    /** Finds invoices matching [query]. */
    fun findInvoices(query: String): List<InvoiceInfo> = emptyList()
    /** Lines (items) of one invoice. */
    fun invoiceLines(number: String): List<InvoiceLineInfo> = emptyList()

    /** Does the business keep expenses? */
    val hasExpenses: Boolean get() = false

    /** Catalogues of the branches. */
    fun branchCatalogs(): List<BranchCatalog>

    /** Sales history of one customer over the last [days] days. */
    fun customerHistory(customerId: String, days: Int): List<SaleRecord>

    /** Sales history over a range of calendar days (epoch days, inclusive).
     *  [todayEpochDay] = the app's today. The default implementation derives it
     *  from salesHistory(). */
    fun salesHistory(fromEpochDay: Long, toEpochDay: Long, todayEpochDay: Long): List<SaleRecord> {
        // A reversed range returns empty without querying history.
        if (toEpochDay < fromEpochDay) return emptyList()
        // Days back from today must include fromEpochDay itself, so add one: today 100, from 95
        // gives 6 days. A start after today is raised to 1 day.
        val back = (todayEpochDay - fromEpochDay + 1).toInt().coerceAtLeast(1)
        // The fetch reaches up to today, so filtering drops days after toEpochDay; both ends are
        // inclusive.
        return salesHistory(back).filter { it.atEpochDay in fromEpochDay..toEpochDay }
    }
}
