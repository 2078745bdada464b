/*
 * Drives MainActivity from launch through local users, password recovery, the home menu's tiles,
 * sign-out and closing. It works by tapping texts and then reading back the screen and the
 * activity's state. The AppRun extensions chain together: passwordStep opens the user switch and
 * picks a user, enter submits a password, and home waits for the menu while dismissing the
 * notification question. Each test builds its own AppRun and closes it through use.
 */
package com.sydevia.cashier

import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** MainActivity's own jobs behind the licence check: the first owner, local login and its lock, switch user,
 *  the password reset through the Google account, the home menu's tiles, sign-out and the exit confirmation. */
@RunWith(RobolectricTestRunner::class)
class MainActivityJobsTest {
    /**
     * The menu title is what home waits for to know the menu is showing.
     */
    private val menu = "القائمة الرئيسية"

    private fun AppRun.passwordStep(user: String) {
        click("تبديل المستخدم"); waitFor("من يستخدم الكاشير؟")
        click(user); waitFor("أدخل كلمة المرور للمتابعة")
    }
    /**
     * single() fails if the password screen shows more than one field.
     */
    private fun AppRun.enter(pw: String) { fields().single().setText(pw); click("دخول") }
    /** Waits for the home menu; answers "later" to the once-a-run notification question when it shows. */
    private fun AppRun.home() {
        waitFor(menu)
        // The question does not always show; "later" is clicked only when a dialog containing it
        // is open.
        dialog()?.takeIf { texts(it.window!!.decorView).contains("لاحقا") }?.let { click("لاحقا") }
    }
    /**
     * The switch-user tile appears only on the home menu, so its presence marks that screen.
     */
    private fun AppRun.onMenu() = texts().contains("تبديل المستخدم")

    @Test fun firstOwnerIsCreatedOnItsScreenAShortPasswordRefused() = AppRun().use { run ->
        run.launch()
        // A three-character password is refused with the four-character minimum hint, and no user
        // is stored.
        run.ownerHome(pw = "123")
        run.waitFor("اكتب اسماً وكلمة مرور من 4 أحرف على الأقل")
        assertEquals(0, run.activity.users.count())
        // Called again with its default password, which the later tests log in with as pass1234.
        run.ownerHome()
        run.home()
        assertTrue(run.texts().contains("owner · مالك"))
        assertEquals(Role.OWNER, run.activity.users.list().single().role)
        assertEquals("owner", run.activity.cfg.sessionUser)
    }

    @Test fun localUserLogsInWithThePasswordAWrongOneRefused() = AppRun().use { run ->
        run.launch(); run.ownerHome(); run.home()
        run.passwordStep("owner")
        run.enter("wrong1")
        run.waitFor("اسم المستخدم أو كلمة المرور غير صحيحة")
        assertNull(run.activity.appUser)
        run.enter("pass1234")
        run.home()
        assertEquals("owner", run.activity.appUser?.username)
        assertEquals("owner", run.activity.cfg.sessionUser)
    }

    @Test fun fiveWrongPasswordsLockTheUserFor30Seconds() = AppRun().use { run ->
        run.launch(); run.ownerHome(); run.home()
        run.passwordStep("owner")
        // Each wrong attempt waits for the error text before the next one is entered.
        repeat(5) { run.enter("wrong1"); run.waitFor("غير صحيحة") }
        run.enter("pass1234")                              // even the right password waits out the lock
        run.waitFor("تم القفل مؤقتاً. حاول بعد")
        val secs = Regex("بعد (\\d+) ثانية").find(run.texts().joinToString("\n"))!!.groupValues[1].toInt()
        // 25..30 leaves room for the seconds that pass before the remaining time is read.
        assertTrue("lock of $secs s", secs in 25..30)
        assertNull(run.activity.appUser)
        // Passing a time 30_001 ms ahead shows the lock ends within 30 s, without having to sleep.
        val later = System.currentTimeMillis() + 30_001
        assertTrue(run.activity.users.login("owner", "pass1234", later) is UserStore.Result.Ok)
    }

    @Test fun switchUserClearsTheSessionAndLogsInAnother() = AppRun().use { run ->
        run.launch(); run.ownerHome(); run.home()
        assertTrue(run.activity.users.add("sara", "1111", Role.CASHIER))
        run.click("تبديل المستخدم")
        run.waitFor("من يستخدم الكاشير؟")
        assertNull(run.activity.appUser); assertNull(Permissions.user)
        // The stored session user is cleared as well as the in-memory user.
        assertEquals("", run.activity.cfg.sessionUser)
        run.click("sara"); run.waitFor("أدخل كلمة المرور للمتابعة")
        run.enter("1111")
        run.home()
        assertTrue(run.texts().contains("sara · كاشير"))
        assertFalse(run.texts().contains("صلاحيات الموظفين"))   // an owner's tile, not the cashier's
    }

    @Test fun passwordResetAsksTheStoreGoogleAccountAgain() = AppRun().use { run ->
        run.launch(); run.signIn("shop@example.com"); run.ownerHome(); run.home()
        run.passwordStep("owner")
        run.click("نسيت كلمة المرور؟"); run.click("متابعة")
        run.pickAccount("someone.else@example.com")
        assertEquals("هذا ليس حساب المتجر المسجل على هذا الجهاز", ShadowToast.getTextOfLatestToast())
        // After the wrong account, no new-password form may be open.
        assertFalse(run.texts(run.dialog()?.window?.decorView ?: run.activity.window.decorView).contains("كلمة المرور الجديدة"))

        run.click("نسيت كلمة المرور؟"); run.click("متابعة")
        run.pickAccount("shop@example.com")
        // The new-password form is recognised as the dialog with exactly two fields.
        val form = run.dialog()?.takeIf { run.fields(it.window!!.decorView).size == 2 } ?: throw AssertionError("no new-password form; toast: " + ShadowToast.getTextOfLatestToast())
        run.fields(form.window!!.decorView).forEach { it.setText("newpass1") }
        run.click("حفظ")
        assertEquals("تم تغيير كلمة المرور. سجّل الدخول الآن", ShadowToast.getTextOfLatestToast())
        // Once reset, the old password no longer logs in.
        assertTrue(run.activity.users.login("owner", "pass1234") is UserStore.Result.Bad)
        run.enter("newpass1")
        run.home()
    }

    @Test fun homeMenuOfANewInstallAndEachTileOpensItsScreen() = AppRun().use { run ->
        run.launch(); run.signIn(); run.ownerHome(); run.home()
        assertTrue(run.texts().contains("مش مربوط بالكمبيوتر"))      // nothing linked to the shop PC yet
        // Only tiles whose screen title differs from the tile's own text are listed; the rest are
        // looked up under the tile's name.
        val heads = mapOf("بيع سريع" to "نقطة البيع", "المنتجات والمخزون" to "المنتجات")
        for (tile in listOf("بيع سريع", "اليوم والخزينة", "المنتجات والمخزون", "الفواتير", "فواتير معلّقة", "المرتجعات",
                "العملاء", "سجل النشاط", "التقارير", "الموردين", "المصروفات", "صلاحيات الموظفين", "رواتب الموظفين",
                "مساعد البيع", "تقرير الوردية", "المتجر الإلكتروني")) {
            run.click(tile)
            assertFalse("«$tile» left the menu", run.onMenu())
            assertTrue("«$tile» opens «${heads[tile] ?: tile}»:\n" + run.texts(), run.texts().contains(heads[tile] ?: tile))
            // Up to three back presses, stopping as soon as the menu shows again.
            repeat(3) { if (!run.onMenu()) { run.activity.onBackPressed(); run.settle() } }
            assertTrue("back from «$tile» reaches the menu", run.onMenu())
        }
    }

    @Test fun signOutFromTheLicenceScreenForgetsTheGoogleAccount() = AppRun().use { run ->
        run.launch(); run.signIn("shop@example.com")
        val l = Licence(LState.APPROVED, Date(System.currentTimeMillis() + 30L * 86_400_000), null, false, "")
        run.activity.licence = l; run.activity.showLicence(l); run.settle()
        run.waitFor("الجهاز مفعّل")
        run.click("تسجيل الخروج")
        run.waitFor("تسجيل الدخول بحساب Google")
        val cfg = run.activity.cfg
        assertFalse(cfg.signedIn)
        // Sign-out empties the Google token, its expiry and the licence cache.
        assertEquals(listOf("", 0L, ""), listOf(cfg.gToken, cfg.gTokenExp, cfg.cache))
        var token: String? = "unset"
        // The silent token lookup runs on its own thread, which is joined before the result is
        // checked.
        Thread { token = run.activity.googleIdTokenSilently() }.apply { start(); join() }
        assertNull(token)                                   // the device's Google account is signed out too
    }

    @Test fun backOnTheMenuAsksBeforeClosingTheApp() = AppRun().use { run ->
        run.launch(); run.ownerHome(); run.home()
        run.click("العملاء")
        // From a tab, the first back press returns to the menu and the second asks before closing.
        run.activity.onBackPressed(); run.settle()          // a tab goes back to the menu first
        assertTrue(run.onMenu())
        run.activity.onBackPressed(); run.settle()
        assertTrue(run.texts(run.dialog()!!.window!!.decorView).contains("إغلاق التطبيق؟"))
        run.click("إلغاء")
        assertFalse(run.activity.isFinishing)
        run.activity.onBackPressed(); run.settle()
        run.click("خروج")
        assertTrue(run.activity.isFinishing)
    }
}
