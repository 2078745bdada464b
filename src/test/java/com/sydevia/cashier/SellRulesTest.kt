/*
 * Drives the selling, held-invoice and returns screens through AppRun against the shop that shop()
 * seeds. Each outcome is checked twice: on screen (dialog texts, cart lines) and in the Engine
 * (invoices, stock, customer balance). Views are found by their visible text or hint, so a changed
 * label breaks these tests. The last test skips the screens: it sells and returns through the
 * Engine, then reads ShiftCalc over a window that opens a minute back.
 */
package com.sydevia.cashier

import android.view.inputmethod.EditorInfo
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The sale, credit and return rules the selling jobs rest on, as the selling screens apply them (the engine's
 *  own refusals are in EngineRulesTest), and the day's totals ShiftCalc reads after credit and returns. */
@RunWith(RobolectricTestRunner::class)
class SellRulesTest {
    /**
     * Launches and goes to the owner's home, then seeds two products. Every test starts from tea
     * 1001 (cost 6, price 10, 20 in stock) and sugar 1002 (cost 20, price 25, 10 in stock).
     */
    private fun AppRun.shop(): Engine {
        launch(); ownerHome()
        return activity.engine.apply {
            saveProduct("1001", "شاي", 6.0, 10.0); receiveStock("1001", 20)
            saveProduct("1002", "سكر", 20.0, 25.0); receiveStock("1002", 10)
        }
    }

    private fun AppRun.code(c: String) {
        // Finds the search box by its hint and fires the search action, the same path as the
        // keyboard's search key. settle then lets the cart or a dialog redraw before the next
        // step.
        fields().first { it.hint == "كود الصنف أو اسمه" }.apply { setText(c); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
        settle()
    }

    /**
     * Both helpers need an open dialog; with none, the !! throws.
     */
    private fun AppRun.dialogFields() = fields(dialog()!!.window!!.decorView)
    private fun AppRun.dialogTexts() = texts(dialog()!!.window!!.decorView)

    @Test fun emptyCartNamelessCreditUnderpaidAndShortStockAreRefused() = AppRun().use { run ->
        val e = run.shop()
        run.click("بيع سريع"); run.waitFor("السلة فاضية")
        assertTrue(run.texts().intersect(setOf("دفع", "أجل", "تعليق")).isEmpty())   // an empty cart offers no sale

        run.code("1002")
        run.click("أجل")                                 // deferred with no customer name
        run.click("إتمام البيع")
        assertTrue(run.dialogTexts().contains("اكتب اسم العميل للبيع الآجل"))
        run.click("إلغاء")
        run.click("دفع")
        run.dialogFields()[0].setText("20")              // cash below the total
        run.click("إتمام البيع")
        // The total is 25 against 20 paid, so the sale is refused and the message points to
        // deferred sale.
        assertTrue(run.dialogTexts().contains("المدفوع أقل من الإجمالي. اختر «أجل» للبيع الآجل"))
        run.click("إلغاء")
        run.click("سكر"); run.dialogFields()[0].setText("11"); run.click("حفظ")   // stock is 10
        run.click("دفع"); run.click("إتمام البيع")
        // Quantity 11 against stock 10 fails when the sale is completed, not when the line is
        // saved. The message ends with the product code.
        assertTrue(run.dialogTexts().any { it.endsWith("الكمية غير كافية للمنتج 1002") })
        // None of the three refusals wrote an invoice or moved stock. The cart still holds the 11,
        // so the cashier can correct it.
        assertTrue(e.invoices().isEmpty())
        assertEquals(11.0, run.activity.cart.single().qty, 0.0)
        assertEquals(10.0, e.product("1002")!!.qty, 0.0)
    }

    @Test fun changeKeptAsCreditForANewCustomerPaysPartOfTheNextSale() = AppRun().use { run ->
        val e = run.shop()
        run.click("بيع سريع"); run.code("1001")
        // Tea costs 10 and 25 is paid, leaving 15 change. The bill has no customer, so keeping the
        // change as credit needs one registered first.
        run.click("دفع"); run.dialogFields()[0].setText("25"); run.click("إتمام البيع")
        run.click("تسجيل عميل")                          // no customer on the bill: register one
        run.dialogFields().let { it[0].setText("سامي"); it[1].setText("01012345678") }
        run.click("حفظ")
        run.click("رصيد للعميل")
        assertTrue(run.dialogTexts().any { it.contains("رصيد للعميل: 15") })
        // A negative balance is money the shop holds for the customer: it is -15 after keeping 15.
        assertEquals(-15.0, e.customerByPhone("01012345678")!!.balance, 0.0)
        run.click("تمام")

        run.code("1002")
        run.click("دفع")
        // Sugar costs 25. With 10 cash and the phone in the third field, the app offers the 15
        // credit, so 10 + 15 covers 25.
        run.dialogFields().let { it[0].setText("10"); it[2].setText("01012345678") }
        run.click("إتمام البيع")
        run.click("استخدم 15")
        assertTrue(run.dialogTexts().any { it.contains("من رصيد العميل: 15") })
        assertEquals(0.0, e.customerByPhone("01012345678")!!.balance, 0.0)
        val inv = e.invoices().first()
        // account 25 = paid 10 + creditUsed 15, which leaves remaining at 0 and the balance back
        // at 0.
        assertEquals(listOf(25.0, 10.0, 15.0, 0.0), listOf(inv.account, inv.paid, inv.creditUsed, inv.remaining))
    }

    @Test fun lineDiscountIsClampedToTheCapOrRefusedWithItsReason() = AppRun().use { run ->
        val e = run.shop()
        e.saveProduct("1003", "ملح", 5.0, 5.0); e.receiveStock("1003", 5)
        run.click("بيع سريع"); run.code("1001"); run.code("1003")
        run.click("شاي"); run.dialogFields()[2].setText("9"); run.click("حفظ")   // price 10, cost 6: at most 4
        // The 9 asked for is cut down to 4, the gap between price and cost, rather than refused.
        assertEquals(4.0, run.activity.cart.first { it.code == "1001" }.discount, 0.0)
        run.click("ملح"); run.dialogFields()[2].setText("1"); run.click("حفظ")   // sold at cost: no room
        // At price 5, equal to cost 5, there is nothing to clamp to. The discount is refused with
        // its reason and stays 0.
        assertTrue(run.dialogTexts().any { it.startsWith("الصنف ده سعره مش أعلى من تكلفته") })
        assertEquals(0.0, run.activity.cart.first { it.code == "1003" }.discount, 0.0)
    }

    @Test fun unknownCodeOffersANewProduct() = AppRun().use { run ->
        run.shop()
        run.click("بيع سريع"); run.code("9999")
        // An unknown code opens a dialog offering a new product, with the typed code already in
        // its first field.
        run.waitFor("لا صنف بالكود «9999»")
        assertTrue(run.dialogTexts().contains("منتج جديد"))
        assertEquals("9999", run.dialogFields()[0].text.toString())
    }

    @Test fun resumingOverAFullCartAsksAndAHeldInvoiceCanBeDropped() = AppRun().use { run ->
        val e = run.shop()
        e.hold("H1", "منى", listOf(SaleLine("1002", "سكر", 1.0, 25.0, 20.0, 0.0)))
        e.hold("H2", "سامي", listOf(SaleLine("1001", "شاي", 1.0, 10.0, 6.0, 0.0)))
        // Two scans of 1001 leave a non-empty cart, so resuming a held invoice asks first.
        run.click("بيع سريع"); run.code("1001"); run.code("1001"); run.click("رجوع")
        run.click("فواتير معلّقة")
        run.click("استكمال H1")
        run.click("أكمل")                                // the cart's lines give way to the held ones
        assertEquals(listOf("1002"), run.activity.cart.map { it.code })
        run.click("رجوع"); run.click("فواتير معلّقة")
        // The first delete opens the confirmation; the second one confirms it.
        run.click("حذف H2"); run.click("حذف")
        run.waitFor("لا فواتير معلّقة")
        // Resuming H1 took it off the held list and H2 was deleted, so none remain.
        assertTrue(e.held().isEmpty())
    }

    @Test fun partialReturnProratesTheDiscountAndReturningTheRestClosesTheInvoice() = AppRun().use { run ->
        val e = run.shop()
        // Tea is 2 × 10 less a line discount of 2, which is 18. Sugar is 25, so the invoice is 43,
        // paid in full.
        val num = e.sell(listOf(SaleLine("1001", "شاي", 2.0, 10.0, 6.0, 2.0), SaleLine("1002", "سكر", 1.0, 25.0, 20.0, 0.0)), 43.0)
        run.click("المرتجعات")
        run.fields().first { it.hint == "رقم الفاتورة" }.apply { setText(num); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
        run.click("إرجاع شاي")
        // Returning 1 of the 2 teas refunds 10 less half the line discount, which is 9.
        run.dialogFields()[0].setText("1"); run.click("إرجاع")
        val inv = e.invoiceByNumber(num)!!
        assertEquals(listOf(34.0, 34.0), listOf(inv.account, inv.paid))           // 10 less half of the line's 2 discount
        // The line keeps the other unit and the other half of its discount.
        assertEquals(listOf(1.0, 1.0), e.invoiceLines(inv.saleId).first { it.code == "1001" }.let { listOf(it.qty, it.discount) })
        run.click("إرجاع الفاتورة كلها"); run.click("إرجاع")
        run.waitFor("كل أصناف الفاتورة دي اترجعت.")
        // Once every line is back, the invoice leaves invoices(). The day's returns total 9 + 34 =
        // 43, and both stocks are back to their seeded 20 and 10.
        assertTrue(e.invoices().isEmpty())
        assertEquals(43.0, e.returnsSummary(localDay()).single().total, 0.0)
        assertEquals(listOf(20.0, 10.0), listOf(e.product("1001")!!.qty, e.product("1002")!!.qty))
    }

    @Test fun dayTotalsCountChangeKeptAsCreditAndFollowReturns() = AppRun().use { run ->
        val e = run.shop()
        // The window opens a minute back so it surely includes the sales made below.
        val start = Date(System.currentTimeMillis() - 60_000)
        e.saveCustomer("", "سامي", "01012345678", "")
        // Tea is 2 × 10 less 1, which is 19. Paying 20 with toCredit keeps the 1 change as credit
        // for the customer saved above.
        e.sell(listOf(SaleLine("1001", "شاي", 2.0, 10.0, 6.0, 1.0)), 20.0, customerPhone = "01012345678", toCredit = true)
        val num = e.sell(listOf(SaleLine("1002", "سكر", 2.0, 25.0, 20.0, 0.0)), 50.0)
        // Sugar is 2 × 25 = 50, paid in full; returning one brings that invoice down to 25.
        e.returnItem(e.invoiceByNumber(num)!!.saleId, "1002", "سكر", 25.0, 1.0, 0.0)
        val r = ShiftCalc.compute(run.activity.db, start, Date())
        // There are two invoices, sales 19 + 25 = 44, paid 44, discount 1 and credit given 1. The
        // drawer is 44 + 1 = 45, because the change kept as credit stayed in cash.
        assertEquals(listOf(2.0, 44.0, 44.0, 1.0, 1.0, 45.0), listOf(r.invoices.toDouble(), r.sales, r.paid, r.discount, r.creditGiven, r.cashDrawer))
        // Sorted by name, sugar comes first: 1 left after the return, at 25. Tea is 2 at 20, the
        // amount before its line discount.
        assertEquals(listOf(1.0 to 25.0, 2.0 to 20.0), r.lines.sortedBy { it.name }.map { it.qty to it.amount })
        // Cost counts what stayed sold: 1 × 20 + 2 × 6 = 32.
        assertEquals(32.0, r.cost, 0.0)
        assertEquals(1.0, r.creditOwed, 0.0)
    }
}
