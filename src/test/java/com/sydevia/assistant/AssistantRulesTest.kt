/*
 * Robolectric tests that seed a shop through the cashier Engine, then check the assistant's
 * background cards and the CommandParser's answers against that data. `seed` runs before each test
 * and stocks three products. It records one old PC-synced sale of soap, plus today's sales of oil
 * and ketchup, so the soap is the only slow seller and ketchup is nearly out. Every Db a test
 * opens is collected in `dbs` and closed afterwards.
 */
package com.sydevia.assistant

import com.sydevia.cashier.Db
import com.sydevia.cashier.Engine
import com.sydevia.cashier.Ev
import com.sydevia.cashier.Fmt
import com.sydevia.cashier.SaleLine
import com.sydevia.cashier.SeAssistantSource
import com.sydevia.cashier.SeAssistantWriter
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Date
import java.util.TimeZone

/** The background cards (dead-stock offers, purchase-order drafts) and parsed answers over a shop seeded through the cashier Engine. */
@RunWith(RobolectricTestRunner::class)
class AssistantRulesTest {
    /**
     * Milliseconds in one day; dividing the epoch time by it gives the day number passed to the
     * assistant and parser.
     */
    private val day = 86_400_000L

    /**
     * Tests that open a second branch, as `deadStockWaitsForEnoughSales` does, rely on this list
     * to have it closed too.
     */
    private val dbs = mutableListOf<Db>()
    private fun shop(branch: String) =
        Engine(Db(RuntimeEnvironment.getApplication(), branch).also { dbs += it }, "dev1", "D1")
    private fun assistantOf(engine: Engine) =
        AssistantEngine(SeAssistantSource(engine), FallbackProvider(null), System.currentTimeMillis() / day)

    private lateinit var engine: Engine

    @Before fun seed() {
        // UTC makes the day number computed as milliseconds over `day` fall on the same boundaries
        // as the calendar day.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        engine = shop("main")
        // Stock after seeding: oil 50, ketchup 33, soap 20.
        engine.saveProduct("100", "زيت عافية", 60.0, 80.0, "زيوت"); engine.receiveStock("100", 50)
        engine.saveProduct("200", "كاتشب", 14.0, 20.0, "صلصات"); engine.receiveStock("200", 33)
        engine.saveProduct("400", "صابون", 30.0, 40.0, "منظفات"); engine.receiveStock("400", 20)
        // The soap last sold 40 days ago, in a sale synced from the PC.
        engine.apply(Ev("pc-sale-1", "main", "pc", 1, Fmt.iso(Date(System.currentTimeMillis() - 40 * day)), "sale.create",
            JSONObject().put("invoiceNumber", "PC-1").put("timestamp", Fmt.iso(Date(System.currentTimeMillis() - 40 * day)))
                .put("items", JSONArray().put(JSONObject().put("code", "400").put("name", "صابون").put("qty", 2).put("unitPrice", 40.0)))))
        // Five oil sales at 80 plus 30 ketchup at 20 come to 400 + 600 = 1000, today's total the
        // parser test expects; ketchup stock falls to 33 - 30 = 3.
        repeat(5) { engine.sell(listOf(SaleLine("100", "زيت عافية", 1, 80.0, 60.0)), 80.0) }
        engine.sell(listOf(SaleLine("200", "كاتشب", 30, 20.0, 14.0)), 600.0)
    }

    @After fun closeShops() = dbs.forEach { it.close() }

    @Test fun deadStockOfferStaysAboveCostAndIsNotOfferedTwice() {
        val assistant = assistantOf(engine)
        // Only the soap qualifies, because oil and ketchup sold today; the expected price drop
        // from 40 to 32 stays above its cost of 30.
        val card = assistant.deadStockOffers().single()
        assertEquals(Card.Kind.OFFER, card.kind)
        assertEquals("صنف رايق: صابون", card.title)
        assertEquals("40.00 ج" to "32.00 ج", card.before to card.after)
        assertTrue(card.why!!, card.why!!.startsWith("آخر بيعة له من 40 يوم - رصيده 20 قطعة"))
        val cw = card.action as Card.Action.ConfirmWrite
        // Expects null from saving the card's drafted product through the writer, before the card
        // itself is executed.
        assertNull(SeAssistantWriter(engine).saveProduct((cw.write as Write.SaveProduct).product))
        assistant.execute(card)
        assertEquals(32.0, engine.product("400")!!.sale, 0.001)
        // With the new price saved, asking again yields no second offer for the same product.
        assertTrue(assistant.deadStockOffers().isEmpty())
    }

    @Test fun deadStockWaitsForEnoughSales() {
        // A separate branch with stock but no sales at all gets only a notice card, which carries
        // no action.
        val fresh = shop("fresh")
        fresh.saveProduct("400", "صابون", 30.0, 40.0, "منظفات"); fresh.receiveStock("400", 20)
        val card = assistantOf(fresh).deadStockOffers().single()
        assertEquals("لسه بدري على كشف الأصناف الواقفة", card.title)
        assertNull(card.action)
    }

    @Test fun parserFollowsTheDayPastMidnightAndAmountsKeepTheirHundredths() {
        var today = System.currentTimeMillis() / day
        // The lambda reads the local `today`, so bumping it moves the same parser to the next day
        // without rebuilding it.
        val parser = CommandParser(SeAssistantSource(engine), "android").apply { dayProvider = { today } }
        fun todaysSales() = (parser.parse("مبيعات النهارده") as AssistantCommand.ShowCard).card.body
        assertTrue(todaysSales(), todaysSales().startsWith("إجمالي مبيعات النهارده: 1000.00 ج"))
        today += 1                                          // the same parser, the next day
        assertEquals("مفيش مبيعات مسجلة النهارده.", todaysSales())
        assertEquals("1.15", fmt(1.15))                     // 1.15 × 100 lies just under 115 in binary
    }

    @Test fun parserLabelsInvoicesMatchesNamesWithTheArticleAndReachesLastWeek() {
        // `sell` returns the invoice number; this sale has two lines totalling 80 + 20 = 100.
        val number = engine.sell(listOf(SaleLine("100", "زيت عافية", 1, 80.0, 60.0), SaleLine("200", "كاتشب", 1, 20.0, 14.0)), 100.0)
        engine.saveCustomer("", "محمد سيد", "", "")
        val parser = CommandParser(SeAssistantSource(engine), "android")
        fun card(text: String) = (parser.parse(text) as AssistantCommand.ShowCard).card
        val invoice = card("هات فاتورة $number").body
        assertTrue(invoice, invoice.startsWith("فاتورة $number - ") && invoice.endsWith(" - 100.00 ج - صنفين"))
        // The customer is saved without the Arabic article and found by a query that adds it.
        assertEquals("حساب محمد سيد", card("حساب عميل محمد السيد").title)
        assertEquals(listOf("مبيعات الأسبوع اللي فات", "مبيعات الشهر اللي فات"),
            listOf(card("مبيعات الاسبوع اللي فات").title, card("مبيعات الشهر اللي فات").title))
    }

    @Test fun purchaseOrderDraftCoversTwoWeeksOfTheFastSeller() {
        val card = assistantOf(engine).purchaseOrderDrafts().single()
        assertEquals(Card.Kind.DRAFT_PO, card.kind)
        // Two weeks at 1 a day is 14 units; less the 3 in stock, that gives 11 to order.
        assertEquals(listOf("كاتشب: رصيد 3 - بيبيع 1 في اليوم - اطلب 11"), card.detail)
        assertNull(card.action)
    }
}
