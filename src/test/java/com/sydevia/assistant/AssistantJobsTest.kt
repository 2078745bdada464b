package com.sydevia.assistant

import com.sydevia.cashier.Db
import com.sydevia.cashier.Engine
import com.sydevia.cashier.SaleLine
import com.sydevia.cashier.SeAssistantSource
import com.sydevia.cashier.SeAssistantWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.TimeZone

/**
 * Typed commands, answered as the assistant screen answers them (AssistantBridge.showAssistant): the cashier
 * Engine on a real SQLite Db, read through SeAssistantSource by a new CommandParser per command, the answer
 * shown as a card; confirmed writes go through SeAssistantWriter and AssistantEngine.execute / undoExecuted,
 * in the order confirmAssistantWrite runs them.
 */
@RunWith(RobolectricTestRunner::class)
class AssistantJobsTest {
    private lateinit var db: Db
    private lateinit var engine: Engine
    private lateinit var assistant: AssistantEngine

    @Before fun openShop() {
        // The engine dates sales in UTC days; the parser takes today from the local date.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        db = Db(RuntimeEnvironment.getApplication(), "main")
        engine = Engine(db, "dev1", "D1")
        engine.saveProduct("100", "زيت عافية", 60.0, 80.0, "زيوت"); engine.receiveStock("100", 20)
        engine.saveProduct("200", "كاتشب", 14.0, 20.0, "صلصات"); engine.receiveStock("200", 40)
        engine.saveProduct("300", "قهوة", 70.0, 100.0, "مشروبات"); engine.receiveStock("300", 5)
        engine.sell(listOf(SaleLine("200", "كاتشب", 6, 20.0, 14.0), SaleLine("100", "زيت عافية", 2, 80.0, 60.0)), 280.0)
        // Unpaid, so the named customer is created and owes the total.
        engine.sell(listOf(SaleLine("100", "زيت عافية", 1, 80.0, 60.0)), 0.0, customerName = "سامي")
        assistant = AssistantEngine(SeAssistantSource(engine), FallbackProvider(null), System.currentTimeMillis() / 86_400_000)
    }

    @After fun closeShop() = db.close()

    private fun parse(text: String) = CommandParser(SeAssistantSource(engine), "android").parse(text)
    private fun ask(text: String): Card = parse(text).toCard()

    /** The write as runAssistantWrite hands it to SeAssistantWriter; null when it went through. */
    private fun write(w: Write): String? {
        val writer = SeAssistantWriter(engine)
        return when (w) {
            is Write.SaveProduct -> writer.saveProduct(w.product)
            is Write.AdjustStock -> { writer.adjustStock(w.code, w.delta); null }
            is Write.AddExpense -> { writer.addExpense(w.amount, w.description); null }
            is Write.AddCustomerTransaction -> writer.addCustomerTransaction(w.customerName, w.amount, w.note)
            else -> "not wired"
        }
    }

    private fun confirm(card: Card) {
        val cw = card.action as Card.Action.ConfirmWrite
        assertNull(write(cw.write))
        assertEquals(cw, assistant.execute(card))
    }

    private fun undo(card: Card) = assertNull(write(assistant.undoExecuted(card)!!))

    @Test fun priceAndStockQuestionsAnswerFromTheCatalogue() {
        val price = ask("بكام الزيت؟")
        assertEquals("زيت عافية", price.title)
        assertTrue(price.body, price.body.startsWith("سعره 80.00 ج. الموجود منه 17."))
        assertTrue(ask("فاضل من الكاتشب").body.contains("الموجود منه 34."))
        assertTrue(ask("سعر شيبسي").body.startsWith("مش لاقي صنف اسمه «شيبسي"))
    }

    @Test fun salesTotalsCountThePiecesSoldInThePeriod() {
        val today = ask("مبيعات النهارده")
        assertEquals("مبيعات النهارده", today.title)
        assertTrue(today.body, today.body.startsWith("اتباع 9 قطعة النهارده."))
        assertEquals("مفيش مبيعات مسجلة امبارح.", ask("بعت كام امبارح").body)
    }

    @Test fun topSellersRankTheLastSevenDays() {
        val card = ask("ايه الأكتر مبيعا")
        assertEquals("الأكثر مبيعًا آخر 7 يوم", card.title)
        assertEquals("1. كاتشب - 6 قطعة\n2. زيت عافية - 3 قطعة", card.body)
    }

    @Test fun customerBalanceAndPayment() {
        assertEquals("عليه 80.00 ج.", ask("حساب سامي").body)
        assertTrue(parse("العميل سامي دفع 500") is AssistantCommand.Answer)   // above the balance: refused
        val pay = ask("العميل سامي دفع 30")
        assertEquals("الرصيد 80.00" to "الرصيد 50.00", pay.before to pay.after)
        confirm(pay)
        assertEquals("عليه 50.00 ج.", ask("سامي عليه كام").body)
    }

    @Test fun expenseIsConfirmedThenUndone() {
        val card = ask("سجل مصروف 50 كهرباء")
        assertEquals(Write.AddExpense(50.0, "كهرباء"), (card.action as Card.Action.ConfirmWrite).write)
        confirm(card)
        assertEquals("إجمالي المصاريف الأسبوع ده: 50.00 ج في 1 بند.", ask("مصاريف الاسبوع").body)
        undo(card)
        assertEquals("إجمالي المصاريف الأسبوع ده: 0.00 ج في 2 بند.", ask("مصاريف الاسبوع").body)
        assertNull(assistant.undoExecuted(card))
        assertEquals("مبلغ المصروف مش واضح.", ask("سجل مصروف كهرباء").body)
    }

    @Test fun offerLowersThePriceNotBelowCostAndUndoRestoresIt() {
        val card = ask("اعمل عرض على قهوة 10%")
        assertEquals("100.00" to "90.00", card.before to card.after)
        confirm(card)
        assertEquals(90.0, engine.product("300")!!.sale, 0.001)
        undo(card)
        assertEquals(100.0, engine.product("300")!!.sale, 0.001)
        // 50% would fall under the cost of 70: the offer stops at the cost.
        assertEquals("70.00", ask("خصم 50% على القهوة").after)
    }

    @Test fun stockAndSaleCommandsNameOneProduct() {
        val add = ask("زود رصيد الزيت بـ 5")
        confirm(add)
        assertEquals(22, engine.stock("100"))
        undo(add)
        assertEquals(17, engine.stock("100"))
        val sale = parse("بيع 2 زيت") as AssistantCommand.PrefillForm
        assertEquals("sale" to mapOf("lines" to "2×100"), sale.form.id to sale.values)
        assertTrue(ask("زود رصيد الزيت 2 كرتونة").body.startsWith("الكمية عندنا بالقطعة"))
    }

    @Test fun emptyAndUnknownCommandsGetTheirOwnAnswers() {
        assertTrue(ask("  ").body.startsWith("قولّي عايز تعمل إيه"))
        val unknown = parse("ابتسم يا عم") as AssistantCommand.Answer
        assertTrue(unknown.unknown)
        assertTrue(unknown.text.startsWith("مش فاهم الأمر ده."))
        assertEquals(AssistantCommand.OpenForm(FormRegistry.find("products", "android")!!), parse("افتح شاشة الأصناف"))
    }
}
