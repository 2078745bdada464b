package com.sydevia.cashier

import android.content.Intent
import com.google.android.gms.auth.api.signin.AccountPicker
import java.util.Date
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The licence rules: the state a device record gives, the grace period, the sealed cache, the clock guard, and
 *  LicenceService's whole check against the cloud stand-in, where the test plays the administration. */
@RunWith(RobolectricTestRunner::class)
class LicenceRulesTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val day = 86_400_000L
    private fun rec(status: String, enabled: Boolean = true, end: String? = null) =
        JSONObject().put("status", status).put("accessEnabled", enabled).apply { end?.let { put("subscriptionEndUtc", it) } }

    /** Runs [block] with the device's wall clock and monotonic clock given by the test. */
    private fun <T> clocks(wall: () -> Long, mono: () -> Long = ClockGuard.monoNow, block: () -> T): T {
        val w0 = ClockGuard.wallNow; val m0 = ClockGuard.monoNow
        ClockGuard.wallNow = wall; ClockGuard.monoNow = mono
        try { return block() } finally { ClockGuard.wallNow = w0; ClockGuard.monoNow = m0 }
    }

    @Test fun eachRecordGivesItsState() {
        val now = Date()
        val later = Fmt.iso(Date(now.time + 30 * day))
        fun of(r: JSONObject) = LicenceRules.evaluate(r, now)
        assertEquals(LState.APPROVED, of(rec("approved", end = later)).state)
        assertEquals(LState.PENDING, of(rec("pending", enabled = false)).state)
        of(rec("disabled", enabled = false).put("statusReason", "متأخر في السداد")).let {
            assertEquals(LState.DISABLED, it.state); assertEquals("متأخر في السداد", it.reason)
        }
        assertEquals(LState.DISABLED, of(rec("approved", enabled = false, end = later)).state)  // approved, switched off
        assertEquals(LState.BLOCKED, of(rec("approved", end = later).put("banned", true)).state)
        assertEquals(LState.GRACE_ENDED, of(rec("approved", end = "لاحقاً")).state)            // an unreadable end date
        // GRACE and GRACE_ENDED by date: graceSellsOnlyForGraceDaysAfterTheEnd.
    }

    @Test fun graceSellsOnlyForGraceDaysAfterTheEnd() {
        val end = Fmt.parse("2025-03-01T00:00:00")!!.time
        val graceEnd = end + Const.GRACE_DAYS * day
        val r = rec("approved", end = "2025-03-01T00:00:00.0000000Z")
        fun at(ms: Long) = LicenceRules.evaluate(r, Date(ms))
        at(end).let { assertEquals(LState.APPROVED, it.state); assertTrue(it.fullAccess) }
        at(end + 1).let {
            assertEquals(LState.GRACE, it.state); assertTrue(it.canSell); assertFalse(it.fullAccess)
            assertEquals(graceEnd, it.graceEndUtc!!.time)
        }
        assertEquals(LState.GRACE, at(graceEnd).state)
        at(graceEnd + 1).let { assertEquals(LState.GRACE_ENDED, it.state); assertFalse(it.canSell) }
    }

    @Test fun sealedCacheOpensOnlyUntouchedForItsDeviceAndAccount() {
        val s = Settings(ctx).apply { email = "shop@example.com" }
        LicenceCache.save(s, "hw-1|shop@example.com", "dev-1", rec("approved", end = "2025-03-01T00:00:00.0000000Z"))
        val sealed = s.cache
        assertEquals("2025-03-01T00:00:00.0000000Z", LicenceCache.load(s, "hw-1|shop@example.com", "dev-1")!!.getString("subscriptionEndUtc"))
        assertNull(LicenceCache.load(s, "hw-1|shop@example.com", "dev-2"))     // sealed for another device key
        assertNull(LicenceCache.load(s, "hw-2|shop@example.com", "dev-1"))     // opened with another device's secret
        s.cache = sealed.replace("2025-03-01", "2027-03-01")                   // the end date moved on, seal kept
        assertNull(LicenceCache.load(s, "hw-1|shop@example.com", "dev-1"))
        s.cache = sealed; s.email = "other@example.com"                        // another account on this device
        assertNull(LicenceCache.load(s, "hw-1|shop@example.com", "dev-1"))
    }

    @Test fun clockSetBackIsCaughtAndTimeRunsOnFromTheMark() {
        val s = Settings(ctx)
        val t0 = 1_700_000_000_000L
        var wall = t0; var mono = 5_000L
        clocks({ wall }, { mono }) {
            fun now() = ClockGuard.effectiveNow(s).let { it.first.time to it.second }
            assertEquals(t0 to false, now())                                  // the first run sets the mark
            wall += 3_600_000; mono += 3_600_000
            assertEquals(t0 + 3_600_000 to false, now())
            wall -= 10 * day; mono += 120_000                                 // the date set back ten days
            assertEquals(t0 + 3_720_000 to true, now())
            mono += 60_000
            assertEquals(t0 + 3_780_000 to true, now())                       // and the trusted time keeps running
            wall = t0 + 3_780_000 - 30_000
            assertEquals(wall to false, now())                                // half a minute back is within tolerance
        }
        s.lastOnlineMs = t0
        assertFalse(ClockGuard.needsOnline(s, t0 + ClockGuard.MAX_OFFLINE_AGE_MS))
        assertTrue(ClockGuard.needsOnline(s, t0 + ClockGuard.MAX_OFFLINE_AGE_MS + 1))
    }

    @Test fun serviceReadsTheAdministrationsRecordAndFallsBackToTheSealedCache() = AppRun().use { run ->
        val s = Settings(run.ctx).apply { cloudHost = run.cloud.url; email = "shop@example.com"; name = "Shop" }
        val fb = Firebase(s)
        val idToken = AccountPicker.answer(run.ctx, Intent().putExtra(AccountPicker.EXTRA_CLIENT_ID, "web"), s.email)
            .getStringExtra("idToken")!!
        assertTrue(fb.exchangeGoogle(idToken))
        val service = LicenceService(run.ctx, s, fb)
        assertEquals(LState.PENDING, service.check().state)                   // the device asks to be approved
        val path = "controlPanel/devices/${service.deviceKey}"
        fun admin(vararg kv: Pair<String, Any>) =
            run.cloud.write(path, JSONObject(run.cloud.read(path).toString()).apply { kv.forEach { put(it.first, it.second) } })

        val end = Date(System.currentTimeMillis() + 30 * day)
        admin("status" to "approved", "accessEnabled" to true, "subscriptionEndUtc" to Fmt.iso(end))
        service.check().let {
            assertEquals(LState.APPROVED, it.state); assertFalse(it.offline); assertEquals(Fmt.day(end), Fmt.day(it.endUtc))
        }
        assertNotEquals("", s.cache)

        admin("accessEnabled" to false, "statusReason" to "متأخر في السداد")  // approved, switched off by the admin
        service.check().let { assertEquals(LState.DISABLED, it.state); assertEquals("متأخر في السداد", it.reason) }
        assertEquals("", s.cache)                                             // a disable leaves no cache behind

        // Approved again, ended two days ago: the grace; then the cloud is out of reach and the date set back.
        admin("accessEnabled" to true, "statusReason" to "", "subscriptionEndUtc" to Fmt.iso(Date(System.currentTimeMillis() - 2 * day)))
        assertEquals(LState.GRACE, service.check().state)
        run.cloud.stop()
        clocks({ System.currentTimeMillis() - 10 * day }) {
            service.check().let {
                assertEquals(LState.GRACE, it.state); assertTrue(it.offline); assertTrue(it.clockBehind)
            }
        }
    }
}
