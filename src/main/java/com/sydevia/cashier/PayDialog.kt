package com.sydevia.cashier

import android.app.AlertDialog
import android.content.DialogInterface
import kotlin.jvm.internal.Ref

// ═════════════════ الدفع: الباقي، رصيد العميل، وإتمام البيع ═════════════════
// PayFormSubmit (the pay form) handles the first pass. These are the targets of its
// helpers: the change question once a customer was registered (PayDialogChangeToCreditListener,
// PayDialogRegisterCustomerListener, PayDialogChangeBackListener, PayDialogCustomerPicked,
// AskChangeCustomerSaved), the sale itself, and the screen after it.

/** An amount typed by the cashier; Arabic-Indic digits and the Arabic decimal sign are read too. Null when not a number. */
fun parseD(s: String): Double? = s.trim()
    .map { ch -> if (ch in '٠'..'٩') '0' + (ch - '٠') else if (ch == '٫') '.' else ch }
    .joinToString("").toDoubleOrNull()

/** Overpaid: with a registered customer (looked up by the phone in [phoneRef]) the change is handed
 *  back (PayDialogChangeBackListener) or kept as the customer's credit (PayDialogChangeToCreditListener); without one the
 *  cashier may register a customer first (PayDialogRegisterCustomerListener) or finish and hand the change back. */
fun payDialogAskWhereTheChangeGoes(
    paid: Double?, total: Double, phoneRef: Ref.ObjectRef<String>, a: MainActivity, cur: String,
    soldLines: List<SaleLine>, nameRef: Ref.ObjectRef<String>, useCredit: Double, licence: Licence,
) {
    val changeDue = (paid ?: 0.0) - total
    val phone = phoneRef.element ?: ""
    val cust = if (phone.isBlank()) null else a.engine.customerByPhone(phone)
    val back = PayDialogChangeBackListener(a, soldLines, paid, nameRef, phoneRef, useCredit, licence, total)
    if (cust == null) {
        AlertDialog.Builder(a).setTitle("الباقي ${fmt(changeDue)} $cur")
            .setMessage("مفيش عميل على الفاتورة. سجّله عشان الباقي يبقى رصيد ليه يستخدمه في أي فاتورة جاية، أو كمّل والباقي يرجع له.")
            .setPositiveButton("تسجيل عميل", PayDialogRegisterCustomerListener(a, licence, nameRef, phoneRef, paid, useCredit, cur, soldLines, total))
            .setNegativeButton("كمّل والباقي يرجع", back)
            .setNeutralButton("إلغاء", null).show()
        return
    }
    AlertDialog.Builder(a).setTitle("الباقي ${fmt(changeDue)} $cur")
        .setMessage("ترجّع الباقي لـ${cust.name.ifBlank { "العميل" }}، ولا يفضل رصيد ليه عندنا يستخدمه في أي فاتورة جاية؟")
        .setPositiveButton("رصيد للعميل", PayDialogChangeToCreditListener(a, soldLines, paid, nameRef, phoneRef, useCredit, licence, total))
        .setNegativeButton("ترجيع الباقي", back)
        .setNeutralButton("إلغاء", null).show()
}

/** «رصيد للعميل»: the change stays as the customer's credit. */
@Suppress("UNUSED_PARAMETER")
fun MainActivity.payDialogChangeToCredit(list: List<SaleLine>, paid: Double?, nameRef: Ref.ObjectRef<String>, phoneRef: Ref.ObjectRef<String>,
                                  useCredit: Double, licence: Licence, total: Double, di: DialogInterface, i: Int) {
    payDialogDoSale(list, paid, nameRef, phoneRef, useCredit, licence, total, true)
}

/** «تسجيل عميل»: register the customer, then ask again where the change goes. */
@Suppress("UNUSED_PARAMETER")
fun MainActivity.payDialogRegisterCustomer(licence: Licence, nameRef: Ref.ObjectRef<String>, phoneRef: Ref.ObjectRef<String>, paid: Double?,
                                  useCredit: Double, cur: String, soldLines: List<SaleLine>, total: Double, di: DialogInterface, i: Int) {
    customerForm(licence, null, PayDialogCustomerPicked(nameRef, phoneRef, paid, total, this, cur, soldLines, useCredit, licence))
}

/** «ترجيع الباقي» / «كمّل والباقي يرجع»: the change is handed back. */
@Suppress("UNUSED_PARAMETER")
fun MainActivity.payDialogChangeBack(list: List<SaleLine>, paid: Double?, nameRef: Ref.ObjectRef<String>, phoneRef: Ref.ObjectRef<String>,
                                  useCredit: Double, licence: Licence, total: Double, di: DialogInterface, i: Int) {
    payDialogDoSale(list, paid, nameRef, phoneRef, useCredit, licence, total, false)
}

/** Runs the sale with the name and phone held in the refs; [toCredit] keeps the change as credit. Errors show in a dialog. */
fun MainActivity.payDialogDoSale(soldLines: List<SaleLine>, paid: Double?, nameRef: Ref.ObjectRef<String>, phoneRef: Ref.ObjectRef<String>,
                                 useCredit: Double, licence: Licence, total: Double, toCredit: Boolean) {
    PayFormSubmit.doSaleFromDialog(this, soldLines, paid ?: 0.0, nameRef.element ?: "", phoneRef.element ?: "",
        useCredit, licence, total, toCredit)
}

/** A customer registered from the change dialog: carry on with that customer on the bill. */
internal class AskChangeCustomerSaved(
    private val who: String, private val phone: String, private val paid: Double, private val total: Double,
    private val a: MainActivity, private val cur: String, private val lines: List<SaleLine>,
    private val useCredit: Double, private val l: Licence,
) : (Engine.Cust) -> Unit {
    override fun invoke(c: Engine.Cust) {
        val nameRef = Ref.ObjectRef<String>().apply { element = who }
        val phoneRef = Ref.ObjectRef<String>().apply { element = phone }
        PayDialogCustomerPicked(nameRef, phoneRef, paid, total, a, cur, lines, useCredit, l).invoke(c)
    }
}

/** After a sale: what was sold, paid, handed back or kept as credit; the invoice opens from here. */
fun MainActivity.saleDone(inv: Engine.Inv, l: Licence) {
    val cur = db.meta("shop.currency")?.takeIf { it.isNotBlank() } ?: "ج.م"
    val msg = buildString {
        append("فاتورة ${inv.number}\nالإجمالي: ${fmt(inv.account)} $cur\nالمدفوع: ${fmt(inv.paid)} $cur")
        if (inv.change > 0) append("\nالباقي للعميل: ${fmt(inv.change)} $cur")
        if (inv.credit > 0) append("\nرصيد للعميل: ${fmt(inv.credit)} $cur")
        if (inv.creditUsed > 0) append("\nمن رصيد العميل: ${fmt(inv.creditUsed)} $cur")
        if (inv.remaining > 0) append("\nمتبقي (آجل): ${fmt(inv.remaining)} $cur")
    }
    AlertDialog.Builder(this).setTitle("تم البيع").setMessage(msg)
        .setPositiveButton("تمام", null)
        .setNeutralButton("الفاتورة") { _, _ -> invoiceDetail(inv, l) }
        .show()
}
