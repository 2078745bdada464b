/*
 * Applies assistant edits through the engine and returns an error message or null. An unknown
 * product code creates a product. A known one only has its sale price changed, and lowering it is
 * guarded by cost. Customer payments are matched by name and capped at the debt, and supplier
 * moves are refused.
 */
package com.sydevia.cashier

import com.sydevia.assistant.AssistantWriter
import com.sydevia.assistant.Product

/** Applies assistant-proposed writes through the engine. Methods returning a
 *  String give an error message, or null on success. */
class SeAssistantWriter(private val engine: Engine) : AssistantWriter {

    override fun saveProduct(product: Product): String? {
        // For an unknown code, the product is created from the proposal with a missing cost saved
        // as 0, and no price check is made.
        val old = engine.product(product.code)
            ?: run {
                engine.saveProduct(
                    code = product.code, name = product.name,
                    wholesale = product.cost ?: 0.0, sale = product.salePrice,
                    type = product.category
                )
                return null
            }
        // Safety: a price is only lowered when the wholesale price is known,
        // and never below it.
        if (product.salePrice < old.sale) {
            if (old.wholesale <= 0.0)
                return "مفيش سعر شراء للصنف ده، فمش هنزّل سعره"
            if (product.salePrice < old.wholesale)
                return "السعر الجديد أقل من سعر الشراء"
        }
        // Every field except the sale price is copied from the stored product, so a proposed name,
        // category or cost is ignored here.
        engine.saveProduct(
            code = old.code, name = old.name, wholesale = old.wholesale,
            sale = product.salePrice, type = old.type,
            alertQty = old.alertQty, maxDiscount = old.maxDiscount,
            supplier = old.supplier,
            expirationDate = old.expirationDate,
            expirationAlertDays = old.expirationAlertDays
        )
        return null
    }

    override fun adjustStock(code: String, delta: Int) {
        engine.receiveStock(code, delta, "assistant")
    }

    override fun addExpense(amount: Double, description: String) {
        engine.addExpense(amount, description)
    }

    // ── قبض — paying a customer's debt ────────────────────
    override fun addCustomerTransaction(
        customerName: String,
        amount: Double,
        note: String
    ): String? {
        if (amount <= 0) return "مبلغ السداد لازم يكون أكبر من صفر"
        // The engine's search result is narrowed to trimmed, case-insensitive exact name matches
        // when any exist. Otherwise all results stay, so a single partial match can still be paid.
        val matches = engine.customers(customerName)
            .let { all ->
                val exact = all.filter {
                    it.name.trim().equals(customerName.trim(), ignoreCase = true)
                }
                exact.ifEmpty { all }
            }
        return when {
            matches.isEmpty() ->
                "مفيش عميل اسمه «${customerName}»"
            matches.size > 1 ->
                "فيه أكتر من عميل بالاسم ده: " +
                    matches.take(6).joinToString("، ") { it.name }
            else -> {
                val c = matches[0]
                // The 0.005 margin allows for rounding: with a balance of 100, paying 100.004
                // passes but 100.01 is refused.
                if (amount > c.balance + 0.005)
                    "السداد أكبر من الدين الحالي (${c.balance})"
                else {
                    engine.customerPayment(c.id, amount, note)
                    null // success
                }
            }
        }
    }

    // ── حركة مورد — not supported yet; reports that nothing was recorded.
    override fun addSupplierTransaction(
        supplierName: String,
        amount: Double,
        note: String
    ): String? =
        "حركة المورد لسه مش متوصلة بالمساعد، مفيش حاجة اتسجلت"
}
