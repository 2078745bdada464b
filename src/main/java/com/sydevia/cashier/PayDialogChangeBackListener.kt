package com.sydevia.cashier

import android.content.DialogInterface
import kotlin.jvm.internal.Ref

class PayDialogChangeBackListener(val activity: MainActivity, val list: List<SaleLine>, val paid: Double?, val nameRef: Ref.ObjectRef<String>,
                         val phoneRef: Ref.ObjectRef<String>, val useCredit: Double, val licence: Licence, val total: Double): DialogInterface.OnClickListener{
    /**
     * Same arguments as PayDialogChangeToCreditListener, but the click goes to payDialogChangeBack.
     */
    override fun onClick(di: DialogInterface, i: Int){
        activity.payDialogChangeBack(list, paid, nameRef, phoneRef, useCredit, licence, total, di, i)
    }
}
