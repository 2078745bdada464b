/*
 * True unless the current permissions hide sales.completeSale.
 */
package com.sydevia.cashier

internal object CompleteSaleVisible:()->Boolean{
  override fun invoke()=!Permissions.isHidden("sales.completeSale")
}
