package com.sydevia.cashier

import android.os.Looper
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The cloud backup screen (CloudBackupScreens.kt), from settings behind the licence check, against the cloud stand-in
 *  AppRun starts, the account signed in through the Google stand-in: the 12-hour switch, a refused read, and the saved backup's
 *  product picker restoring only the ticked products, or going back when they can't be fetched. (Taking a backup and the whole restore: BackupJobsTest.) */
@RunWith(RobolectricTestRunner::class)
class CloudBackupJobsTest {
    @Test fun switchTheAutoUpdateAndRestoreOnlyThePickedProducts() = AppRun().use { run ->
        run.launch(); run.signIn(); run.ownerHome()
        val e = run.activity.engine
        e.saveProduct("10", "أرز", 20.0, 30.0); e.receiveStock("10", 5)
        e.saveProduct("20", "سكر", 8.0, 12.0); e.receiveStock("20", 9)
        e.saveProduct("30", "شاي", 5.0, 7.0)               // no discount cap when backed up
        run.click("الإعدادات"); run.click("نسخة على السحابة")
        run.waitFor("مفيش نسخة محفوظة لسه")
        val was = AutoBackup.isOn(run.ctx)
        run.click("حدّث النسخة كل 12 ساعة")
        assertEquals(!was, AutoBackup.isOn(run.ctx))
        run.click("خد نسخة دلوقتي")
        run.waitFor("3 صنف · 0 فئة")

        e.saveProduct("10", "أرز", 20.0, 35.0)            // changed after the backup
        e.deleteProduct("20")                               // removed after the backup
        val photo = byteArrayOf(1, 2, 3)
        e.saveProduct("30", "شاي", 5.0, 9.0, maxDiscount = 1.5, image = photo)   // changed, with what the backup lacks
        run.click("النسخة المحفوظة")                        // the saved backup opens its products
        run.waitFor("أصناف النسخة"); run.waitFor("سكر")
        run.click("سكر"); run.click("شاي")
        run.click("استرجع المحدد (2)")
        run.click("استرجع")                                 // the confirmation
        val end = System.currentTimeMillis() + 15_000
        while (e.product("20") == null && System.currentTimeMillis() < end) { Thread.sleep(50); run.settle() }
        assertEquals(12.0, e.product("20")!!.sale, 0.0)
        assertEquals(35.0, e.product("10")!!.sale, 0.0)    // not ticked, left as it is
        assertEquals(7.0, e.product("30")!!.sale, 0.0)     // the backup's price is back,
        assertEquals(1.5, e.product("30")!!.maxDiscount)   // what it didn't hold is kept
        assertArrayEquals(photo, e.image("30"))
        run.waitFor("تبديل المستخدم")                        // done, the app is back home
    }

    /** A backup is saved but the cloud refuses to read it: the screen says it cannot see it, not that there is none. */
    @Test fun aRefusedReadShowsAsARefusal() = AppRun().use { run ->
        run.launch(); run.signIn(); run.ownerHome()
        val saved = "${CloudBackup.ROOT}/${run.activity.cfg.localId}"
        run.cloud.write("$saved/${CloudBackup.CURRENT}/meta", JSONObject().put("products", 2))
        run.cloud.refuse(saved)
        run.click("الإعدادات"); run.click("نسخة على السحابة")
        run.waitFor("مش قادر أشوف النسخة المحفوظة دلوقتي")
    }

    /** The saved backup is listed but its products can't be fetched: the picker says so and goes back, it doesn't
     *  keep fetching. */
    @Test fun anUnreadableBackupLeavesThePicker() = AppRun().use { run ->
        run.launch(); run.signIn(); run.ownerHome()
        run.cloud.write("${CloudBackup.ROOT}/${run.activity.cfg.localId}/${CloudBackup.CURRENT}/meta", JSONObject().put("products", 2))
        run.click("الإعدادات"); run.click("نسخة على السحابة")
        run.waitFor("النسخة المحفوظة"); run.clickable("النسخة المحفوظة")!!.performClick()
        val said = "مش قادر أجيب أصناف النسخة دلوقتي. جرّب تاني بعد شوية."
        val end = System.currentTimeMillis() + 15_000
        val main = shadowOf(Looper.getMainLooper())       // one task at a time: a fetch loop never settles
        while (ShadowToast.getTextOfLatestToast() != said && System.currentTimeMillis() < end) {
            if (main.isIdle) Thread.sleep(20) else main.runOneTask()
        }
        assertEquals(said, ShadowToast.getTextOfLatestToast())
        run.settle()
        run.shows("حدّث النسخة كل 12 ساعة")               // back on the backup screen
    }
}
