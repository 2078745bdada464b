package com.sydevia.cashier

import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** No push server here: starting push must fail quietly, and the service must take a message. */
@RunWith(RobolectricTestRunner::class)
class PushServiceTest {
    @Test fun pushStartsQuietlyAndServiceTakesMessages() {
        Push.init(RuntimeEnvironment.getApplication())
        val service = Robolectric.setupService(PushService::class.java)
        for (data in listOf(mapOf("type" to "update", "app" to "cashier"), mapOf("type" to "order", "id" to "1"), mapOf("x" to "y")))
            service.onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { (k, v) -> putString(k, v) } }))
        service.onNewToken("token")
    }
}
