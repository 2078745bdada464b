/*
 * Write operations the assistant runs against the shop data: expenses, supplier and customer
 * transactions, stock changes, products, held invoices and stock intake; several return a nullable
 * string reference.
 */
package com.sydevia.assistant

interface AssistantWriter {

    fun addExpense(amount: Double, description: String)

    fun addSupplierTransaction(supplierName: String, amount: Double, note: String): String?

    fun addCustomerTransaction(customerName: String, amount: Double, note: String): String?

    fun adjustStock(code: String, delta: Int)

    fun saveProduct(product: Product): String?

    fun holdInvoice(customerName: String, lines: List<CartLine>): String? = null
    fun unholdInvoice(reference: String): Boolean = false
    /**
     * The intake operations have defaults (null and false), so an implementation that does not
     * override them reports that nothing was done instead of failing.
     */
    fun receiveStock(
        lines: List<IntakeLine>,
        supplier: String?,
        addSupplierDebt: Boolean,
    ): String? = null
    fun reverseStockIntake(
        reference: String?,
        lines: List<IntakeLine>,
        supplier: String?,
        addSupplierDebt: Boolean,
    ): Boolean = false}
