/*
 * Polls the licence once a minute while signed in: each run checks it on a new thread, then forces
 * sign-out when blocked or disabled, or reschedules itself.
 */
package com.sydevia.cashier

internal class AccessTickTask(private val activity: MainActivity):Runnable{
  override fun run(){
    if(!activity.cfg.signedIn || activity.isFinishing)return
    Thread{
      val lc=runCatching{LicenceService(activity,activity.cfg,activity.fb).check()}.getOrNull()
      activity.runOnUiThread {
        if(lc!=null&&(lc.state==LState.BLOCKED||lc.state==LState.DISABLED))activity.forcedSignOut(lc)
        else activity.ui.postDelayed(this,60_000)
      }
    }.start()
  }
}
