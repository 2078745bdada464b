package com.sydevia.cashier

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

/**
 * The 12-hour shift-report alarm: a broadcast of com.sydevia.cashier.SHIFT_REPORT to ShiftReceiver,
 * which posts the report and calls [schedule] again. [notifyOn] is the stored on/off switch of the
 * notification (shift settings).
 */
object ShiftAlarm {
    const val ACTION = "com.sydevia.cashier.SHIFT_REPORT"
    const val EVERY_MS = 12 * 3600_000L

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("shift", Context.MODE_PRIVATE)

    fun notifyOn(ctx: Context): Boolean = prefs(ctx).getBoolean("notify", true)

    fun setNotifyOn(ctx: Context, on: Boolean) = prefs(ctx).edit().putBoolean("notify", on).apply()

    /** When the next report is due (0 before the first schedule). */
    fun nextAt(ctx: Context): Long = prefs(ctx).getLong("next", 0L)

    private fun intent(ctx: Context, flags: Int): PendingIntent? = PendingIntent.getBroadcast(ctx, 0,
        Intent(ctx, ShiftReceiver::class.java).setAction(ACTION), flags or PendingIntent.FLAG_IMMUTABLE)

    /**
     * Arms the next report. An alarm still pending keeps its time, so the home screen can call this
     * on every draw; a due or lost one (after a reboot) is set again, 12 hours on when its time has passed.
     */
    fun schedule(ctx: Context) {
        val now = System.currentTimeMillis()
        var at = nextAt(ctx)
        if (at > now && intent(ctx, PendingIntent.FLAG_NO_CREATE) != null) return
        if (at <= now) at = now + EVERY_MS
        prefs(ctx).edit().putLong("next", at).apply()
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, intent(ctx, PendingIntent.FLAG_UPDATE_CURRENT)!!)
    }
}
