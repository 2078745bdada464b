/*
 * Checks both backup paths across two phones signed in to one account. The first is a cloud backup
 * of the catalogue, whose meta counts the products, restored with stock onto an empty phone. The
 * second is a local zip snapshot, shared from the backup screen and restored through the licence
 * screen's new-device path. Each test seeds the same products through stock, then calls newDevice
 * and signs in again to reach the second phone.
 */
package com.sydevia.cashier

import android.app.Activity
import android.content.Intent
import android.net.Uri
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Backups: the catalogue taken to the cloud and restored on another, empty phone of the same account; a local
 *  snapshot's zip, shared from the backup screen, restored on a new phone from the licence screen. */
@RunWith(RobolectricTestRunner::class)
class BackupJobsTest {
    private val email = "shop@example.com"

    /**
     * Seeds two products, one with 5 in stock and one never stocked, so a restore is checked for
     * both a stock count and a product without stock.
     */
    private fun AppRun.stock() = activity.engine.apply {
        saveProduct("P1", "شاي", 20.0, 30.0); receiveStock("P1", 5)
        saveProduct("P2", "سكر", 15.0, 18.5)
    }

    @Test fun cloudBackupRestoredOnEmptyPhone() = AppRun().use { run ->
        run.launch(); run.signIn(email); run.ownerHome()
        run.stock()
        run.click("الإعدادات"); run.click("نسخة على السحابة")
        run.waitFor("مفيش نسخة محفوظة لسه")
        run.click("خد نسخة دلوقتي")
        run.waitFor("النسخة المحفوظة")
        // Reads the backup's meta straight from the cloud path under this phone's local id. Its
        // products count must equal the two saved.
        val meta = run.cloud.read("backupCatalogue/${Settings(run.ctx).localId}/latest/meta") as JSONObject
        assertEquals(2, meta.getInt("products"))
        // On a phone with data the restore button picks what to bring back.
        run.click("استرجع"); run.waitFor("محدد 0 من 2")
        run.newDevice(); run.signIn(email); run.ownerHome()
        assertTrue(run.activity.engine.products().isEmpty())
        run.click("الإعدادات"); run.click("نسخة على السحابة")
        run.waitFor("2 صنف")
        run.click("استرجع")
        run.click("استرجاع")
        run.waitFor("الفواتير")
        val got = run.activity.engine.products().associateBy { it.code }
        assertEquals(setOf("P1", "P2"), got.keys)
        assertEquals("سكر", got["P2"]!!.name)
        // The restore brings back stock as well as the catalogue: P1's 5 pieces.
        assertEquals(5, run.activity.engine.stock("P1"))
    }

    @Test fun zipRestoredOnNewPhoneFromLicenceScreen() = AppRun().use { run ->
        run.launch(); run.signIn(email); run.ownerHome()
        run.stock()
        run.activity.engine.saveCustomer("", "أحمد", "01011111111", "")
        // Advancing the main looper 21 seconds lets the first scheduled local snapshot start. The
        // loop then waits up to 20 seconds of real time for it, since polling with sleeps is
        // needed until it is written.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))   // the first local snapshot
        val end = System.currentTimeMillis() + 20_000
        while (run.activity.localBackup.last() == null && System.currentTimeMillis() < end) Thread.sleep(50)
        run.click("الإعدادات"); run.click("استرجاع نسخة احتياطية"); run.click("مشاركة آخر نسخة (zip)")
        val shared = run.shared()
        // The shared bytes must equal the one file in the backups cache folder, so exactly one
        // snapshot exists.
        assertArrayEquals(File(run.ctx.cacheDir, "backups").listFiles()!!.single().readBytes(), shared)
        val zip = File.createTempFile("backup", ".zip").apply { writeBytes(shared) }

        run.newDevice(); run.signIn(email)
        run.click("استرجاع نسخة على جهاز جديد")
        run.click("اختيار ملف النسخة")
        val picked = Uri.parse("content://com.android.providers.downloads.documents/document/42")
        // Serves the zip through a registered content URI, as a document picker returns it, and
        // hands that URI to the activity as its pick's result.
        shadowOf(run.ctx.contentResolver).registerInputStream(picked, zip.inputStream())
        shadowOf(run.activity as Activity).receiveResult(run.askedForResult(), Activity.RESULT_OK, Intent().setData(picked))
        run.waitFor("استرجاع النسخة دي")
        run.click("استرجاع النسخة دي")
        run.waitFor("تسجيل الخروج")
        assertFalse("still offered: the device is not empty now", run.texts().contains("استرجاع نسخة على جهاز جديد"))
        assertEquals(setOf("P1", "P2"), run.activity.engine.products().map { it.code }.toSet())
        assertNotNull(run.activity.engine.customers().singleOrNull { it.phone == "01011111111" })
    }
}
