/*
 * Checks the payment form's amount, name and phone against the bill total, then either records the
 * sale at once or hands off to a confirmation dialog. invoke rejects bad input with a message,
 * works out how much of a phone-matched customer's stored credit can cover a shortfall, and sends
 * overpaid bills to a dialog about the change. In this file every path that saves goes through
 * doSale. doSale calls the engine, queues a sync if the sale got a sync id, clears the cart and
 * customer fields, and passes the saved invoice to saleDone. Dialog buttons go through
 * doSaleFromDialog so a failure message still reaches the user.
 */
package com.sydevia.cashier

import android.app.AlertDialog
import com.sydevia.assistant.Say
import kotlin.math.max
import kotlin.math.min

internal class PayFormSubmit(
    private val deferred: Boolean,
    private val activity: MainActivity,
    private val total: Double,
    private val cur: String,
    private val licence: Licence,
) : (List<String>) -> String? {
    /**
     * v holds amount, customer name and phone at indexes 0 to 2. It returns a message when input
     * is rejected, otherwise null, including when a dialog now owns the decision.
     */
    override operator fun invoke(v: List<String>): String? {
        val paid = parseD(v[0])
        // Zero is accepted; only an unparseable or negative amount is refused.
        if (paid == null || paid < 0) return "المبلغ غير صحيح"
        if (deferred && v[1].isBlank()) return "اكتب اسم العميل للبيع الآجل"
        val who = v[1].trim(); val phone = v[2].trim()
        // Credit is looked up only by phone, so a name alone never brings in a stored balance.
        val cust = if (phone.isBlank()) null else (activity.engine.customerByPhone(phone))
        // A negative balance counts as credit held for the customer, e.g. balance -50 gives credit
        // 50; a zero or positive balance gives 0.
        val credit = if (cust != null) max(0.0, -cust.balance) else 0.0
        // Example: total 100, paid 70, credit 50 gives min(50, 30) = 30, and 70 + 30 meets the
        // total; with credit 10 the sum is 80 and the next check refuses.
        val useCredit = if (!deferred && paid < total && credit > 0) min(credit, total - paid) else 0.0
        if (!deferred && paid + useCredit < total) return "المدفوع أقل من الإجمالي. اختر «أجل» للبيع الآجل"
        val lines = activity.cart.map { SaleLine(it.code, it.name, it.qty, it.unit, it.wholesale, it.discount) }
        // Here useCredit is always 0, since credit is applied only when paid is below the total.
        // Deferred sales skip this branch and save with the full paid amount.
        if (!deferred && paid > total) {
            // overpaid: ask whether the change goes back or stays as customer credit
            askWhereTheChangeGoes(paid, total, phone, activity, cur, lines, who, useCredit, licence)
            return null
        }
        // Nothing is saved until the positive button is pressed; cancelling leaves the cart as it
        // was.
        if (useCredit > 0) {
            AlertDialog.Builder(activity).setTitle("رصيد العميل")
                .setMessage("عند ${cust?.name?.ifBlank { null } ?: "العميل"} رصيد ${fmt(credit)} $cur. أستخدم ${fmt(useCredit)} $cur في الفاتورة دي؟")
                .setPositiveButton("استخدم ${fmt(useCredit)}") { _, _ -> doSaleFromDialog(activity, lines, paid, who, phone, useCredit, licence, total, toCredit = false) }
                .setNegativeButton("إلغاء", null).show()
            return null
        }
        return doSale(activity, lines, paid, who, phone, useCredit, licence, total, toCredit = false)
    }

    companion object {
        private fun doSale(activity: MainActivity, lines: List<SaleLine>, paid: Double, who: String, phone: String, useCredit: Double, licence: Licence, total: Double, toCredit: Boolean): String? {
            return try {
                val num = activity.engine.sell(lines, paid, activity.payMethod, who, customerPhone = phone, creditUsed = useCredit, toCredit = toCredit)
                // queue the sale for syncing, if it got a sync id
                activity.engine.saleSyncId(num)?.let {
                    SalePushHost.submitSale(activity, activity.db, it,
                        lines, SaleMoney.collected(paid, total), activity.payMethod)
                }
                // Runs only after sell returns, so any caught failure keeps the cart and customer
                // fields for another try.
                activity.cart.clear(); activity.sellCustName = ""; activity.sellCustPhone = ""
                activity.showHome(licence)
                val inv = activity.engine.invoiceByNumber(num)
                // If no invoice is found for the number, saleDone is skipped, though the sale is
                // already saved.
                if (inv != null) activity.saleDone(inv, licence)
                null
            } catch (e: OutOfStock) {
                "${Say.saleFailed()?.let { "$it " } ?: ""}الكمية غير كافية للمنتج ${e.code}"
            } catch (e: SaleNotAllowed) {
                "مش مسموح لحسابك يتمّم البيع، والفاتورة ما اتحفظتش. اطلب من المالك يدّيك الصلاحية."
            } catch (e: CreditNeedsCustomer) {
                "الرصيد محتاج عميل مسجل: اكتب رقم تليفون العميل في الفاتورة الأول، والفاتورة ما اتحفظتش."
            } catch (e: CreditExceedsBalance) {
                "رصيد العميل مش كفاية للفاتورة دي، والفاتورة ما اتحفظتش."
            }
        }

        // runs the sale and shows its error, if any, in a dialog
        internal fun doSaleFromDialog(activity: MainActivity, lines: List<SaleLine>, paid: Double, who: String, phone: String, useCredit: Double, licence: Licence, total: Double, toCredit: Boolean) {
            val err = doSale(activity, lines, paid, who, phone, useCredit, licence, total, toCredit)
            if (err != null) AlertDialog.Builder(activity).setMessage(err).setPositiveButton("تمام", null).show()
        }

        /** Overpaid: with a registered customer, asks whether the change is handed back
         *  or kept as the customer's credit; without one, offers to register a customer
         *  or to finish and hand the change back. */
        private fun askWhereTheChangeGoes(
            paid: Double, total: Double, phone: String, activity: MainActivity,
            cur: String, lines: List<SaleLine>, who: String, useCredit: Double,
            licence: Licence,
        ) {
            // E.g. paid 120 on a total of 100 gives 20, shown in the dialog title.
            val changeDue = paid - total
            val cust = if (phone.isBlank()) null else activity.engine.customerByPhone(phone)
            if (cust == null) {
                // no customer on the bill: offer to register one
                AlertDialog.Builder(activity).setTitle("الباقي ${fmt(changeDue)} $cur")
                    .setMessage("مفيش عميل على الفاتورة. سجّله عشان الباقي يبقى رصيد ليه يستخدمه في أي فاتورة جاية، أو كمّل والباقي يرجع له.")
                    .setPositiveButton("تسجيل عميل") { _, _ ->
                        activity.customerForm(licence, null, AskChangeCustomerSaved(who, phone, paid, total, activity, cur, lines, useCredit, licence))
                    }
                    .setNegativeButton("كمّل والباقي يرجع") { _, _ -> doSaleFromDialog(activity, lines, paid, who, phone, useCredit, licence, total, false) }
                    .setNeutralButton("إلغاء", null).show()
                return
            }
            AlertDialog.Builder(activity).setTitle("الباقي ${fmt(changeDue)} $cur")
                .setMessage("ترجّع الباقي لـ${cust.name?.ifBlank { null } ?: "العميل"}، ولا يفضل رصيد ليه عندنا يستخدمه في أي فاتورة جاية؟")
                .setPositiveButton("رصيد للعميل") { _, _ -> doSaleFromDialog(activity, lines, paid, who, phone, useCredit, licence, total, true) }
                .setNegativeButton("ترجيع الباقي") { _, _ -> doSaleFromDialog(activity, lines, paid, who, phone, useCredit, licence, total, false) }
                .setNeutralButton("إلغاء", null).show()
        }
    }
}
