/*
 * Handles a customer choice in the pay flow. A customer with a non-blank phone is written into the
 * shared name and phone refs, and the user is then asked where the change goes. Otherwise the sale
 * is completed at once. Later steps read the same refs, so they see these writes.
 */
package com.sydevia.cashier

import kotlin.jvm.internal.Ref

internal class PayDialogCustomerPicked(private val nameRef: Ref.ObjectRef<String>, private val phoneRef: Ref.ObjectRef<String>, private val paid: Double?,
                                       private val total: Double, private val activity: MainActivity, private val cur: String, private val soldLines: List<SaleLine>,
                                       private val useCredit: Double, private val licence: Licence): (Engine.Cust?) -> Unit {
    override fun invoke(c: Engine.Cust?) {
        // A null customer or a blank phone gives an empty string, which takes the else branch.
        val cp = c?.phone ?: ""
        if (cp.isNotBlank()) {
            // c cannot be null here; if its name is null, the earlier name is kept.
            nameRef.element = c?.name ?: nameRef.element
            phoneRef.element = cp
            payDialogAskWhereTheChangeGoes(paid, total,  phoneRef,  activity,  cur,  soldLines, nameRef, useCredit, licence)
        }
        else { // no phone: complete the sale directly
            // The refs are passed on unchanged in this branch.
            activity.payDialogDoSale(soldLines, paid, nameRef, phoneRef, useCredit, licence, total, false)
        }
    }
}
