package com.sydevia.assistant

/** A write action to apply. */
sealed class Write {
    /**
     * An expense entry. Because Write is sealed, all subclasses sit here, and an exhaustive when
     * over Write will not compile until a new subclass is handled, so adding a case means updating
     * each such when.
     */
    data class AddExpense(val amount: Double, val description: String) : Write()
    // A customer ledger transaction.
    data class AddCustomerTransaction(val customerName: String, val amount: Double, val note: String) : Write()
    // A supplier ledger transaction.
    data class AddSupplierTransaction(val supplierName: String, val amount: Double, val note: String) : Write()
    // Park cart lines under a customer name to resume later.
    data class HoldInvoice(val customerName: String, val lines: List<CartLine>) : Write()
    // Resume a held cart by its reference.
    data class UnholdInvoice(val reference: String) : Write()
    // Adjust a stock row by a signed delta.
    data class AdjustStock(val code: String, val delta: Int) : Write()
    // Create/update a product.
    data class SaveProduct(val product: Product) : Write()
    // Receive one or more intake lines, optionally adding to the supplier's debt.
    data class ReceiveStock(val lines: List<IntakeLine>, val supplier: String?, val addSupplierDebt: Boolean) : Write()
    // Undo a recorded intake, optionally reversing the supplier debt.
    data class ReverseStockIntake(val lines: List<IntakeLine>, val supplier: String?, val addSupplierDebt: Boolean) : Write()
}
