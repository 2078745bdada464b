/*
 * Runs the back-office screens through the UI and reads the engine and user store back to confirm
 * each write. It covers a supplier with a debt and a payment, a supplier photo from the gallery,
 * an expense, the activity log's sales filter, and the owner hiding menu entries or changing a
 * cashier's options. Each test launches a fresh AppRun and passes the owner login, then clicks
 * labels. Dialog inputs are reached by their position among the open dialog's fields.
 */
package com.sydevia.cashier

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.Switch
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Suppliers, expenses, the activity log and staff permissions, each opened from its home-menu tile. */
@RunWith(RobolectricTestRunner::class)
class BackOfficeJobsTest {
    /**
     * Returns the open dialog's fields in order, and the tests index them by position. It throws
     * if no dialog is shown.
     */
    private fun AppRun.dialogFields() = fields(dialog()!!.window!!.decorView)
    /**
     * Gives today in the yyyy-MM-dd form, with US digits, that expenses() is queried with, taken
     * at each read.
     */
    private val today get() = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    @Test fun supplierAddedThenOwedAndPaid() = AppRun().use { run ->
        run.launch(); run.ownerHome()
        run.click("الموردين")
        run.waitFor("لا موردين بعد")
        run.click("إضافة مورد")
        run.click("حفظ")
        run.waitFor("الاسم مطلوب")
        run.dialogFields().let { it[0].setText("الأمل"); it[1].setText("0100"); it[2].setText("شركة الأمل") }
        run.click("حفظ")
        run.waitFor("شركة الأمل · 0100")

        run.click("الأمل"); run.click("دفعة / دين")
        // The kind starts on payment, so it is switched to debt here. A debt of 100 and then a
        // payment of 40 leave 100 − 40 = 60 owed.
        run.click("▾"); run.click("دين")
        run.dialogFields()[1].setText("100")
        run.click("حفظ")
        run.waitFor("إجمالي المستحق للموردين")
        run.click("الأمل"); run.click("دفعة / دين")        // the kind starts on «دفعة»
        run.dialogFields()[1].setText("40")
        run.click("حفظ")
        assertEquals(60.0, run.activity.engine.suppliers().single().balance, 0.0)
        assertTrue(run.texts().contains("60"))
    }

    @Test fun aSupplierPhotoKeepsItsPhoneAndCompany() = AppRun().use { run ->
        run.launch(); run.ownerHome()
        val e = run.activity.engine
        val id = e.inTransaction(SaveSupplierAction("", e, "الأمل", "0100", "شركة الأمل"))
        run.click("الموردين")
        run.click("الأمل"); run.click("الصورة"); run.click("من المعرض")
        // Writes an 8×8 PNG to the cache directory and returns it as the gallery pick's result.
        // receiveResult matches it to the intent the activity started for result.
        val f = File(run.ctx.cacheDir, "s.png").apply { outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }
        shadowOf(run.activity as Activity).receiveResult(run.askedForResult(), Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        run.settle()
        assertNotNull(e.supplierImage(id))
        // Storing the photo must leave the supplier's phone and company as they were.
        e.suppliers().single().let { assertEquals("0100", it.phone); assertEquals("شركة الأمل", it.company) }
    }

    @Test fun expenseRecorded() = AppRun().use { run ->
        run.launch(); run.ownerHome()
        run.click("المصروفات")
        run.waitFor("لا مصروفات بعد")
        run.click("إضافة مصروف")
        run.click("حفظ")
        run.waitFor("مبلغ غير صحيح")
        run.dialogFields().let { it[0].setText("150"); it[1].setText("كهرباء") }
        run.click("حفظ")
        run.waitFor("كهرباء")
        run.activity.engine.expenses(today).single().let { assertEquals(150.0, it.amount, 0.0); assertEquals("كهرباء", it.reason) }
        assertTrue(run.texts().contains("150"))
    }

    @Test fun activityLogFilteredToTheDaysSales() = AppRun().use { run ->
        run.launch(); run.ownerHome()
        val e = run.activity.engine
        e.saveProduct("P1", "سكر", 25.0, 30.0); e.receiveStock("P1", 10)
        e.sell(listOf(SaleLine("P1", "سكر", 2, 30.0, 25.0)), 60.0)
        // The sleep gives the 500 expenses later times than the sale, so the sale lies outside
        // what the log lists at once. The sales filter must still reach it and show only that one
        // movement of 60.
        Thread.sleep(20)                                   // the expenses are logged after the sale
        repeat(500) { e.addExpense(20.0, "نقل") }          // more than the log lists at once
        run.click("سجل النشاط")
        run.waitFor("مصروف")
        run.click("المبيعات")
        run.waitFor("1 حركة")
        assertTrue(run.texts().contains("بيع"))
        assertFalse(run.texts().contains("مصروف"))
        assertTrue(run.texts().contains("60"))
    }

    @Test fun aHiddenPermissionTakesItsScreenFromTheStaffMenu() = AppRun().use { run ->
        run.launch(); run.ownerHome()
        // add returns true for a name not yet taken. Sara starts as a cashier whose menu still
        // offers expenses.
        assertTrue(run.activity.users.add("سارة", "1234", Role.CASHIER))
        fun switchTo(user: String, pw: String) {
            run.click("تبديل المستخدم"); run.click(user)
            run.fields()[0].setText(pw); run.click("دخول")
        }
        switchTo("سارة", "1234")
        run.waitFor("المصروفات")                           // her menu offers expenses until it is hidden
        switchTo("owner", "pass1234")
        run.click("صلاحيات الموظفين")
        run.click("سارة")
        val found = ArrayList<View>()
        // Switches are looked up by content description, and exactly one Switch must carry this
        // label.
        run.activity.window.decorView.findViewsWithText(found, "الخزنة والمصروفات", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        found.filterIsInstance<Switch>().single().apply { assertTrue(isChecked); performClick() }
        // Turning the switch off stores its menu key in her hidden set, and that key is the only
        // one in it.
        assertEquals(setOf("shell.menu.cash"), run.activity.users.find("سارة")!!.hidden)
        run.click("رجوع"); run.click("رجوع")

        switchTo("سارة", "1234")
        run.waitFor("العملاء")
        // Hiding that single key takes both the expenses tile and the day-and-cash tile off her
        // menu.
        assertFalse(run.texts().contains("المصروفات"))
        assertFalse(run.texts().contains("اليوم والخزينة"))
    }

    @Test fun theOwnerAddsStaffSetsACashiersOptionsAndPassword() = AppRun().use { run ->
        run.launch(); run.ownerHome()
        run.click("صلاحيات الموظفين")
        fun add(name: String, role: String? = null) {
            run.click("إضافة موظف")
            run.dialogFields().let { it[0].setText(name); it[1].setText("1234") }
            role?.let { run.click("▾"); run.click(it) }        // the role starts on «كاشير»
            run.click("إضافة")
        }
        // The second «سارة» collides with the first, so the duplicate message shows and that
        // dialog is cancelled. Only the manager and one cashier exist after.
        add("كريم", "مدير"); add("سارة"); add("سارة")
        run.waitFor("الاسم ده موجود قبل كده")
        run.click("إلغاء")
        assertEquals(listOf(Role.MANAGER, Role.CASHIER), listOf("كريم", "سارة").map { run.activity.users.find(it)!!.role })

        run.click("سارة")
        fun switch(label: String) = ArrayList<View>().also {
            run.activity.window.decorView.findViewsWithText(it, label, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        }.filterIsInstance<Switch>().single { it.contentDescription == label }
        switch("يعمل مرتجعات").apply { assertTrue(isChecked); performClick() }
        // Turning on the admin page gives her reports and the activity log. The suppliers key
        // hidden next still removes that tile, and turning returns off removes the returns tile.
        switch("صفحة الإدارة: المخزون والتقارير والموردين وسجل النشاط").apply { assertFalse(isChecked); performClick() }
        switch("الموردين").performClick()                   // a hidden key still wins over the admin page
        run.click("تغيير كلمة المرور")
        run.dialogFields()[0].setText("5678")
        run.click("حفظ")
        val e = run.activity.engine
        // Every change queues a user.upsert event. The last one queued must carry exactly what
        // exportUpsert now gives for her.
        assertEquals(run.activity.users.exportUpsert("سارة").toString(), e.pending().last { it.type == "user.upsert" }.payload.toString())
        run.click("رجوع"); run.click("رجوع")

        run.click("تبديل المستخدم"); run.click("سارة")
        run.fields()[0].setText("5678"); run.click("دخول")
        run.waitFor("سجل النشاط")
        assertTrue(run.texts().contains("التقارير"))
        assertFalse(run.texts().contains("المرتجعات"))
        assertFalse(run.texts().contains("الموردين"))
    }
}
