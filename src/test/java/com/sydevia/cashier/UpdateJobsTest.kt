package com.sydevia.cashier

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** An app update announced by a push message: the notification, and the update dialog its tap opens. */
@RunWith(RobolectricTestRunner::class)
class UpdateJobsTest {
    @Test fun pushedUpdateIsNotifiedAndItsTapShowsTheUpdate() = AppRun().use { run ->
        run.launch(); run.signIn(); val l = run.ownerHome()
        val data = mapOf("type" to "update", "app" to "cashier", "versionCode" to "${installedVersionCode(run.ctx) + 1}",
            "versionName" to "1.1", "url" to "${run.cloud.url}/cashier-1.1.apk", "notes" to "فاتورة أسرع")
        val push = Robolectric.setupService(PushService::class.java)
        fun send(d: Map<String, String>) = push.onMessageReceived(RemoteMessage(Bundle().apply { d.forEach { (k, v) -> putString(k, v) } }))
        send(data)
        send(mapOf("type" to "order", "orderId" to "o1", "customerName" to "منى"))   // a store order comes in after it

        val n = shadowOf(run.ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotification(43)
        assertNotNull("no update notification", n)
        assertEquals("تحديث جديد متاح", n!!.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("النسخة 1.1 · فاتورة أسرع", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        // The tap opens the app anew from the notification's intent (not the order's, posted since), even when the app
        // is open (onNewIntent reads only open_shift); behind the licence check the home shows the update.
        val tap = shadowOf(n.contentIntent).savedIntent
        assertEquals(listOf("showUpdate"), tap.extras!!.keySet().toList())
        assertTrue(tap.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        run.restart(tap)
        run.activity.licence = l; run.activity.showUserLogin(l); run.settle()
        run.waitFor("تحديث جديد: 1.1")
        run.waitFor("فاتورة أسرع")
    }
}
