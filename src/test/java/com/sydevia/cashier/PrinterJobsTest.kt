package com.sydevia.cashier

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.UUID
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowToast

/** The Bluetooth receipt printer: a paired printer chosen in the printer settings, a test page and an invoice's
 *  receipt sent to it. The printer is the host's stand-in (Robolectric's Bluetooth socket); what the app sends is
 *  read from it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PrinterJobsTest {
    private val mac = "00:11:22:AA:BB:CC"

    /** A thermal printer paired with the phone, chosen on the printer settings (after allowing Bluetooth). */
    private fun choosePrinter(run: AppRun): BluetoothDevice {
        val printer = ShadowBluetoothDevice.newInstance(mac).also { shadowOf(it).setName("PT-210") }
        shadowOf((run.ctx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter).setBondedDevices(setOf(printer))
        run.click("الإعدادات"); run.click("طابعة الإيصالات"); run.click("اختيار الطابعة")
        val asked = shadowOf(run.activity).lastRequestedPermission
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, asked.requestedPermissions.single())
        shadowOf(run.ctx).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        // "Allow" goes on to the printer choice with no second tap.
        run.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        run.settle()
        run.click("PT-210\n$mac")
        run.waitFor(mac)
        return printer
    }

    /** Taps [label] and reads what reaches the printer until the app has sent it all. */
    private fun printed(run: AppRun, printer: BluetoothDevice, label: String): ByteArray {
        val sink = shadowOf(printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).outputStreamSink
        val got = ByteArrayOutputStream()
        val reader = Thread { try { while (true) got.write(sink.read().takeIf { it >= 0 } ?: break) } catch (_: IOException) {} }
        reader.start()
        run.click(label)
        val end = System.currentTimeMillis() + 30_000
        while (ShadowToast.getTextOfLatestToast() != "اتبعت للطابعة") {
            assertTrue("never sent; toast: " + ShadowToast.getTextOfLatestToast(), System.currentTimeMillis() < end)
            Thread.sleep(50); run.settle()
        }
        reader.join(10_000)
        return got.toByteArray()
    }

    /** ESC @, then one GS v 0 raster image [dots] wide, then feed and cut; returns the image's rows. */
    private fun rasterRows(b: ByteArray, dots: Int): List<ByteArray> {
        assertArrayEquals(byteArrayOf(0x1B, 0x40, 0x1D, 0x76, 0x30, 0), b.copyOf(6))
        val bpr = (b[6].toInt() and 0xFF) + (b[7].toInt() and 0xFF) * 256
        val h = (b[8].toInt() and 0xFF) + (b[9].toInt() and 0xFF) * 256
        assertEquals(dots / 8, bpr)
        assertEquals(10 + bpr * h + 6, b.size)
        assertArrayEquals(byteArrayOf(0x1B, 0x64, 0x04, 0x1D, 0x56, 0x01), b.copyOfRange(b.size - 6, b.size))
        return (0 until h).map { b.copyOfRange(10 + it * bpr, 10 + (it + 1) * bpr) }
    }

    @Test fun testPagePrinted() = AppRun().use { run ->
        run.launch(); run.ownerHome()
        val printer = choosePrinter(run)
        val rows = rasterRows(printed(run, printer, "طباعة صفحة تجريبية"), 384)
        val inked = rows.count { r -> r.any { it != 0.toByte() } }
        assertTrue("a blank page: $inked of ${rows.size} rows inked", inked > 20 && inked < rows.size)
    }

    @Test fun invoiceReceiptPrinted() = AppRun().use { run ->
        run.launch(); run.ownerHome()
        run.activity.engine.apply { saveProduct("P1", "شاي", 20.0, 30.0); receiveStock("P1", 5); sell(listOf(SaleLine("P1", "شاي", 2, 30.0, 20.0)), 60.0) }
        val printer = choosePrinter(run)
        run.click("عرض الورق"); run.click("80 مم (576 نقطة)")
        repeat(2) { run.activity.onBackPressed(); run.settle() }; run.click("الفواتير")
        val number = run.activity.engine.invoices().single().number
        run.click("فاتورة $number")
        val rows = rasterRows(printed(run, printer, "طباعة الإيصال"), 576)
        assertTrue("a blank receipt", rows.count { r -> r.any { it != 0.toByte() } } > 50)
    }
}
