package com.sydevia.cashier

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.sydevia.salepush.PushOutcome
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stubs.BranchPos
import java.math.BigDecimal

/**
 * Pairing with the branch POS server and pushing sales to it, through the app's own code: the
 * connection screen's pairing form (ServerClaim), Engine.sell then SalePushHost.submitSale as
 * PayFormSubmit does, the status card and its "sync now" drain — against stubs.BranchPos.
 */
@RunWith(RobolectricTestRunner::class)
class ServerPairingTest {
    private lateinit var pos: BranchPos
    private lateinit var act: MainActivity
    // Passed through the screens only; it grants nothing (canSell is false).
    private val l = Licence(LState.NO_ACCESS, null, null, false, "test")

    @Before fun setUp() {
        // SalePushHost (an object) keeps one pusher per process; one left by an earlier test would
        // still hold that test's Db and files directory.
        SalePushHost::class.java.getDeclaredField("cached").apply { isAccessible = true }.set(null, null)
        pos = BranchPos().start(0)
        pos.addProduct("P1", "شاي", "12.5", "9", "50")
        pos.addProduct("P2", "سكر", "30", "25", "20")
        act = Robolectric.buildActivity(MainActivity::class.java).get()
        act.cfg = Settings(act)
        act.body = android.widget.FrameLayout(act)
        act.licence = l
        // A signed-in owner, as PasswordSubmit leaves it, so Engine.sell may complete a sale.
        assertTrue(act.users.add("owner", "pass1234", Role.OWNER))
        val u = (act.users.login("owner", "pass1234") as UserStore.Result.Ok).user
        act.appUser = u; Permissions.user = u
    }

    @After fun tearDown() { pos.stop(); Permissions.user = null }

    @Test fun pairedSaleReachesTheServerAndAFailingServerKeepsItQueuedUntilTheNextDrain() {
        // ── pair from the connection screen: address + the code the server shows ──
        act.serverScreen(l)
        assertTrue(texts().contains("الرفع المباشر للموقع مش مفعّل على الجهاز ده بعد"))
        click(byDescription("الربط بالموقع"))
        val dlg = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        val edits = all(dlg.window!!.decorView).filterIsInstance<EditText>()
        edits[0].setText("127.0.0.1:${pos.port}"); edits[1].setText(pos.newPairCode())
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        await("the screen redrawn paired") { find { it.contentDescription == "فك الربط بالموقع" } != null }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("تم الربط بالموقع · الأصناف: 2"))
        val db = act.db
        assertEquals("http://127.0.0.1:${pos.port}", db.meta("srv.baseUrl"))
        assertEquals(pos.devices().keys.single(), db.meta("srv.deviceKey"))
        assertEquals("101", db.meta("srv.pid.P1"))
        assertEquals("102", db.meta("srv.pid.P2"))
        assertEquals(50, act.engine.stock("P1"))

        // ── a sale goes out with its lines ──
        val sid1 = sell(SaleLine("P1", "شاي", 2, 12.5, 9.0), SaleLine("P2", "سكر", 1, 30.0, 25.0))
        await("the first sale accepted") { db.meta("srv.lastOutcome").orEmpty().startsWith("$sid1|accepted|") }
        val got = pos.sales().single()
        assertEquals(sid1, got.clientSaleId)
        assertEquals(listOf(101L, 102L), got.items.map { it.productId })
        assertEquals(listOf("2", "1"), got.items.map { it.quantity.stripTrailingZeros().toPlainString() })
        assertEquals(listOf("12.5", "30"), got.items.map { it.unitPrice.stripTrailingZeros().toPlainString() })
        assertEquals("cash", got.paymentMethod)
        assertEquals(0, BigDecimal("55").compareTo(got.total))
        assertEquals(0, SalePushHost.pendingCount(act, db))

        // ── a failing server (503): the sale stays queued, the status says why ──
        pos.failWith = 503
        val sid2 = sell(SaleLine("P1", "شاي", 1, 12.5, 9.0))
        await("the 503 seen") { db.meta("srv.lastOutcome").orEmpty().startsWith("$sid2|server_error|") }
        assertEquals(1, pos.sales().size)
        assertEquals(503, pos.attempts().last().status)
        assertEquals(1, SalePushHost.pendingCount(act, db))
        act.serverScreen(l)
        assertTrue(texts().contains("مستني يرفع: 1 · مرفوض: 0"))
        assertTrue(texts().any { it.startsWith("آخر نتيجة: " + PushOutcome.ServerError(503).messageAr()) })

        // ── the server is back: "sync now" drains it ──
        pos.failWith = 0
        click(find { it is TextView && it.text.toString() == "زامن الآن" }!!)
        await("the queued sale delivered") { pos.sales().size == 2 }
        assertEquals(sid2, pos.sales()[1].clientSaleId)
        await("the status updated") { db.meta("srv.lastOutcome").orEmpty().startsWith("$sid2|accepted|") }
        assertEquals(0, SalePushHost.pendingCount(act, db))

        // ── a refusing server (401): blocked and kept, then out on the next drain ──
        pos.failWith = 401
        val sid3 = sell(SaleLine("P2", "سكر", 2, 30.0, 25.0))
        await("the 401 seen") { db.meta("srv.lastOutcome").orEmpty().startsWith("$sid3|unauthorized|") }
        assertEquals(1, SalePushHost.pendingCount(act, db))
        act.serverScreen(l)
        assertTrue(texts().any { it.startsWith("آخر نتيجة: " + PushOutcome.Unauthorized(401).messageAr()) })
        pos.failWith = 0
        SalePushHost.onServerSettingsChanged(act, db)
        await("the refused sale delivered") { pos.sales().size == 3 }
        await("the status updated") { db.meta("srv.lastOutcome").orEmpty().startsWith("$sid3|accepted|") }
        assertEquals(listOf(sid1, sid2, sid3), pos.sales().map { it.clientSaleId })

        // ── a sale the server rejects (its price changed): parked, counted as rejected ──
        pos.products().first { it.sku == "P1" }.price = BigDecimal("13")
        val sid4 = sell(SaleLine("P1", "شاي", 1, 12.5, 9.0))
        await("the rejection seen") { db.meta("srv.lastOutcome").orEmpty().startsWith("$sid4|price_mismatch|") }
        assertEquals(0, SalePushHost.pendingCount(act, db))
        assertEquals(1, SalePushHost.rejectedCount(act, db))
        act.serverScreen(l)
        assertTrue(texts().contains("مستني يرفع: 0 · مرفوض: 1"))
        assertEquals(3, pos.sales().size)

        // ── half a unit with a line discount goes out as it is ──
        val sid5 = sell(SaleLine("P2", "سكر", 0.5, 30.0, 25.0, discount = 2.0))
        await("the half-unit sale accepted") { db.meta("srv.lastOutcome").orEmpty().startsWith("$sid5|accepted|") }
        pos.sales().single { it.clientSaleId == sid5 }.items.single().let {
            assertEquals(listOf("0.5", "2"), listOf(it.quantity, it.lineDiscount).map { n -> n.stripTrailingZeros().toPlainString() })
        }
    }

    @Test fun aWrongCodeOrNoServerLeavesTheDeviceUnpaired() {
        pos.newPairCode()
        val wrong = ServerClaim(act).claim("127.0.0.1:${pos.port}", "000000")
        assertFalse(wrong.ok)
        assertEquals(ServerClaim.WRONG_CODE, wrong.sentence)
        val down = BranchPos().start(0).also { it.stop() }.port  // a port nobody listens on
        val gone = ServerClaim(act).claim("127.0.0.1:$down", pos.newPairCode())
        assertFalse(gone.ok)
        assertEquals(ServerClaim.UNREACHABLE, gone.sentence)
        assertNull(act.db.meta("srv.baseUrl")?.takeIf { it.isNotBlank() })
        assertNull(act.db.meta("srv.deviceKey")?.takeIf { it.isNotBlank() })
        assertTrue(pos.devices().isEmpty())
    }

    // ── helpers ──

    /** Sells as PayFormSubmit.doSale does: Engine.sell, then the sale's sync id to SalePushHost. */
    private fun sell(vararg lines: SaleLine): String {
        val total = lines.sumOf { it.total }
        val num = act.engine.sell(lines.toList(), total, act.payMethod)
        val sid = act.engine.saleSyncId(num)
        assertNotNull(sid)
        SalePushHost.submitSale(act, act.db, sid!!, lines.toList(), SaleMoney.collected(total, total), act.payMethod)
        return sid
    }

    /** Polls [ok] (idling the main looper) for up to 15 s of real time; Robolectric's clock stands still. */
    private fun await(what: String, ok: () -> Boolean) {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (ok()) return
            Thread.sleep(50)
        }
        throw AssertionError("timed out waiting for $what")
    }

    private fun all(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()

    private fun find(p: (View) -> Boolean): View? = all(act.body).firstOrNull(p)
    private fun byDescription(d: String): View = find { it.contentDescription == d }!!
    private fun texts(): List<String> = all(act.body).filterIsInstance<TextView>().map { it.text.toString() }
    private fun click(v: View) { v.performClick(); shadowOf(Looper.getMainLooper()).idle() }
}
