/*
 * Walks the owner through the settings hub by visible labels and checks each choice both on screen
 * and where it is stored: the theme in Settings, the tax rate in Db meta. The restore test answers
 * the file request by hand, since no real picker runs.
 */
package com.sydevia.cashier

import android.app.Activity
import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The settings hub (header gear): the app's theme and the shop profile, saved and shown; the restore screen opened
 *  from it goes back to it. */
@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {
    @Test fun themeChosenIsSavedAndShown() = AppRun().use { run ->
        run.launch(); run.ownerHome()
        run.click("الإعدادات"); run.click("إعدادات التطبيق"); run.click("المظهر"); run.click("داكن")
        // Choosing dark turns the activity's night flag on at once, before any restart.
        assertTrue(run.activity.night)
        assertTrue(run.texts().contains("داكن"))
        // recreate builds a new activity, so the flag must now come from the stored theme, which
        // is 2 for dark.
        run.controller.recreate(); run.settle()
        assertEquals(2, Settings(run.ctx).theme)
        assertTrue("the theme is not kept after a restart", run.activity.night)
    }

    @Test fun shopProfileIsSavedAndShown() = AppRun().use { run ->
        run.launch(); run.ownerHome()
        run.click("الإعدادات"); run.click("بيانات المحل"); run.click("تعديل بيانات المحل")
        run.fields(run.dialog()!!.window!!.decorView).let {
            it[0].setText("محل النور"); it[1].setText("01000000000"); it[2].setText("شارع التحرير")
            it[3].setText("ج.م"); it[4].setText("14")
        }
        run.click("حفظ")
        run.waitFor("محل النور")
        run.waitFor("01000000000 · شارع التحرير")
        run.waitFor("العملة: ج.م · الضريبة: 14%")
        // The tax typed as 14 is stored as the text of a decimal number, 14.0.
        assertEquals("14.0", run.activity.db.meta("shop.taxRate"))
    }

    @Test fun restoreOpenedFromSettingsGoesBackToSettingsAfterAPick() = AppRun().use { run ->
        run.launch(); run.ownerHome()
        run.click("الإعدادات"); run.click("استرجاع نسخة احتياطية"); run.click("اختيار ملف النسخة")
        val picked = Uri.parse("content://com.android.providers.downloads.documents/document/7")
        // The picked document's bytes are not a zip, so the restore refuses it with its message.
        shadowOf(run.ctx.contentResolver).registerInputStream(picked, "not a zip".byteInputStream())
        shadowOf(run.activity as Activity).receiveResult(run.askedForResult(), Activity.RESULT_OK, Intent().setData(picked))
        run.waitFor("الملف ده مش نسخة احتياطية")
        run.click("رجوع")
        run.waitFor("حالة الاتصال")                     // the settings hub, not the licence screen
        // The sign-out entry belongs to the licence screen, so its absence confirms where back
        // led.
        assertFalse(run.texts().contains("تسجيل الخروج"))
    }
}
