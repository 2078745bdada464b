package com.sydevia.cashier

import android.content.DialogInterface
import kotlin.jvm.internal.Ref

class PayDialogListener4(val activity: MainActivity, val list: List<SaleLine>, val paid: Double?, val nameRef: Ref.ObjectRef<String>,
                         val phoneRef: Ref.ObjectRef<String>, val useCredit: Double, val licence: Licence, val total: Double): DialogInterface.OnClickListener{
    /**
     * Same arguments as PayDialogListener0, but the click goes to payDialogLambda4.
     */
    override fun onClick(di: DialogInterface, i: Int){
        activity.payDialogLambda4(list, paid, nameRef, phoneRef, useCredit, licence, total, di, i)
    }
}
