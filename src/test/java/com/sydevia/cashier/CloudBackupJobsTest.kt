package com.sydevia.cashier

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The cloud backup screen (CloudBackupKt.kt), from settings behind the licence check, against the cloud stand-in
 *  AppRun starts, the account signed in through the Google stand-in: the 12-hour switch, a refused read, and the saved backup's
 *  product picker restoring only the ticked products. (Taking a backup and the whole restore: BackupJobsTest.) */
@RunWith(RobolectricTestRunner::class)
class CloudBackupJobsTest {
    @Test fun switchTheAutoUpdateAndRestoreOnlyThePickedProducts() = AppRun().use { run ->
        run.launch(); run.signIn(); run.ownerHome()
        val e = run.activity.engine
        e.saveProduct("10", "أرز", 20.0, 30.0); e.receiveStock("10", 5)
        e.saveProduct("20", "سكر", 8.0, 12.0); e.receiveStock("20", 9)
        run.click("الإعدادات"); run.click("نسخة على السحابة")
        run.waitFor("مفيش نسخة محفوظة لسه")
        val was = AutoBackup.isOn(run.ctx)
        run.click("حدّث النسخة كل 12 ساعة")
        assertEquals(!was, AutoBackup.isOn(run.ctx))
        run.click("خد نسخة دلوقتي")
        run.waitFor("2 صنف · 0 فئة")

        e.saveProduct("10", "أرز", 20.0, 35.0)            // changed after the backup
        e.deleteProduct("20")                               // removed after the backup
        run.click("النسخة المحفوظة")                        // the saved backup opens its products
        run.waitFor("أصناف النسخة"); run.waitFor("سكر")
        run.click("سكر")
        run.click("استرجع المحدد (1)")
        run.click("استرجع")                                 // the confirmation
        val end = System.currentTimeMillis() + 15_000
        while (e.product("20") == null && System.currentTimeMillis() < end) { Thread.sleep(50); run.settle() }
        assertEquals(12.0, e.product("20")!!.sale, 0.0)
        assertEquals(35.0, e.product("10")!!.sale, 0.0)    // not ticked, left as it is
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
}
