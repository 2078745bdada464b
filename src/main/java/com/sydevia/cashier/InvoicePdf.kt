/*
 * Lays out an invoice as a list of measured drawing steps, paints them top to bottom onto a white
 * bitmap at three times scale, and wraps that bitmap as a JPEG inside a hand-written one-page PDF.
 * Each step is a RenderOp holding its height and a draw lambda, and the render helpers append
 * steps to one shared list in page order. The bitmap height comes from summing those heights
 * before anything is drawn, so each op's height must cover what it draws. The index of the table
 * header op is kept so the column rules can be drawn over the table after all ops are painted.
 * build runs render, compresses the result, then passes it to imagePdf.
 */
package com.sydevia.cashier

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextDirectionHeuristics
import android.text.TextPaint
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.oned.Code128Writer
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Locale

/**
 * Renders an invoice receipt onto a bitmap (drawn at 3x, 280 units wide) and
 * wraps that bitmap into a single-page PDF.
 */
object InvoicePdf {
    private const val W = 280
    /**
     * Left margin and top offset; content is 264 units wide (280 minus 8 on each side), which is
     * why 264 recurs below.
     */
    private const val PAD = 8


    /**
     * Sizes are given in points and converted by toPixels, e.g. 9pt becomes 12.5 units in the
     * scaled canvas space.
     */
    private fun newTextPaint(pt: Float, bold: Boolean): TextPaint =
        TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = toPixels(pt)
            color = Color.BLACK
            typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        }

    // draw op: its height and how to draw it at a given top
    private class RenderOp(val h: Int, val draw: (Canvas, Float) -> Unit)

    fun dateTextOf(ms: Long): String {
        /**
         * Uses the device's default time zone, so the same timestamp can print differently on
         * another device.
         */
        val cal = java.util.Calendar.getInstance().apply { timeInMillis = ms }
        val h24 = cal.get(java.util.Calendar.HOUR_OF_DAY)
        val h12 = h24 % 12
        /**
         * Hour 0 prints as 12 with the before-noon suffix, and 13 prints as 01 with the after-noon
         * suffix.
         */
        val hour = if (h12 == 0) 12 else h12
        return "%04d-%02d-%02d %02d:%02d %s".format(
            Locale.US,
            cal.get(java.util.Calendar.YEAR), cal.get(java.util.Calendar.MONTH) + 1,
            cal.get(java.util.Calendar.DAY_OF_MONTH), hour,
            cal.get(java.util.Calendar.MINUTE),
            if (h24 < 12) "صباحًا" else "مساءً",
        )
    }

    /** YYYY-MM-DD hh:mm with a 12-hour clock from a stored timestamp; falls back to the raw text. */
    fun dateText(ts: String): String {
        // If Fmt.parse returns null, the raw text is shown cut to 16 characters with any T
        // separator turned into a space.
        val ms = Fmt.parse(ts)?.time
            ?: return ts.take(16).replace("T", " ")
        return dateTextOf(ms)
    }

    /**
     * Whole values drop the decimals: 1234.0 gives "1,234", while 12.5 gives "12.50"; both use
     * comma grouping.
     */
    private fun formatNumber(v: Double): String =
        if (v == kotlin.math.floor(v)) "%,d".format(Locale.US, v.toLong())
        else "%,.2f".format(Locale.US, v)

    /**
     * Invoice painted across a 280-unit wide page; the bitmap height follows
     * the sum of the element heights.
     */
    fun render(shop: ShopProfile, inv: Engine.Inv, lines: List<Engine.InvLine>): Bitmap {
        val ops = ArrayList<RenderOp>()

        // ---- header band ----
        val logoBytes = shop.logo
        // A logo that fails to decode is skipped with no space reserved; a decoded logo is
        // stretched into a 264 by 42 box, whatever its aspect ratio, inside a 50-unit op.
        if (logoBytes != null) {
            BitmapFactory.decodeByteArray(logoBytes, 0, logoBytes.size)?.let { logo ->
                ops.add(RenderOp(50) { c, y -> c.drawBitmap(logo, null, RectF(PAD.toFloat(), y, (PAD + 264).toFloat(), y + 42), Paint(Paint.FILTER_BITMAP_FLAG)) })
            }
        }
        // A blank shop name falls back to a fixed title, laid out right-to-left and centered.
        val title = renderLayout(shop.name.ifBlank { "الفاتورة" }, 12f, true, 264, Layout.Alignment.ALIGN_CENTER, true)
        ops.add(RenderOp(title.height + 6) { c, y -> c.save(); c.translate(PAD.toFloat(), y); title.draw(c); c.restore() })
        // ---- bill info ----
        renderInfo(264, ops, PAD.toFloat(), "اسم العميل", inv.customer)
        // renderPieces returns without adding an op when the value is blank, so empty customer
        // fields take no vertical space.
        renderInfo(264, ops, PAD.toFloat(), "رقم الهاتف", inv.phone)
        renderInfo(264, ops, PAD.toFloat(), "طريقة الدفع", inv.method)
        renderInfo(264, ops, PAD.toFloat(), "الكاشير", inv.cashier, gap = 4)
        renderLine(ops, PAD.toFloat(), 264)
        renderGap(ops, 10)

        // ---- items table (5 columns) ----
        val colW = intArrayOf((252 * 0.4).toInt(), (252 * 0.11).toInt(), (252 * 0.16).toInt(), (252 * 0.14).toInt(), 0)
        // Worked widths: 100, 27, 40 and 35, leaving 50 for the last column; with four 3-unit gaps
        // this fills 264 exactly.
        colW[4] = 252 - colW[0] - colW[1] - colW[2] - colW[3]
        val colX = IntArray(5)
        colX[0] = PAD
        // Column starts come out as 8, 111, 141, 184 and 222, and the last column ends at 272 (PAD
        // + 264).
        for (i in 1..4) colX[i] = colX[i - 1] + colW[i - 1] + 3
        val heads = listOf("الصنف", "الكمية", "السعر", "الخصم", "الإجمالي")
        // Grey 24-unit header band; each heading is centered vertically within the band.
        ops.add(RenderOp(24) { c, y ->
            c.drawRect(PAD.toFloat(), y, (PAD + 264).toFloat(), y + 24, Paint().apply { color = 0xFFD3D3D3.toInt() })
            for (i in 0..4) {
                // header: 7pt bold; the first column keeps normal alignment, the rest are centered
                val headLayout = renderLayout(heads[i], 7f, true, colW[i] - if (i == 0) 4 else 0, if (i == 0) Layout.Alignment.ALIGN_NORMAL else Layout.Alignment.ALIGN_CENTER, false)
                c.save(); c.translate(colX[i] + if (i == 0) 2f else 0f, y + (24 - headLayout.height) / 2f); headLayout.draw(c); c.restore()
            }
        })
        // One paint is shared by the header divider and every row's bottom rule.
        val rowLine = Paint().apply { color = Color.argb(110, 45, 55, 65); strokeWidth = 1.25f }
        ops.add(RenderOp(1) { c, y -> c.drawLine(PAD.toFloat(), y, (PAD + 264).toFloat(), y, rowLine) })
        // index of the table header op (header + divider are the last 2 ops)
        val tableStart = ops.size - 2
        // item names and numeric cells are drawn at 7.5pt
        for (li in lines) {
            // Pack lines show their factor, e.g. 12.0 shows as x12 and 2.5 as x2.5; a blank unit
            // label gets a default word.
            val name = if (li.unitFactor > 1.0) "${li.name} (${li.unitLabel.ifBlank { "كرتونة" }} x${
                if (li.unitFactor % 1.0 == 0.0) li.unitFactor.toLong().toString() else li.unitFactor.toString()
            })" else li.name
            val nameLayout = renderLayout(name, 7.5f, false, colW[0] - 8, Layout.Alignment.ALIGN_NORMAL, false)
            // row height grows to fit the name
            val rowH = maxOf(34, nameLayout.height + 21)
            // Built from qty, unit price and line discount here; the totals block below sums
            // li.total instead. For example, qty 3 at 10 with discount 5 gives 25.
            val lineTotal = li.qty * li.unit - li.discount
            ops.add(RenderOp(rowH) { c, y ->
                val bandTop = y + rowH - 12 - 3                   // top of the 12-unit numeric band, 3 above the row bottom
                // At 7.5pt this is about 12.5 units, so name layouts up to about 14.5 units tall
                // count as a single line.
                val singleLineH = toPixels(7.5f) * 1.2f
                val nameTop = if (nameLayout.height <= singleLineH + 2) bandTop else y + 3 // single-line: band-aligned; multi-line: top aligned
                c.save(); c.translate(colX[0] + 4f, nameTop); nameLayout.draw(c); c.restore()
                val cells = listOf(formatNumber(li.qty), formatNumber(li.unit), formatNumber(li.discount), formatNumber(lineTotal))
                for (i in 0..3) {
                    // shrink the font until the cell text fits its column (not below 5pt)
                    var s = 7.5f; var tp = newTextPaint(s, false)
                    // The size drops in 0.5 steps and stops at 5pt, so a very long number can
                    // still be wider than its column.
                    while (tp.measureText(cells[i]) > colW[i + 1] - 2 && s > 5f) { s -= 0.5f; tp = newTextPaint(s, false) }
                    // x centers the measured text in its column. The baseline centers the glyph
                    // box in the 12-unit band and is then lifted by 1.
                    c.drawText(cells[i], colX[i + 1] + (colW[i + 1] - tp.measureText(cells[i])) / 2f, (12 - (tp.descent() + tp.ascent())) / 2f + bandTop - 1, tp)
                }
                // Each row draws its own bottom rule at y + rowH, which is where the next op
                // starts.
                c.drawLine(PAD.toFloat(), y + rowH, (PAD + 264).toFloat(), y + rowH, rowLine)
            })
        }
        // This end index is exclusive, so tableH covers the header, the divider and every item
        // row.
        val tableEnd = ops.size
        renderGap(ops, 10)

        // ---- totals block ----
        val tableH = ops.subList(tableStart, tableEnd).sumOf { it.h }
        // Each line total is rounded before summing. Then, for example, items 100 with invoice
        // discount 10 give net 90, and an account of 103.5 yields 13.5 of tax; both values are
        // clamped at zero.
        val itemsTotal = Money.round(lines.sumOf { Money.round(it.total) })
        val netTotal = Money.round(maxOf(0.0, itemsTotal - inv.discount))
        val vatAmount = Money.round(maxOf(0.0, inv.account - netTotal))
        // The before-discount, discount and after-discount rows appear only when an invoice-level
        // discount exists.
        if (inv.discount > 0) {
            renderAmount(264, ops, PAD.toFloat(), shop, "الإجمالي قبل الخصم: ", itemsTotal, 9.5f)
            renderAmount(264, ops, PAD.toFloat(), shop, "الخصم: ", inv.discount, 9.5f)
            renderAmount(264, ops, PAD.toFloat(), shop, "الإجمالي بعد الخصم: ", netTotal, 9.5f)
        }
        if (vatAmount > 0.0) {
            // The percentage row is added only when Tax.rateCharged returns a value; it is printed
            // with two decimals.
            Tax.rateCharged(netTotal, vatAmount)?.let { vp ->
                renderPieces(264, ops, PAD.toFloat(), "الضريبة", "${"%.2f".format(Locale.US, vp)}%", 9.5f, true)
            }
            renderAmount(264, ops, PAD.toFloat(), shop, "قيمة الضريبة: ", vatAmount, 9.5f)
        }
        // The final total is always printed, one size larger than the other amount rows.
        renderAmount(264, ops, PAD.toFloat(), shop, "الإجمالي النهائي: ", inv.account, 10.5f, gap = 4)
        if (inv.remaining > 0.0) renderAmount(264, ops, PAD.toFloat(), shop, "المتبقي: ", inv.remaining, 9.5f)

        // ---- notes ----
        if (inv.note.isNotBlank()) {
            // The note section is framed by gaps around a divider and starts with a bold heading.
            renderGap(ops, 6); renderLine(ops, PAD.toFloat(), 264); renderGap(ops, 6)
            renderText(264, ops, PAD.toFloat(), "ملاحظة", 8.5f, true, Layout.Alignment.ALIGN_OPPOSITE, true, 3)
            // Each note line is trimmed and laid out right-to-left on its own; a blank line
            // becomes a 4-unit gap.
            inv.note.trim().split("\n").forEach {
                if (it.isBlank()) renderGap(ops, 4) else renderText(264, ops, PAD.toFloat(), it.trim(), 8f, false, Layout.Alignment.ALIGN_OPPOSITE, true)
            }
        }

        // ---- shop notice (marketing) and contact details ----
        if (shop.marketing.isNotBlank()) renderText(264, ops, PAD.toFloat(), shop.marketing, 8f, true, Layout.Alignment.ALIGN_CENTER, true)
        // Like the info rows, each of these centered rows disappears when its value is blank.
        renderPieces(264, ops, PAD.toFloat(), "التاريخ والوقت", dateText(inv.ts), 8f, bold = true, centered = true)
        renderPieces(264, ops, PAD.toFloat(), "عنوان الفرع", shop.branchAddress, 8f, bold = true, centered = true)
        renderPieces(264, ops, PAD.toFloat(), "للتواصل", shop.contact, 8f, bold = true, centered = true)

        // Each entry pairs a QR image with the caption drawn beneath it.
        val qrs = ArrayList<Pair<Bitmap, String>>()
        if (shop.websiteUrl.isNotBlank()) qrs += qrBitmap(shop.websiteUrl) to "Website"
        shop.whatsappQr?.let { b ->
            BitmapFactory.decodeByteArray(b, 0, b.size)?.let { qrs += it to "WhatsApp" }
        }
        if (qrs.isNotEmpty()) {
            // Width is shared across the row and clamped to 40..62. With one or two codes the
            // result is 62: two gives (248-10)/2 = 119, which is clamped down.
            val qrSize = maxOf(40, minOf(62, (248 - (qrs.size - 1) * 10) / qrs.size))
            val rowW = qrs.size * qrSize + (qrs.size - 1) * 10
            // The extra 22 units hold the caption. With two codes, rowW is 134 and the row starts
            // at x = 8 + 65 = 73.
            ops.add(RenderOp(qrSize + 22) { c, y ->
                var x = PAD + maxOf(0, (264 - rowW) / 2)
                qrs.forEach { (b, lbl) ->
                    c.drawBitmap(b, null, RectF(x.toFloat(), y, (x + qrSize).toFloat(), y + qrSize), Paint(Paint.FILTER_BITMAP_FLAG))
                    // QR caption: 7pt, centered under its own QR
                    val captionLayout = renderLayout(lbl, 7f, true, qrSize, Layout.Alignment.ALIGN_CENTER, false)
                    c.save(); c.translate(x.toFloat(), y + qrSize + 2f); captionLayout.draw(c); c.restore()
                    x += qrSize + 10
                }
            })
        }

        // ---- invoice-number barcode (Code128) with its text below ----
        val barcode = inv.number.filter { it.code in 32..126 }.ifBlank { "0000" }
        // 264 * 0.72 gives 190, which lies inside the 110..260 clamp, so the bars span 190 units
        // centered on the page.
        val strip = minOf(260, maxOf(110, (264 * 0.72).toInt()))
        // An encoding failure leaves matrix null, so no bar op is added, but the text line below
        // is still printed.
        val matrix = try {
            Code128Writer().encode(
                barcode, BarcodeFormat.CODE_128, 600, 60, mapOf(EncodeHintType.MARGIN to 2),
            )
        } catch (e: Exception) {
            null
        }
        matrix?.let { bits ->
            ops.add(RenderOp(30) { c, y ->                       // bars 26 units high
                val x0 = PAD + (264 - strip) / 2f
                // Only row 0 of the matrix is read, since every row of a one-dimensional code is
                // the same; each module is strip/width units wide.
                val module = strip.toFloat() / bits.width
                val ink = Paint().apply { color = Color.BLACK }
                for (i in 0 until bits.width) if (bits[i, 0]) {
                    // Each bar extends 0.3 units past its module, so adjacent dark modules overlap
                    // instead of leaving hairline gaps.
                    c.drawRect(x0 + i * module, y, x0 + (i + 1) * module + 0.3f, y + 26, ink)
                }
            })
        }
        renderText(264, ops, PAD.toFloat(), barcode, 7.6f, true, Layout.Alignment.ALIGN_CENTER, false)

        // The extra 26 covers the 8-unit top offset plus a bottom margin; 840 pixels is 280 units
        // times the scale of 3.
        val height = ops.sumOf { it.h } + 26
        val bmp = Bitmap.createBitmap(840, height * 3, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(Color.WHITE)
        canvas.scale(3f, 3f)                     // drawn at 3x for sharper text
        var y = PAD.toFloat()
        var tableTop = 0f
        for ((i, op) in ops.withIndex()) {
            // The table's top is only known while walking the ops, so it is captured when the
            // header op is reached.
            if (i == tableStart) tableTop = y   // top of the table header
            op.draw(canvas, y); y += op.h
        }
        // Vertical rules run through the middle of the 3-unit gaps (colX - 1.5) for the full table
        // height, and only when the table has item rows.
        if (lines.isNotEmpty()) {                                  // faint column rules between the table columns
            val colLine = Paint().apply { color = 0xFFC0C0C0.toInt(); strokeWidth = 1f }
            for (i in 1..4) {
                val x = colX[i] - 1.5f
                canvas.drawLine(x, tableTop, x, tableTop + tableH, colLine)
            }
        }
        return bmp
    }

    /**
     * Padding is off so that the layout height, which callers use as op height, matches the text
     * itself.
     */
    private fun renderLayout(text: String, size: Float, bold: Boolean, width: Int, align: Layout.Alignment, rtl: Boolean): StaticLayout =
        StaticLayout.Builder.obtain(text, 0, text.length, newTextPaint(size, bold), width)
            .setAlignment(align)
            .setTextDirection(if (rtl) TextDirectionHeuristics.RTL else TextDirectionHeuristics.LTR)
            .setIncludePad(false).build()

    /**
     * Blank text adds no op. The layout is 2 units narrower than the given width, and the op
     * height is the layout height plus gap.
     */
    private fun renderText(width: Int, ops: ArrayList<RenderOp>, x: Float, text: String, size: Float, bold: Boolean, align: Layout.Alignment, rtl: Boolean, gap: Int = 2) {
        if (text.isBlank()) return
        val layout = renderLayout(text, size, bold, width - 2, align, rtl)
        ops.add(RenderOp(layout.height + gap) { c, y -> c.save(); c.translate(x, y); layout.draw(c); c.restore() })
    }

    /** One directional run (first strong character decides, LTR by default), laid out at its natural width. */
    private fun renderSeg(text: String, size: Float, bold: Boolean): StaticLayout {
        val tp = newTextPaint(size, bold)
        // One unit is added to the rounded-up width so the segment is not wrapped to a second
        // line.
        val w = kotlin.math.ceil(Layout.getDesiredWidth(text, tp)).toInt() + 1
        return StaticLayout.Builder.obtain(text, 0, text.length, tp, w)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setTextDirection(TextDirectionHeuristics.FIRSTSTRONG_LTR)
            .setIncludePad(false).build()
    }

    /**
     * "label : value" line as PIECES: the label, the colon and the value are
     * each shaped on their own and drawn side by side in logical order from
     * the left edge (or centered as a block).
     */
    private fun renderPieces(width: Int, ops: ArrayList<RenderOp>, x: Float, label: String, value: String, size: Float, bold: Boolean, centered: Boolean = false, gap: Int = 2) {
        if (value.isBlank()) return
        // The label loses any trailing colon, the colon becomes its own piece, and the value gets
        // a leading space as separator.
        val pieces = listOf(
            label.trim().removeSuffix(":").trim(), ":", " " + value.trim(),
        ).map { renderSeg(it, size, bold) }
        val widths = pieces.map { it.width }
        val total = widths.sum()
        // When the pieces do not fit on one line, a single wrapped right-to-left layout of label
        // and value is used instead.
        if (total > width - 2) {                       // never clip text: simple wrapped fallback
            renderText(width, ops, x, "$label $value", size, bold, if (centered) Layout.Alignment.ALIGN_CENTER else Layout.Alignment.ALIGN_NORMAL, true, gap)
            return
        }
        // The row is as tall as its tallest piece; pieces are placed left to right in list order,
        // each advanced by its measured width.
        ops.add(RenderOp(pieces.maxOf { it.height } + gap) { c, y ->
            var curX = if (centered) x + (width - total) / 2f else x   // block centered on the page
            for (idx in pieces.indices) {
                c.save(); c.translate(curX, y); pieces[idx].draw(c); c.restore()
                curX += widths[idx]
            }
        })
    }

    /**
     * A gap op draws nothing; it only adds height.
     */
    private fun renderGap(ops: ArrayList<RenderOp>, height: Int) = ops.add(RenderOp(height) { _, _ -> })

    /**
     * The rule is drawn at the op's top and the op adds just gap units, 1 by default.
     */
    private fun renderLine(ops: ArrayList<RenderOp>, x: Float, width: Int, gap: Int = 1) =
        ops.add(RenderOp(gap) { c, y ->
            c.drawLine(x, y, x + width, y, Paint().apply { color = Color.BLACK; strokeWidth = 1f })
        })

    /** "label : value" row at 9.5pt bold. */
    private fun renderInfo(width: Int, ops: ArrayList<RenderOp>, x: Float, label: String, value: String, gap: Int = 2) =
        renderPieces(width, ops, x, label, value, 9.5f, true, gap = gap)

    /** Amount row: currency symbol and number on the left, label and colon on the right. */
    private fun renderAmount(width: Int, ops: ArrayList<RenderOp>, x: Float, shop: ShopProfile, label: String, value: Double, size: Float, gap: Int = 2) {
        val paint = newTextPaint(size, true)
        // Row height comes from the font's ascent-to-descent span, plus 1, plus the gap.
        val h = (paint.descent() - paint.ascent()).toInt() + 1 + gap
        // fixed width of the left column holding currency and number
        val labelColW = maxOf(82, (width * 0.44).toInt())
        // At width 264 the left column is 116 units wide, so the label area starts at x + 122 and
        // is 142 units wide.
        val text = label.trim().removeSuffix(":").trim()
        val number = formatNumber(value)
        // the label fills the space to the right of that column
        ops.add(RenderOp(h) { c, y ->
            val labelLayout = renderLayout(text, size, true, width - labelColW - 6, Layout.Alignment.ALIGN_NORMAL, true)
            // The label is vertically centered in the row; as right-to-left text with normal
            // alignment, it sits against the right edge of its area.
            c.save(); c.translate(x + labelColW + 6f, y + (h - labelLayout.height) / 2f); labelLayout.draw(c); c.restore()
            val colonW = paint.measureText(":")
            val symbolW = paint.measureText(shop.currency)
            val numberW = paint.measureText(number)
            // The colon is placed just left of where a one-line label starts, measured back from
            // the right edge by the label width plus 2.
            c.drawText(":", x + labelColW + 6f + (width - labelColW - 6) - paint.measureText(text) - colonW - 2, y + (h - (paint.ascent() + paint.descent())) / 2f, paint)
            val ty = y + (h - (paint.ascent() + paint.descent())) / 2f
            c.drawText(shop.currency, x, ty, paint)                                  // currency at the content's left edge
            // The number ends at the column's right edge (x + 116) but never starts within 6 units
            // of the currency symbol's end.
            val targetX = maxOf(symbolW + x + 6f, (x + maxOf(0f, labelColW.toFloat() - numberW)))
            c.drawText(number, targetX, ty, paint)                                   // number right-aligned in its column, not over the currency
        })
    }

    private fun qrBitmap(text: String): Bitmap {
        // Zero width and height ask for the smallest matrix, one pixel per module, with quiet zone
        // 1 and error level Q; it is scaled with filtering when drawn.
        val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0,
            mapOf(EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.Q, EncodeHintType.MARGIN to 1))
        val bmp = Bitmap.createBitmap(m.width, m.height, Bitmap.Config.ARGB_8888)
        for (x in 0 until m.width) for (yy in 0 until m.height) bmp.setPixel(x, yy, if (m[x, yy]) Color.BLACK else Color.WHITE)
        return bmp
    }

    /** Renders the invoice and writes it to [file] as a one-page PDF (280pt wide, bitmap height / 3 tall). */
    fun build(shop: ShopProfile, inv: Engine.Inv, lines: List<Engine.InvLine>, file: File) {
        val bmp = render(shop, inv, lines)
        val baos = ByteArrayOutputStream()
        // JPEG quality is 92.
        ImageBox.flattenOnWhite(bmp).compress(Bitmap.CompressFormat.JPEG, 92, baos) // flattened onto white, no alpha
        file.parentFile?.mkdirs()
        // The page is 280pt wide and bitmap height / 3 tall, so one point equals one unscaled
        // render unit.
        file.writeBytes(imagePdf(baos.toByteArray(), bmp.width, bmp.height, 280, bmp.height / 3))
    }

    /** A single-page PDF wrapping one JPEG image. */
    fun imagePdf(jpg: ByteArray, pxW: Int, pxH: Int, ptW: Int, ptH: Int): ByteArray {
        val out = ByteArrayOutputStream()
        val offsets = ArrayList<Int>()
        // ISO-8859-1 writes one byte per character, so out.size() gives exact byte offsets for the
        // cross-reference table.
        fun ascii(s: String) = out.write(s.toByteArray(Charsets.ISO_8859_1))
        // The offset is recorded before the object header is written, as the xref entry needs the
        // object's starting byte.
        fun obj(n: Int, body: String) { offsets.add(out.size()); ascii("$n 0 obj\n$body\nendobj\n") }
        ascii("%PDF-1.4\n")
        obj(1, "<< /Type /Catalog /Pages 2 0 R >>")
        obj(2, "<< /Type /Pages /Kids [3 0 R] /Count 1 >>")
        obj(3, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 $ptW $ptH] /Resources << /XObject << /Im0 4 0 R >> >> /Contents 5 0 R >>")
        // The image object is written by hand because its stream is binary JPEG data, so its
        // offset is recorded here directly.
        offsets.add(out.size())
        ascii("4 0 obj\n<< /Type /XObject /Subtype /Image /Width $pxW /Height $pxH /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length ${jpg.size} >>\nstream\n")
        out.write(jpg); ascii("\nendstream\nendobj\n")
        // The matrix scales the image's unit square to the full page; content.length equals its
        // byte length since the text is ASCII.
        val content = "q $ptW 0 0 $ptH 0 0 cm /Im0 Do Q"
        obj(5, "<< /Length ${content.length} >>\nstream\n$content\nendstream")
        val xref = out.size()
        // Six entries: free object 0, then objects 1 to 5. Each entry line is exactly 20 bytes, as
        // the format requires.
        ascii("xref\n0 6\n0000000000 65535 f \n")
        offsets.forEach { ascii("%010d 00000 n \n".format(Locale.US, it)) }
        ascii("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return out.toByteArray()
    }

    /**
     * Converts points with a factor of 100/72, e.g. 7.5pt gives about 10.42 units.
     */
    private fun toPixels(pt: Float): Float = pt * 100f / 72f
}
