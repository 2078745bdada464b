/*
 * Covers the customers screens through the UI. The tests cover the list with its total debt and a
 * search by name or phone, the add, edit and delete form, and a customer page with linked invoices
 * and a running statement. They also cover manual debts and payments. Data is seeded through the
 * engine where its UI is not under test, and results are checked both on screen and against the
 * engine.
 */
package com.sydevia.cashier

import android.text.InputType
import android.view.inputmethod.EditorInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The customers screens (Customers.kt), opened from the home menu's «العملاء» tile behind the licence check. */
@RunWith(RobolectricTestRunner::class)
class CustomersJobsTest {
    private fun AppRun.customers() { click("العملاء"); waitFor("إضافة عميل") }
    private fun AppRun.dialogFields() = fields(dialog()!!.window!!.decorView)
    /**
     * Fails unless the name search finds exactly one customer.
     */
    private fun AppRun.balance(name: String) = activity.engine.customers(name).single().balance

    @Test fun listShowsTotalDebtAndSearchFiltersByNameOrPhone() = AppRun().use { run ->
        run.launch(); run.ownerHome()
        val e = run.activity.engine
        e.saveCustomer("", "سامي", "01012345678", "")
        // saveCustomer returns the new id, which takes a debt of 250 at once. That is the only
        // debt, so it is also the list's total.
        e.customerAddDebt(e.saveCustomer("", "منى", "01198765432", "المعادي"), 250.0)
        run.customers()
        run.shows("سامي", "منى", "01198765432 · المعادي", "إجمالي الديون", "250")

        val q = run.fields().first { it.hint == "بحث بالاسم أو الهاتف" }
        // The query is applied on the keyboard's search action. «0101» is part of سامي's
        // 01012345678 but not of منى's 01198765432, so only he stays.
        q.setText("0101"); q.onEditorAction(EditorInfo.IME_ACTION_SEARCH); run.settle()
        assertTrue(run.texts().contains("سامي")); assertFalse(run.texts().contains("منى"))
        run.fields().first { it.hint == "بحث بالاسم أو الهاتف" }.apply { setText("زياد"); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
        run.waitFor("لا نتائج لـ «زياد»")
        // The query outlives the screen (a file-level value): cleared, the whole list is back.
        run.fields().first { it.hint == "بحث بالاسم أو الهاتف" }.apply { setText(""); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
        run.waitFor("منى")
    }

    @Test fun addRefusesAnEmptyNameThenEditAndDelete() = AppRun().use { run ->
        run.launch(); run.ownerHome()
        run.customers()
        run.click("إضافة عميل")
        run.click("حفظ")
        run.waitFor("الاسم مطلوب")                      // the dialog stays open with the message
        run.dialogFields().let { it[0].setText("كريم"); it[1].setText("01055512345") }
        run.click("حفظ")
        run.waitFor("كريم")
        assertEquals("01055512345", run.activity.engine.customers("كريم").single().phone)

        run.click("كريم")                               // the customer page
        run.waitFor("الرصيد (عليه)")
        run.click("تعديل")
        run.dialogFields()[0].setText("كريم علي")
        run.click("حفظ")
        run.waitFor("كريم علي")
        // Editing replaces the name and does not add a second customer.
        assertEquals(listOf("كريم علي"), run.activity.engine.customers().map { it.name })

        run.click("كريم علي"); run.click("تعديل")
        // Delete is reached only through the edit form and asks for a confirmation. Both buttons
        // carry the same label.
        run.click("حذف")                                // the form's delete, then the confirmation
        run.click("حذف")
        run.waitFor("لا عملاء بعد")
        assertTrue(run.activity.engine.customers().isEmpty())
    }

    @Test fun pageShowsLinkedInvoicesAndTheStatementRunsTheBalance() = AppRun().use { run ->
        run.launch(); run.ownerHome()
        val e = run.activity.engine
        e.saveCustomer("", "هالة", "01233344455", "")
        e.saveProduct("10", "أرز", 20.0, 30.0); e.receiveStock("10", 10)
        // Sells 4 at 30 = 120 with 50 paid and toCredit set. The remaining 70 goes on هالة's
        // account, and the invoice is found by her phone.
        e.sell(listOf(SaleLine("10", "أرز", 4, 30.0, 20.0)), 50.0, customerName = "هالة",
            customerPhone = "01233344455", toCredit = true)
        val inv = e.invoices("01233344455").single()
        run.customers()
        run.click("هالة")
        run.waitFor("فاتورة ${inv.number}")
        run.shows("الفواتير (1)", "70")                 // 120 − 50 paid stays on her account

        run.click("كشف حساب")
        run.waitFor("الرصيد الحالي (عليه)")
        run.shows("الرصيد: 70")
        run.click("اضغط لعرض الأصناف")                  // the statement line opens its invoice
        run.waitFor("الأصناف (1)")
        run.shows("أرز")
    }

    @Test fun aManualDebtThenAPaymentNoLargerThanTheDebt() = AppRun().use { run ->
        run.launch(); run.ownerHome()
        run.activity.engine.saveCustomer("", "رانيا", "", "")
        run.customers()
        run.click("رانيا")
        run.click("حركة جديدة")
        // One picker, on the kind; the amount takes numbers.
        assertEquals(1, run.texts(run.dialog()!!.window!!.decorView).count { it == "▾" })
        // The bitwise check only needs the numeric input class to be present among the field's
        // flags.
        assertTrue(run.dialogFields()[1].inputType and InputType.TYPE_CLASS_NUMBER != 0)
        run.click("▾")                                  // the kind is picked from its list
        run.click("دين")
        run.dialogFields().let { it[1].setText("100"); it[2].setText("رصيد قديم") }
        run.click("حفظ")
        run.waitFor("الرصيد (عليه)")
        assertEquals(100.0, run.balance("رانيا"), 0.0)

        run.click("حركة جديدة")
        // The kind is not picked again, so this movement counts as a payment. 150 is above the 100
        // owed and is refused with a message, while 40 is accepted and leaves 100 − 40 = 60.
        run.dialogFields()[1].setText("150")
        run.click("حفظ")
        run.waitFor("أكبر من الدين (100)")
        run.dialogFields()[1].setText("40")
        run.click("حفظ")
        run.settle()
        assertEquals(60.0, run.balance("رانيا"), 0.0)
        run.click("كشف حساب")
        run.waitFor("الرصيد: 60")
    }
}
