/*
 * Dialog button listener that hands the captured pay-dialog state, with the clicked dialog and
 * button index, to payDialogRegisterCustomer.
 */
package com.sydevia.cashier

import android.content.DialogInterface
import kotlin.jvm.internal.Ref

class PayDialogRegisterCustomerListener(val activity: MainActivity, val licence: Licence, val nameRef: Ref.ObjectRef<String>, val phoneRef: Ref.ObjectRef<String>, val paid: Double?, val useCredit: Double,
                         val cur: String, val soldLines: List<SaleLine>, val total: Double): DialogInterface.OnClickListener{
    /**
     * The refs are passed as refs, so edits made before the click reach the activity.
     */
    override fun onClick(di: DialogInterface, i: Int){
        activity.payDialogRegisterCustomer(licence, nameRef, phoneRef, paid, useCredit, cur, soldLines, total, di, i)
    }
}
