package com.sydevia.assistant

interface AssistantDataSource {
    fun products(): List<Product>
    fun salesHistory(days: Int): List<SaleRecord>

    // ── Clientes ──
    /** ¿La empresa registra clientes? */
    val hasCustomers: Boolean get() = false
    /** Catálogo de clientes registrados. */
    fun customers(): List<CustomerInfo> = emptyList()

    // ── Compras ──
    /** ¿La empresa registra proveedores? */
    val hasSuppliers: Boolean get() = false
    /** Catálogo de proveedores registrados. */
    fun suppliers(): List<SupplierInfo> = emptyList()
    /** ¿La empresa registra facturas? */
    val hasInvoices: Boolean get() = false
    /** Gastos de los últimos [days] días. */
    fun expenses(days: Int): List<ExpenseRecord> = emptyList()
    /** Busca facturas según [query]. */
    fun findInvoices(query: String): List<InvoiceInfo> = emptyList()
    /** Líneas (ítems) de un folio. */
    fun invoiceLines(number: String): List<InvoiceLineInfo> = emptyList()

    /** ¿La empresa registra gastos? */
    val hasExpenses: Boolean get() = false

    /** Catálogos de las sucursales. */
    fun branchCatalogs(): List<BranchCatalog>

    /** Historial de ventas de un cliente en los últimos [days] días. */
    fun customerHistory(customerId: String, days: Int): List<SaleRecord>

    /** Historial de ventas en rango de días del calendario (epoch-day, inclusivo).
     *  [todayEpochDay] = hoy de la app. La implementación por defecto deriva
     *  desde salesHistory(). */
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
