/*
 * Callable that shows the licence screen for the given licence.
 */
package com.sydevia.cashier

internal class ShowLicenceAction(private val activity: MainActivity,private val licence:Licence):()->Unit{
  override fun invoke()=activity.showLicence(licence)
}
