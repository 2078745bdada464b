package com.sydevia.cashier

import android.app.Activity
import android.os.Looper
import com.google.android.gms.auth.api.signin.AccountPicker
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A new user signs in with Google: the device record is created as pending in the cloud and the licence
 *  screen says the device waits for the administration's approval. */
@RunWith(RobolectricTestRunner::class)
class SignInLicenceTest {
    @Test fun newUserReachesPendingLicence() = AppRun().use { run ->
        run.launch()
        run.waitFor("تسجيل الدخول بحساب Google")
        run.clickable("تسجيل الدخول بحساب Google")!!.performClick()
        val asked = run.askedForResult()
        val email = "new.user@example.com"
        shadowOf(run.activity as Activity).receiveResult(asked, Activity.RESULT_OK,
            AccountPicker.answer(run.activity, asked, email, "New User"))
        run.waitFor("بانتظار اعتماد الإدارة")

        val key = DeviceId.key(email, DeviceId.hardwareSerial(run.ctx))
        val rec = run.cloud.read("controlPanel/devices/$key") as? JSONObject
        assertNotNull("no device record in the cloud: " + run.cloud.tree(), rec)
        assertEquals("pending", rec!!.getString("status"))
        assertFalse(rec.getBoolean("accessEnabled"))
        assertEquals(email, rec.getString("email"))
        assertEquals(Settings(run.ctx).localId, rec.getString("ownerUid"))
        // The administration is told of the new request through the relay (fire-and-forget, on its own thread).
        val end = System.currentTimeMillis() + 10_000
        while (run.cloud.relayed.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(50)
        assertEquals(key, run.cloud.relayed.single().getJSONObject("data").getString("key"))

        // Signing out ends the pending re-check: 15 s later no check runs and the sign-in page stays.
        run.click("تسجيل الخروج")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        assertFalse(run.seen().contains("جارٍ فحص ترخيص الجهاز..."))
        run.shows("تسجيل الدخول بحساب Google")
    }
}
