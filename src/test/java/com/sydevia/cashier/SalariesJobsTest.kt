/*
 * Two Robolectric tests of the salaries screen, each starting from ownerHome, so the sheet lists
 * the created owner beside the added user. In the first, the owner edits one staff row in a
 * dialog, and the test checks both the screen and engine.salaryRows(). In the second, a manager
 * logs in through user switching and must not find the tile on either the home menu or the
 * settings screen.
 */
package com.sydevia.cashier

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Staff salaries (Salary.kt), the owner's menu tile «رواتب الموظفين», behind the licence check. */
@RunWith(RobolectricTestRunner::class)
class SalariesJobsTest {
    @Test fun ownerSetsBasicDeductionsAndPaid() = AppRun().use { run ->
        run.launch(); run.ownerHome()
        run.activity.users.add("سمير", "1234", Role.CASHIER)
        run.click("رواتب الموظفين")
        run.waitFor("كشف الرواتب")
        // Paid count over staff count: nobody is paid yet, out of owner plus سمير.
        run.shows("owner", "سمير", "0 من 2")
        run.click("سمير")
        // Takes the first two fields of the dialog in view order, basic then deductions, so
        // reordering the dialog's fields breaks this.
        val (basic, cut) = run.fields(run.dialog()!!.window!!.decorView)
        basic.setText("1000"); cut.setText("1500")
        run.click("حفظ")
        // 1500 in deductions exceeds the 1000 basic, so saving is refused.
        run.shows("الخصومات أكبر من الأساسي. راجع الأرقام قبل الحفظ.")   // refused, the dialog stays
        cut.setText("200")
        run.click("لسه ما اتصرفش (دوس للتصريف)")
        run.click("حفظ")
        run.waitFor("اتصرف ✓")
        // Net is 1000 − 200 = 800, and the paid count rises to 1 of 2.
        run.shows("1000", "200", "800", "1 من 2")
        val sal = run.activity.engine.salaryRows().getValue("سمير")
        assertEquals(800.0, sal.net, 0.0); assertTrue(sal.isPaid)
    }

    @Test fun staffSeeNoSalaries() = AppRun().use { run ->
        run.launch(); run.ownerHome()
        run.activity.users.add("سمير", "1234", Role.MANAGER)
        run.click("تبديل المستخدم")
        run.click("سمير")
        // The login screen for the chosen user has exactly one field, the password, or single()
        // fails.
        run.fields().single().setText("1234")
        run.click("دخول")
        run.waitFor("تبديل المستخدم")                      // the home menu, as سمير
        run.waitFor("سمير · مدير")
        assertFalse(run.texts().contains("رواتب الموظفين"))
        run.click("الإعدادات")
        run.waitFor("إعدادات التطبيق")
        assertFalse(run.texts().contains("رواتب الموظفين"))
    }
}
