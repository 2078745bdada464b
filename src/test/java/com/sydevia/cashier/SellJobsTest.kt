/*
 * Each test builds the shop through activity.engine, drives the screens with taps and typed codes,
 * then checks both the displayed texts and the engine's stored state (invoices, stock, customers,
 * held carts). Some sales are made directly on the engine to set up the return, invoice and day
 * screens. after() depends on a value's label coming immediately before it in view order.
 */
package com.sydevia.cashier

import android.view.inputmethod.EditorInfo
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Selling behind the licence check: the point of sale (home menu → «بيع سريع»), checkout, held invoices,
 *  returns, the invoice with its PDF (saved and shared) and the day's totals, each through its screen. */
@RunWith(RobolectricTestRunner::class)
class SellJobsTest {
    /** Owner home with two products in stock (شاي 10, سكر 25), seeded through the app's engine. */
    private fun AppRun.shop(): Licence {
        // launch() must come first, because ownerHome() works on the running activity.
        launch(); val l = ownerHome()
        activity.engine.run {
            saveProduct("1001", "شاي", 6.0, 10.0); receiveStock("1001", 20)
            saveProduct("1002", "سكر", 20.0, 25.0); receiveStock("1002", 10)
        }
        return l
    }

    /** Types a code in the POS code box and submits it. */
    private fun AppRun.code(c: String) {
        // The POS reacts to the search editor action, not to typing; settle() lets the cart redraw
        // before the next code.
        fields().first { it.hint == "كود الصنف أو اسمه" }.apply { setText(c); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
        settle()
    }

    /**
     * Throws unless a dialog is showing, so call these only after a tap that opens one.
     */
    private fun AppRun.dialogFields() = fields(dialog()!!.window!!.decorView)
    private fun AppRun.dialogTexts() = texts(dialog()!!.window!!.decorView)
    /** The text shown right after [label] on the screen. */
    private fun AppRun.after(label: String) = texts().let { it[it.indexOf(label) + 1] }

    @Test fun addTwoProductsByCodeAndChangeAQuantity() = AppRun().use { run ->
        run.shop()
        run.click("بيع سريع"); run.waitFor("السلة فاضية")
        run.code("1001"); run.code("1002")
        run.waitFor("الإجمالي (2 صنف)")
        assertTrue(run.texts().containsAll(listOf("شاي", "سكر")))
        run.click("شاي")
        run.dialogFields()[0].setText("3")
        run.click("حفظ")
        // Only شاي was edited to 3, and سكر keeps its single unit.
        assertEquals(listOf(3.0, 1.0), run.activity.cart.map { it.qty })
        // 3 × 10 + 1 × 25 = 55.
        assertEquals("55 ج.م", run.after("الإجمالي (2 صنف)"))
    }

    @Test fun sellForCashWithChange() = AppRun().use { run ->
        run.shop()
        run.click("بيع سريع"); run.code("1001"); run.code("1002")
        run.click("دفع")
        run.dialogFields()[0].setText("50")
        run.click("إتمام البيع")
        run.click("كمّل والباقي يرجع")                   // no customer on the bill: the change is handed back
        assertTrue(run.dialogTexts().toString(), run.dialogTexts().any { it.contains("الباقي للعميل: 15") })
        val inv = run.activity.engine.invoices().single()
        // Total 10 + 25 = 35; of the 50 tendered, 35 is recorded as paid and 15 is returned, with
        // nothing on credit.
        assertEquals(listOf(35.0, 35.0, 15.0, 0.0), listOf(inv.account, inv.paid, inv.change, inv.credit))
        // 20 received minus 1 sold.
        assertEquals(19.0, run.activity.engine.product("1001")!!.qty, 0.0)
        assertTrue(run.activity.cart.isEmpty())
    }

    @Test fun sellOnCreditToACustomer() = AppRun().use { run ->
        run.shop()
        run.click("بيع سريع"); run.code("1002")
        run.click("أجل")
        // Field 1 takes the customer name and field 2 the phone that the customer is later looked
        // up by.
        run.dialogFields().let { it[1].setText("أحمد"); it[2].setText("01012345678") }
        run.click("إتمام البيع")
        assertTrue(run.dialogTexts().any { it.contains("متبقي (آجل): 25") })
        // Nothing was paid, so the whole 25 of سكر goes to the customer's balance.
        assertEquals(25.0, run.activity.engine.customerByPhone("01012345678")!!.balance, 0.0)
    }

    @Test fun holdAndResumeAnInvoice() = AppRun().use { run ->
        run.shop()
        // Submitting the same code twice raises one line to quantity 2 rather than adding a second
        // line.
        run.click("بيع سريع"); run.code("1001"); run.code("1001")
        run.click("تعليق")
        run.dialogFields()[0].setText("منى")
        // The second tap lands on the dialog's button, because click() searches the open dialog
        // first.
        run.click("تعليق")
        run.waitFor("السلة فاضية")
        run.click("رجوع"); run.click("فواتير معلّقة")
        run.waitFor("منى")
        run.click("استكمال")
        run.waitFor("الإجمالي (1 صنف)")
        assertEquals("العميل: منى", run.texts().first { it.startsWith("العميل") })
        assertEquals(2.0, run.activity.cart.single().qty, 0.0)
        // Resuming takes the invoice out of the held list.
        assertTrue(run.activity.engine.held().isEmpty())
    }

    @Test fun returnOneLineOfAnInvoice() = AppRun().use { run ->
        run.shop()
        val e = run.activity.engine
        // 2 × 10 + 1 × 25 = 45.
        val num = e.sell(listOf(SaleLine("1001", "شاي", 2.0, 10.0, 6.0, 0.0), SaleLine("1002", "سكر", 1.0, 25.0, 20.0, 0.0)), 45.0)
        run.click("المرتجعات")
        run.fields().first { it.hint == "رقم الفاتورة" }.apply { setText(num); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
        run.waitFor("فاتورة $num")
        run.click("إرجاع شاي")
        run.click("إرجاع")                              // the whole line (2)
        run.waitFor("إجمالي المرتجع")
        // Returning both شاي units refunds 2 × 10 = 20.
        assertEquals("20", run.after("إجمالي المرتجع"))
        assertEquals(listOf("1002"), e.invoiceLines(e.invoiceByNumber(num)!!.saleId).map { it.code })
        // Stock was 20, sold 2 and got 2 back.
        assertEquals(20.0, e.product("1001")!!.qty, 0.0)
        // 45 − 20 leaves the سكر line's 25.
        assertEquals(25.0, e.invoiceByNumber(num)!!.account, 0.0)
    }

    @Test fun openTheInvoiceAndSaveItsPdf() = AppRun().use { run ->
        run.shop()
        val num = run.activity.engine.sell(listOf(SaleLine("1002", "سكر", 2.0, 25.0, 20.0, 0.0)), 50.0)
        run.click("الفواتير")
        run.click("فاتورة $num")
        run.waitFor("الأصناف (1)")
        assertEquals("50 ج.م", run.after("الإجمالي"))
        run.click("حفظ الفاتورة PDF")
        // The saved file's path is the text after the message's first line break.
        val path = run.dialogTexts().single { it.startsWith("اتحفظت الفاتورة") }.substringAfter("\n")
        val pdf = File(path).readBytes()
        assertEquals("%PDF", String(pdf, 0, 4))
        // The shared content Uri must open to the same bytes as the saved file.
        assertArrayEquals(pdf, run.shared())
    }

    @Test fun theDaysTotals() = AppRun().use { run ->
        run.shop()
        val e = run.activity.engine
        e.sell(listOf(SaleLine("1001", "شاي", 3.0, 10.0, 6.0, 0.0)), 30.0)
        // 50 worth sold with 20 paid, so 30 stays on credit.
        e.sell(listOf(SaleLine("1002", "سكر", 2.0, 25.0, 20.0, 0.0)), 20.0, "أجل", "أحمد")
        e.addExpense(5.0, "كهرباء")
        run.click("اليوم والخزينة")
        run.waitFor("مبيعات اليوم")
        // Sales are 30 + 50 = 80 over 2 invoices, collected 30 + 20 = 50, and cash is 50 minus the
        // 5 expense = 45.
        assertEquals(listOf("80 ج.م", "2", "50 ج.م", "45 ج.م"),
            listOf(run.after("مبيعات اليوم"), run.after("الفواتير"), run.after("المحصّل"), run.after("النقدية في الخزينة")))
        assertEquals("5 ج.م", run.after("المصروفات (1)"))
    }
}
