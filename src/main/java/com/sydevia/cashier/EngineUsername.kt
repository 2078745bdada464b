/*
 * Gives Engine the current username on each call, or empty.
 */
package com.sydevia.cashier

internal class EngineUsername(private val activity: MainActivity):()->String{
  override fun invoke()=activity.appUser?.username.orEmpty()
}
