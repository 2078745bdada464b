/*
 * Builds a receipt image from text lines, packs it into monochrome raster bytes framed by printer
 * command bytes, and sends those bytes to a paired printer over a Bluetooth RFCOMM socket. The
 * bitmap from receiptBitmap is what raster takes, and bonded supplies addresses that send accepts.
 * The object keeps no state between calls.
 */
package com.sydevia.cashier

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import java.io.ByteArrayOutputStream
import java.util.UUID
import kotlin.math.max

/** الطباعة عبر Bluetooth (SPP). */
object BtPrint {
    private val SPP: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    fun adapter(ctx: Context): BluetoothAdapter? = try {
        (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
    } catch (e: Exception) { null }

    /** الأجهزة المقترنة: (الاسم، العنوان). */
    @SuppressLint("MissingPermission")
    fun bonded(ctx: Context): List<Pair<String, String>> = try {
        // Devices with no name get an empty string, and any exception, such as a missing
        // permission, yields an empty list.
        adapter(ctx)?.bondedDevices?.map { (it.name ?: "") to it.address } ?: emptyList()
    } catch (e: Exception) { emptyList() }

    /** يحوّل الصورة إلى بتات نقطية أحادية اللون بين أوامر الطابعة. */
    fun raster(bitmap: Bitmap): ByteArray {
        // Each row is packed into bpr bytes, rounded up: a width of 384 gives 48, while 385 gives
        // 49 with only the top bit of the last byte usable.
        val w = bitmap.width; val h = bitmap.height; val bpr = (w + 7) / 8
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(0x1B, 0x40))
        // The header gives bytes per row and then height, each as low byte then high byte, so both
        // values must fit in 16 bits.
        out.write(byteArrayOf(0x1D, 0x76, 0x30, 0x00, (bpr and 0xFF).toByte(), (bpr shr 8).toByte(), (h and 0xFF).toByte(), (h shr 8).toByte()))
        for (y in 0 until h) {
            for (bx in 0 until bpr) {
                var byte = 0
                for (bit in 0 until 8) {
                    // Bits past the right edge stay zero, so they print no dot.
                    val x = bx * 8 + bit; if (x >= w) continue
                    val px = bitmap.getPixel(x, y)
                    // This is a weighted luminance from 0 to 255: pure red (255,0,0) gives 76,
                    // which is below 160 and so prints as a dot.
                    val lum = (Color.red(px) * 299 + Color.green(px) * 587 + Color.blue(px) * 114) / 1000
                    // The leftmost pixel of each group of eight goes in the most significant bit.
                    if (lum < 160) byte = byte or (0x80 shr bit)
                }
                out.write(byte)
            }
        }
        out.write(byteArrayOf(0x1B, 0x64, 0x04, 0x1D, 0x56, 0x01))
        return out.toByteArray()
    }

    /** يعيد نص الخطأ أو null عند النجاح. */
    @SuppressLint("MissingPermission")
    fun send(mac: String, bytes: ByteArray): String? {
        var sock: BluetoothSocket? = null
        return try {
            // A missing adapter or device returns a message early, and the finally block still
            // runs with a null socket.
            val dev = BluetoothAdapter.getDefaultAdapter()?.getRemoteDevice(mac)
                ?: return "الطابعة غير موجودة"
            sock = dev.createRfcommSocketToServiceRecord(SPP)
            sock.connect()
            sock.outputStream.write(bytes); sock.outputStream.flush()
            // Keeps the connection open for 600 ms after the flush, before finally closes the
            // socket.
            Thread.sleep(600)
            // Null means success. Otherwise the exception's message, capped at 60 characters, is
            // returned.
            null
        } catch (e: Exception) {
            (e.message ?: "تعذر الاتصال بالطابعة").take(60)
        } finally { try { sock?.close() } catch (_: Exception) {} }
    }

    /** يرسم سطور الإيصال في صورة بعرض dotWidth نقطة. */
    fun receiptBitmap(ctx: Context, lines: List<ReceiptLine>, dotWidth: Int): Bitmap {
        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL; layoutDirection = View.LAYOUT_DIRECTION_RTL
            setPadding(8, 8, 8, 8); setBackgroundColor(Color.WHITE)
        }
        for (l in lines) root.addView(TextView(ctx).apply {
            text = l.text; setTextColor(Color.BLACK)
            // Line size is scaled by 2.2 into pixels, so size 10 renders at 22 px.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, l.size * 2.2f)
            typeface = if (l.bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            gravity = if (l.center) Gravity.CENTER_HORIZONTAL else Gravity.END + Gravity.CENTER_VERTICAL
            // Integer halving drops a pixel on odd gaps: a gap of 5 gives 2 above and 2 below.
            setPadding(0, l.gap / 2, 0, l.gap / 2)
            setHorizontallyScrolling(false); maxLines = 3
        }, LinearLayout.LayoutParams(-1, -2))
        // Width is forced to dotWidth, while height grows to fit the text.
        root.measure(View.MeasureSpec.makeMeasureSpec(dotWidth, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        // Layout and bitmap both take at least 40 pixels of height, so an empty line list still
        // yields a white 40-pixel strip.
        root.layout(0, 0, dotWidth, max(root.measuredHeight, 40))
        val bmp = Bitmap.createBitmap(dotWidth, max(root.measuredHeight, 40), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        return bmp
    }
}
