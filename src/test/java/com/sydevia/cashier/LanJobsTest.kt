package com.sydevia.cashier

import android.os.Looper
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Linking the device with the shop PC on the LAN (stubs.LanPc) from behind the licence check: the LAN screen
 *  opened where the app opens it, the typed address form (LanJoinAction), pull, "sync now" and forget. */
@RunWith(RobolectricTestRunner::class)
class LanJobsTest {
    @Test fun joinsThePcWithItsCodeAndAWrongCodeIsRefused() = AppRun().use { run ->
        home(run)
        // A new install: the home strip says nothing is linked, and its "ربط" opens the LAN screen.
        assertTrue(run.texts().contains("مش مربوط بالكمبيوتر"))
        assertFalse(run.texts().contains("مربوط بالكمبيوتر"))
        run.click("ربط")
        val code = run.lanPc.newPairCode()
        typeAddress(run, if (code == "123456") "654321" else "123456")
        await(run) { ShadowToast.getTextOfLatestToast().orEmpty().startsWith("ما اتربطش") }
        assertFalse(LanSync(run.activity).joined)
        assertTrue(run.lanPc.devices().isEmpty())
        typeAddress(run, code)
        run.waitFor("فك الربط")
        assertTrue(run.texts().contains("الفرع: B1 · الجهاز: C1"))
        assertEquals(setOf("C1"), run.lanPc.devices().keys)
        run.click("رجوع")                                   // the connection screen shows the link at once
        run.shows("حالة الاتصال", "مربوط بالكمبيوتر")
    }

    @Test fun pushesASaleMadeOnIt() = AppRun().use { run ->
        run.lanPc.dropProduct("P1", "شاي", 12.5, 9.0, device = "C7")   // the shop's catalogue on the PC
        join(run)
        val e = run.activity.engine
        e.receiveStock("P1", 10)
        val sid = e.saleSyncId(e.sell(listOf(SaleLine("P1", "شاي", 2, 12.5, 9.0)), 25.0))
        run.click("زامن الآن")
        await(run) { run.lanPc.received().any { it.second.contains("\"sale.create\"") } }
        val (path, body) = run.lanPc.received().first { it.second.contains("\"sale.create\"") }
        assertTrue(path, path.startsWith("B1/events/") && path.contains("_${run.activity.deviceCode}_"))
        assertEquals(sid, JSONObject(body).getString("eventId"))
        assertEquals("B1", JSONObject(body).getString("branchId"))
        await(run) { e.pending().isEmpty() }
    }

    @Test fun pullsAProductAnotherDeviceLeft() = AppRun().use { run ->
        join(run)
        run.lanPc.dropProduct("P2", "سكر", 30.0, 25.0, device = "C7")
        run.click("اسحب البيانات من الكمبيوتر")
        await(run) { ShadowToast.getTextOfLatestToast().orEmpty().startsWith("استقبل 1 · عندك 1 صنف") }
        val p = run.activity.engine.product("P2")!!
        assertEquals("سكر", p.name)
        assertEquals(30.0, p.sale, 0.0)
    }

    /** A long-linked phone whose seen list is full keeps the newest paths, so the files it just applied are not fetched again. */
    @Test fun aFullSeenListDropsItsOldestPaths() = AppRun().use { run ->
        join(run)
        run.activity.db.setMeta("lan_seen_B1", (1..4000).joinToString(",") { "B1/events/old_$it.json" })
        repeat(200) { run.lanPc.dropProduct("P$it", "صنف $it", 10.0, device = "C7") }
        run.click("اسحب البيانات من الكمبيوتر")
        await(run) { ShadowToast.getTextOfLatestToast().orEmpty().startsWith("استقبل 200 ") }
        val seen = run.activity.db.meta("lan_seen_B1")!!.split(',')
        assertEquals(4000, seen.size)
        assertTrue(seen.containsAll(run.lanPc.files().keys))
        assertFalse(seen.contains("B1/events/old_200.json"))
    }

    @Test fun forgetsTheLink() = AppRun().use { run ->
        join(run)
        run.click("زامن الآن")
        await(run) { run.activity.companionSync.state == CompanionSync.State.SYNCED && !run.activity.companionSync.running }
        run.click("فك الربط")
        run.waitFor("حالة الاتصال")                       // back on the settings hub
        assertFalse(LanSync(run.activity).joined)
        run.click("حالة الاتصال")
        run.shows("مش مربوط بالكمبيوتر")                  // the last sync's state is not shown for the forgotten link
        run.click("الربط على نفس الشبكة")
        run.waitFor("مش مربوط بالكمبيوتر")
        assertTrue(run.texts().contains("اكتب العنوان والكود"))
    }

    @Test fun aPullTellsARevokedKeyAndAnAbsentPcApart() = AppRun().use { run ->
        join(run)
        run.lanPc.revoke("C1")
        run.click("اسحب البيانات من الكمبيوتر")
        await(run) { ShadowToast.getTextOfLatestToast() == "المفتاح قديم: امسح رمز الكمبيوتر تاني" }
        run.lanPc.stop()
        run.click("اسحب البيانات من الكمبيوتر")
        await(run) { ShadowToast.getTextOfLatestToast().orEmpty().startsWith("الكمبيوتر مش موجود على الشبكة") }
        assertTrue(LanSync(run.activity).joined)         // the link stays until the owner forgets it
    }

    @Test fun aUserRemovedOnThePcIsLoggedOutAndTheSyncLeavesTheHomeClosed() = AppRun().use { run ->
        join(run)
        run.activity.showHome(run.activity.licence!!); run.settle()
        await(run) { !run.activity.companionSync.running }    // a tick already under way would skip the tap's
        run.lanPc.dropEvent("user.delete", "{\"username\":\"owner\"}")
        run.click("زامن الآن")
        await(run) { ShadowToast.getTextOfLatestToast() == "حُذف هذا المستخدم من ويندوز" }
        await(run) { !run.activity.companionSync.running }
        run.settle()
        assertFalse(run.texts().contains("تبديل المستخدم"))   // the home menu is not drawn again for nobody
    }

    // ── helpers ──

    /** Signed in with Google (as the app asks first), then behind the licence check on the home menu, past the
     *  sync loop's first tick (4 s on), so ticks come from taps alone (the next is 3 minutes on). */
    private fun home(run: AppRun): Licence = run.launch().signIn().ownerHome()
        .also { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)) }

    /** Joins from the settings hub → connection screen → LAN screen with the code the PC shows. */
    private fun join(run: AppRun) {
        home(run)
        run.click("الإعدادات")
        run.click("حالة الاتصال")
        run.click("الربط على نفس الشبكة")
        typeAddress(run, run.lanPc.newPairCode())
        run.waitFor("فك الربط")
    }

    /** The typed address form of the LAN screen: the PC's IP, its port and [code]. */
    private fun typeAddress(run: AppRun, code: String) {
        run.click("اكتب العنوان والكود")
        val f = run.fields(run.dialog()!!.window!!.decorView)
        f[0].setText("127.0.0.1"); f[1].setText(run.lanPc.port.toString()); f[2].setText(code)
        run.click("ربط")
    }

    /** Polls [ok] while the app's threads work, idling the main looper. */
    private fun await(run: AppRun, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!ok()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out; the screen reads:\n" + run.texts().joinToString("\n"))
            Thread.sleep(50); run.settle()
        }
    }
}
