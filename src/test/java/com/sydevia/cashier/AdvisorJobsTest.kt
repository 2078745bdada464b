/*
 * Drives the orders and stock advisor from seeded data to a saved supply date. Two products and
 * two held invoices are seeded through the engine. The advisor is opened from the sales assistant,
 * which should show one invoice that can be served and one short of stock. A supply date is then
 * picked for the short product, and the engine should keep it.
 */
package com.sydevia.cashier

import android.app.DatePickerDialog
import android.content.DialogInterface
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The orders and stock advisor (AdvisorScreen.kt, Advisor.kt), from the sales assistant's button, behind the licence
 *  check, over held invoices made through the Engine. */
@RunWith(RobolectricTestRunner::class)
class AdvisorJobsTest {
    @Test fun servesWhatStockCoversAndRecordsAnExpectedSupplyDate() = AppRun().use { run ->
        run.launch(); run.ownerHome()
        val e = run.activity.engine
        e.saveProduct("10", "أرز", 20.0, 30.0); e.receiveStock("10", 10)
        e.saveProduct("20", "سكر", 8.0, 12.0); e.receiveStock("20", 1)
        // Rice has 10 in stock against 2 held, so H1 can be served. Sugar has 1 against 5 held, so
        // H2 waits and sugar is named as short.
        e.hold("H1", "سامي", listOf(SaleLine("10", "أرز", 2, 30.0, 20.0)))
        e.hold("H2", "منى", listOf(SaleLine("20", "سكر", 5, 12.0, 8.0)))
        run.click("مساعد البيع")
        run.click("مستشار الطلبات والمخزون")
        run.waitFor("مستشار الطلبات")
        run.shows("اخدم دلوقتي (1)", "قوللهم يستنوا (1)")
        run.waitFor("سامي  ·  #H1"); run.waitFor("منى  ·  #H2")
        run.waitFor("ناقص: سكر (طالب 5 والموجود 1)")

        run.click("سجّل ميعاد توريد سكر")
        val picker = run.dialog() as DatePickerDialog
        picker.datePicker.updateDate(2031, 0, 15)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); run.settle()
        // advisorExpected is keyed by product code, so only the short product "20" should have a
        // date.
        assertEquals(setOf("20"), e.advisorExpected().keys)
        run.waitFor("غيّر ميعاد توريد سكر")
        run.activity.onBackPressed(); run.settle()
        run.waitFor("مساعد البيع")
    }
}
