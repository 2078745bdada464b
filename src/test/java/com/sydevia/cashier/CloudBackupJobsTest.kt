package com.sydevia.cashier

import android.app.Activity
import com.google.android.gms.auth.api.signin.AccountPicker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The cloud backup screen (CloudBackupKt.kt), from settings behind the licence check, against the cloud stand-in
 *  AppRun starts; the account is signed in through the Google stand-in first, as a real install is. */
@RunWith(RobolectricTestRunner::class)
class CloudBackupJobsTest {
    private fun AppRun.signedInOwner() {
        launch()
        waitFor("تسجيل الدخول بحساب Google")
        clickable("تسجيل الدخول بحساب Google")!!.performClick()
        val asked = askedForResult()
        shadowOf(activity as Activity).receiveResult(asked, Activity.RESULT_OK,
            AccountPicker.answer(activity, asked, "shop@example.com", "Shop Owner"))
        waitFor("بانتظار اعتماد الإدارة")
        ownerHome()
        val e = activity.engine
        e.saveProduct("10", "أرز", 20.0, 30.0); e.receiveStock("10", 5)
        e.saveProduct("20", "سكر", 8.0, 12.0); e.receiveStock("20", 9)
    }

    private fun AppRun.backupNow() {
        click("الإعدادات"); click("نسخة على السحابة")
        waitFor("مفيش نسخة محفوظة لسه")
        click("خد نسخة دلوقتي")
        waitFor("النسخة المحفوظة")
    }

    @Test fun takeABackupNowAndTurnOnTheTwelveHourUpdate() = AppRun().use { run ->
        run.signedInOwner()
        run.backupNow()
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("تم رفع نسخة على السحابة: 2 صنف"))
        run.waitFor("2 صنف · 0 فئة")
        val meta = run.cloud.read("${CloudBackup.ROOT}/${run.activity.cfg.localId}/${CloudBackup.CURRENT}/meta")
        assertNotNull(run.cloud.tree(), meta)

        val was = AutoBackup.isOn(run.ctx)
        run.click("حدّث النسخة كل 12 ساعة")
        assertEquals(!was, AutoBackup.isOn(run.ctx))
    }

    @Test fun restoreOnlyThePickedProducts() = AppRun().use { run ->
        run.signedInOwner()
        run.backupNow()
        val e = run.activity.engine
        e.saveProduct("10", "أرز", 20.0, 35.0)           // changed after the backup
        e.deleteProduct("20")                              // removed after the backup
        run.click("استرجع")
        run.waitFor("أصناف النسخة"); run.waitFor("سكر")
        run.click("سكر")
        run.click("استرجع المحدد (1)")
        run.click("استرجع")                                // the confirmation
        val end = System.currentTimeMillis() + 15_000
        while (e.product("20") == null && System.currentTimeMillis() < end) { Thread.sleep(50); run.settle() }
        assertEquals(12.0, e.product("20")!!.sale, 0.0)
        assertEquals(35.0, e.product("10")!!.sale, 0.0)   // not picked, left as it is
    }
}
