/*
 * Checks the 12-hour shift report through Robolectric's alarm and notification shadows. Opening
 * the report settings leaves one RTC_WAKEUP alarm for ShiftAlarm.ACTION. Firing it runs its
 * pending intent as the system would, and the report lands as notification 42. The second test
 * switches the report off, fires the still-scheduled alarm with nothing posted, and has the boot
 * broadcast schedule it again.
 */
package com.sydevia.cashier

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The shift report every 12 hours: the alarm the app sets, the notification ShiftReceiver posts when it rings
 *  (with the sales and profit of the last 12 hours), and the alarm set again after a reboot. */
@RunWith(RobolectricTestRunner::class)
class ShiftJobsTest {
    private fun alarms(run: AppRun) = shadowOf(run.ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    /**
     * Looks the report up by its id, 42; this is null when nothing was posted.
     */
    private fun report(run: AppRun): Notification? =
        shadowOf(run.ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotification(42)

    @Test fun alarmRingsAndTheReportIsPostedWithTheFigures() = AppRun().use { run ->
        run.launch(); run.ownerHome()
        run.activity.engine.apply {
            saveProduct("P1", "شاي", 20.0, 30.0); receiveStock("P1", 5)
            // Two teas at 30 that cost 20 each give sales of 60 and a profit of 60 − 40 = 20, as
            // the notification text expects.
            sell(listOf(SaleLine("P1", "شاي", 2, 30.0, 20.0)), 60.0)
        }
        run.click("الإعدادات"); run.click("تقرير الوردية")
        run.waitFor("التقرير الجاي: ")
        val alarm = alarms(run).scheduledAlarms.single()
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        assertEquals(ShiftAlarm.ACTION, shadowOf(alarm.operation!!).savedIntent.action)
        // The alarm sits between 11 and 12 hours ahead, which leaves room for the time spent
        // before this check.
        assertTrue(alarm.triggerAtMs - System.currentTimeMillis() in 11 * 3600_000L..12 * 3600_000L)

        alarms(run).fireAlarm(alarm); run.settle()
        val n = report(run)
        assertNotNull("no shift report posted", n)
        assertEquals("تقرير الوردية", n!!.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("المبيعات 60 ج.م · الربح 20 ج.م", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString().contains("الفواتير: 1"))
        // Tapping the notification opens the app with open_shift set to true.
        assertTrue(shadowOf(n.contentIntent).savedIntent.getBooleanExtra("open_shift", false))
    }

    @Test fun switchedOffPostsNothingAndBootArmsAgain() = AppRun().use { run ->
        run.launch(); run.ownerHome()
        run.click("الإعدادات"); run.click("تقرير الوردية"); run.click("إشعار كل 12 ساعة")
        // Tapping the toggle turns the stored setting off.
        assertEquals(false, ShiftAlarm.notifyOn(run.ctx))
        val alarm = alarms(run).scheduledAlarms.single()
        alarms(run).fireAlarm(alarm); run.settle()
        assertNull(report(run))
        // A reboot drops the alarm and its pending intent; the boot broadcast sets it again.
        alarm.operation!!.cancel()
        run.ctx.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(run.ctx.packageName)); run.settle()
        // There is exactly one alarm after boot: the boot broadcast scheduled it again even with
        // the report switched off.
        assertEquals(1, alarms(run).scheduledAlarms.size)
    }
}
