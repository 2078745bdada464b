package com.sydevia.cashier

import android.app.AlarmManager
import android.view.inputmethod.EditorInfo
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Reports (Reports.kt), the invoice book (InvoiceBook.kt) and the shift report (Shift.kt), opened from the
 *  home menu behind the licence check, over sales made through the Engine the app builds. */
@RunWith(RobolectricTestRunner::class)
class ReportsJobsTest {
    private val lastMonth = Calendar.getInstance().apply { add(Calendar.MONTH, -1); set(Calendar.DAY_OF_MONTH, 10) }
    private fun key(c: Calendar, f: String) = SimpleDateFormat(f, Locale.US).format(c.time)

    /** Today: 4 أرز + 2 سكر (144, cost 96) and 1 أرز to هالة (30, cost 20); an expense of 75. Last month,
     *  from another till (a synced sale.create): 3 أرز (90). */
    private fun AppRun.seed() {
        val e = activity.engine
        e.saveProduct("10", "أرز", 20.0, 30.0); e.receiveStock("10", 20)
        e.saveProduct("20", "سكر", 8.0, 12.0); e.receiveStock("20", 20)
        e.sell(listOf(SaleLine("10", "أرز", 4, 30.0, 20.0), SaleLine("20", "سكر", 2, 12.0, 8.0)), 144.0)
        e.sell(listOf(SaleLine("10", "أرز", 1, 30.0, 20.0)), 30.0, customerName = "هالة")
        e.addExpense(75.0, "كهرباء")
        val ts = SimpleDateFormat("yyyy-MM-dd'T'12:00:00.0000000'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(lastMonth.time)
        val items = JSONArray().put(JSONObject().put("code", "10").put("name", "أرز").put("qty", 3)
            .put("unitPrice", 30.0).put("wholesale", 20.0))
        e.apply(Ev(UUID.randomUUID().toString(), "main", "till2", 1, ts, "sale.create", JSONObject()
            .put("invoiceNumber", "T2-1").put("account", 90.0).put("paid", 90.0).put("timestamp", ts).put("items", items)))
    }

    private fun AppRun.reports() { click("التقارير"); waitFor("كل الفواتير") }

    @Test fun monthSalesBestSellersAndExpenses() = AppRun().use { run ->
        run.launch(); run.ownerHome(); run.seed()
        run.reports()
        run.click("المبيعات")
        // Today's row: 2 invoices, 174 sold, 58 profit (sale minus the recorded cost).
        run.shows(key(Calendar.getInstance(), "MM-dd"), "2", "174", "58")
        run.click("الأكثر مبيعا")
        run.shows("أرز", "150", "سكر", "24")
        run.click("المصروفات")
        run.shows("كهرباء", "75", "إجمالي مصروفات الشهر")
    }

    @Test fun monthBackAndForth() = AppRun().use { run ->
        run.launch(); run.ownerHome(); run.seed()
        run.reports()
        run.click("المبيعات")
        val now = "شهر " + key(Calendar.getInstance(), "yyyy-MM")
        run.shows(now)
        assertFalse(run.texts().contains("الشهر التالي"))   // no month after the current one
        run.click("الشهر السابق")
        run.shows("شهر " + key(lastMonth, "yyyy-MM"), key(lastMonth, "MM-dd"), "1", "90")
        run.click("الشهر التالي")
        run.shows(now, "174")
        run.click("الشهر السابق")
        run.activity.onBackPressed(); run.settle()         // leaving resets the month
        run.reports()
        run.shows(now)
    }

    @Test fun invoiceBookFiltersByDayAndCustomer() = AppRun().use { run ->
        run.launch(); run.ownerHome()
        // The phone's zone is one where the local day and the UTC day differ right now (as in Egypt after
        // midnight); Robolectric puts the zone back after the test.
        run.activity.getSystemService(AlarmManager::class.java)!!.setTimeZone(
            if (Calendar.getInstance(TimeZone.getTimeZone("UTC"))[Calendar.HOUR_OF_DAY] >= 12) "Etc/GMT-14" else "Etc/GMT+12")
        run.seed()
        run.reports()
        run.click("كل الفواتير")
        run.shows("3 فاتورة", "264 ج.م")
        run.click("النهارده")
        run.shows("2 فاتورة", "174 ج.م")
        run.fields().single { it.tag == "invCustFilter" }.apply { setText("هالة"); onEditorAction(EditorInfo.IME_ACTION_DONE) }
        run.settle()
        run.shows("فاتورة واحدة", "30 ج.م", "العميل: هالة ✕")
        run.click("العميل: هالة ✕")
        run.shows("2 فاتورة")
        run.click("كل الأيام")
        run.shows("3 فاتورة")
    }

    @Test fun shiftReportCoversTheLastTwelveHours() = AppRun().use { run ->
        run.launch(); run.ownerHome(); run.seed()
        run.click("تقرير الوردية")
        run.waitFor("آخر 12 ساعة")
        run.shows("174 ج.م", "58 ج.م", "أرز", "150 ج.م", "سكر", "24 ج.م")
        assertFalse(run.texts().contains("90 ج.م"))        // last month's sale is outside the shift
    }
}
