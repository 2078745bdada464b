/*
 * Forwards engine user events to the activity's onUserSyncEvent.
 */
package com.sydevia.cashier

internal class UserSyncListener(private val activity: MainActivity):(Ev)->Unit{
  override fun invoke(e:Ev)=activity.onUserSyncEvent(e)
}
