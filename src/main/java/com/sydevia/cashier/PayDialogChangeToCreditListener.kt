/*
 * Dialog button listener that forwards the captured sale state, plus the dialog and the pressed
 * button index, to payDialogChangeToCredit on the activity.
 */
package com.sydevia.cashier

import android.content.DialogInterface
import kotlin.jvm.internal.Ref

class PayDialogChangeToCreditListener(val activity: MainActivity, val list: List<SaleLine>, val paid: Double?, val nameRef: Ref.ObjectRef<String>,
                         val phoneRef: Ref.ObjectRef<String>, val useCredit: Double, val licence: Licence, val total: Double): DialogInterface.OnClickListener{
    /**
     * The name and phone refs are passed themselves, so the activity sees their values at click
     * time.
     */
    override fun onClick(di: DialogInterface, i: Int){
        activity.payDialogChangeToCredit(list, paid, nameRef, phoneRef, useCredit, licence, total, di, i)
    }
}
