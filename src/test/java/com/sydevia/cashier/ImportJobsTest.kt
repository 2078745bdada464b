/*
 * Drives the product import screen end to end under Robolectric. It opens the screen the way the
 * products tab does, feeds it CSV, HTML and hand-built XLSX files through a faked file-picker
 * result, and checks both the preview counts and the products the engine holds afterwards. The
 * helpers are used in order: importScreen, then pick for each file, then importNow. Because
 * reading and importing run off the main thread, pick and importNow poll the screen's texts
 * through until. Each test keeps one ImportActivity and one engine, so later counts include
 * products left by earlier picks.
 */
package com.sydevia.cashier

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import android.widget.TextView
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Product import (ImportActivity), started from the products tab's «استيراد» as the app starts it. */
@RunWith(RobolectricTestRunner::class)
class ImportJobsTest {
    /** A minimal workbook as Excel writes one: workbook → rels → first sheet, text in the shared strings. */
    private fun xlsx(f: File, rows: List<List<String>>, afterData: String = ""): File {
        // Every cell that does not parse as a number goes into the shared-strings table once, in
        // first-seen order, and a text cell stores its position there; e.g. rows
        // [["name","price"],["tea","15"]] give ["name","price","tea"], and "tea" is written as
        // index 2.
        val strings = rows.flatten().filter { it.toDoubleOrNull() == null }.distinct()
        // Rows are numbered from 1 and columns lettered from 'A' + c, so the third cell of the
        // second row gets the reference C2.
        val sheet = rows.mapIndexed { r, cells ->
            "<row r=\"${r + 1}\">" + cells.mapIndexed { c, v ->
                val ref = "${'A' + c}${r + 1}"
                // Numeric cells carry their value inline, while text cells are marked t="s" and
                // carry only the shared-string index, so the reader has to resolve them through
                // sharedStrings.xml.
                if (v.toDoubleOrNull() != null) "<c r=\"$ref\"><v>$v</v></c>" else "<c r=\"$ref\" t=\"s\"><v>${strings.indexOf(v)}</v></c>"
            }.joinToString("") + "</row>"
        }.joinToString("")
        // The single relationship points at worksheets/sheet1.xml, so the reader must go workbook
        // → rels → sheet to find the data; afterData lands after sheetData, as the rowBreaks of
        // the second test do.
        val parts = linkedMapOf(
            "xl/workbook.xml" to "<workbook><sheets><sheet name=\"Sheet1\" sheetId=\"1\" r:id=\"rId1\"/></sheets></workbook>",
            "xl/_rels/workbook.xml.rels" to "<Relationships><Relationship Id=\"rId1\" Type=\"worksheet\" Target=\"worksheets/sheet1.xml\"/></Relationships>",
            "xl/worksheets/sheet1.xml" to "<worksheet><sheetData>$sheet</sheetData>$afterData</worksheet>",
            "xl/sharedStrings.xml" to "<sst>" + strings.joinToString("") { "<si><t>$it</t></si>" } + "</sst>")
        // use closes the ZipOutputStream, which writes the zip's central directory; the entries
        // are written in the map's insertion order.
        ZipOutputStream(f.outputStream()).use { z ->
            parts.forEach { (name, xml) -> z.putNextEntry(ZipEntry(name)); z.write(xml.toByteArray()); z.closeEntry() }
        }
        return f
    }

    /** Opens the import screen from the products tab's «استيراد», as the app starts it. */
    private fun importScreen(run: AppRun): ImportActivity {
        // Reaches the owner's home menu, then the products tab and its import entry.
        run.launch(); run.ownerHome()
        run.click("المنتجات والمخزون")
        run.click("استيراد")
        // Robolectric only records the started activity, so the recorded intent is checked and
        // then handed to buildActivity; setup runs it through create, start and resume.
        val started = shadowOf(run.activity as Activity).nextStartedActivity
        assertEquals(ImportActivity::class.java.name, started.component?.className)
        return Robolectric.buildActivity(ImportActivity::class.java, started).setup().get()
    }

    /** Waits (the screen checks and imports on its own threads) until a text on [root] starts with [start]. */
    private fun until(run: AppRun, root: View, start: String, seconds: Int = 30): String {
        // Deadline in milliseconds; 1000L keeps the product a Long.
        val end = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            // The check runs before the deadline test, so a text already on screen returns at once
            // without sleeping.
            run.texts(root).firstOrNull { it.startsWith(start) }?.let { return it }
            if (System.currentTimeMillis() > end) throw AssertionError("«$start» never showed; the screen reads:\n" + run.texts(root).joinToString("\n"))
            // The sleep gives the screen's threads time, and run.settle() between polls lets work
            // posted to the main thread reach the views.
            Thread.sleep(50); run.settle()
        }
    }

    /** Picks [f] in the file picker and waits for its preview. */
    private fun pick(run: AppRun, imp: ImportActivity, f: File) {
        val root = imp.window.decorView
        // !! fails the test at once if no clickable view carries the picker label.
        run.clickable("اختيار ملف", root)!!.performClick()
        val asked = shadowOf(imp as Activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, asked.action)
        shadowOf(imp as Activity).receiveResult(asked, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        // The preview heading starts with the file name followed by " — ", so this prefix shows
        // that the file was read.
        until(run, root, "${f.name} — ")
    }

    /** Presses the import button; the spinner shows while the import runs, then the result. */
    private fun importNow(run: AppRun, root: View, button: String = "استيراد"): String {
        run.clickable(button, root)!!.performClick()
        // Checked right after the click, before any settling: the progress text must already be
        // visible, which holds only if the import does not block the main thread.
        assertTrue("the import held the screen: " + run.texts(root), run.texts(root).contains("جارٍ الاستيراد…"))
        return until(run, root, "تم:")
    }

    @Test fun csvAndXlsxImportedAfterTheDryRunAndUnknownColumnsAsMapped() = AppRun().use { run ->
        val imp = importScreen(run)
        val e = run.activity.engine
        val root = imp.window.decorView
        // These local versions bind run, imp and root so the steps below stay short.
        fun pick(f: File) = this@ImportJobsTest.pick(run, imp, f)
        fun importNow(button: String = "استيراد") = this@ImportJobsTest.importNow(run, root, button)

        pick(File(run.ctx.cacheDir, "products.csv").apply {
            writeText("الاسم,سعر البيع,سعر الشراء,الكمية,التصنيف\nسكر,30,25,10,بقالة\nأرز,40,32,5,بقالة\n") })
        assertTrue(run.texts(root).joinToString("\n"), run.texts(root).any { it.startsWith("جديدة 2   ·   موجودة 0   ·   مرفوضة 0") })
        // An empty query lists nothing yet, so the preview wrote no products.
        assertTrue("the dry run wrote products", e.products("").isEmpty())
        // Both rows share one category, hence a category count of 1.
        assertTrue(importNow().startsWith("تم: جديد 2 · محدّث 0 · متجاهل 0 · تصنيفات 1"))
        assertEquals(10.0, e.products("سكر").single().qty, 0.0)
        assertEquals(listOf("بقالة"), e.categories())

        pick(xlsx(File(run.ctx.cacheDir, "products.xlsx"), listOf(
            listOf("اسم الصنف", "السعر", "الرصيد", "القسم"), listOf("شاي", "15", "7", "مشروبات"), listOf("بن", "90", "3", "مشروبات"))))
        assertTrue(run.texts(root).joinToString("\n"), run.texts(root).any { it.startsWith("جديدة 2") })
        // Still two products: the XLSX preview adds nothing until the import runs.
        assertEquals(2, e.products("").size)
        assertTrue(importNow("تم الاستيراد").startsWith("تم: جديد 2 · محدّث 0"))   // the button keeps its last label
        assertEquals(listOf("أرز", "بن", "سكر", "شاي"), e.products("").map { it.name }.sorted())
        assertEquals(3.0, e.products("بن").single().qty, 0.0)
        assertEquals(90.0, e.products("بن").single().sale, 0.0)

        // Headers it does not know: nothing is accepted until the columns are mapped in the spinners.
        pick(File(run.ctx.cacheDir, "other.csv").apply { writeText("Item Title,Retail,Stock\nملح,7,4\nزيت,60,2\n") })
        // With none of the headers recognised, no row counts as a candidate yet.
        assertTrue(run.texts(root).contains("المقبول 0 من 0"))
        // Depth-first search for the TextView whose text equals t exactly.
        fun labelled(t: String, v: View = root): TextView? = if (v is TextView) v.takeIf { it.text.toString() == t }
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { labelled(t, g.getChildAt(it)) } }
        fun map(label: String, column: String) {
            // Relies on the spinner being the second child of the row that holds the label.
            val spin = (labelled(label)!!.parent as ViewGroup).getChildAt(1) as Spinner
            spin.setSelection((0 until spin.count).first { spin.getItemAtPosition(it) == column }); run.settle()
            // Waits up to 600 × 50 ms = 30 s; once the redraw replaces the row and the old spinner
            // is detached, the remaining iterations do nothing.
            repeat(600) { if (spin.isAttachedToWindow) { Thread.sleep(50); run.settle() } }   // until the preview is redrawn
        }
        map("الاسم", "Item Title"); map("سعر البيع", "Retail")
        // Once the name and sale price columns are mapped, both rows are accepted.
        assertTrue(run.texts(root).joinToString("\n"), run.texts(root).contains("المقبول 2 من 2"))
        assertTrue(importNow("تم الاستيراد").startsWith("تم: جديد 2"))
        assertEquals(60.0, e.products("زيت").single().sale, 0.0)
    }

    /** Files as other programs export them: a spreadsheet's CSV with a multi-line name, barcodes turned into
     *  6.22E+12 and a «Grand Total» footer; an HTML table with a cell over two lines; a workbook with page breaks. */
    @Test fun exportedFilesKeepTheirRowsAndDropMangledBarcodesAndTotals() = AppRun().use { run ->
        val imp = importScreen(run)
        val e = run.activity.engine
        val root = imp.window.decorView
        // The quoted name spans two lines, two barcodes are in 6.22E+12 form, and the last row is
        // a total footer with an empty barcode.
        pick(run, imp, File(run.ctx.cacheDir, "export.csv").apply { writeText("الاسم,سعر البيع,الباركود\n" +
            "\"سكر\nناعم\",30,6.22E+12\nأرز,40,6.22E+12\nزيت,60,6221234567890\nGrand Total,130,\n") })
        val texts = run.texts(root)
        // Three products are new and the footer is counted as ignored, not rejected.
        assertTrue(texts.joinToString("\n"), texts.contains("جديدة 3   ·   موجودة 0   ·   مرفوضة 0   ·   متجاهلة 1"))
        assertTrue(texts.joinToString("\n"), texts.any { it.startsWith("2 أصناف الباركود") })
        assertTrue(importNow(run, root).startsWith("تم: جديد 3"))
        assertEquals(listOf("6221234567890"), e.products("زيت").map { it.code })
        assertTrue(e.products("").map { it.code }.none { it.contains("E+") })   // saved without barcode, as the notice says

        pick(run, imp, File(run.ctx.cacheDir, "export.html").apply {
            writeText("<table><tr><th>الاسم</th><th>السعر</th></tr><tr><td>شاي\n    أخضر</td><td>20</td></tr></table>") })
        assertTrue(run.texts(root).joinToString("\n"), run.texts(root).contains("المقبول 1 من 1"))
        importNow(run, root, "تم الاستيراد")
        // The newline and indentation inside the cell become a single space in the saved name.
        assertEquals(listOf("شاي أخضر"), e.products("أخضر").map { it.name })

        // A manual row break after row 2 follows the data; the footer row is still dropped,
        // leaving one new product.
        pick(run, imp, xlsx(File(run.ctx.cacheDir, "breaks.xlsx"), listOf(listOf("الاسم", "السعر"), listOf("بن", "90"), listOf("Grand Total", "90")),
            afterData = "<rowBreaks count=\"1\" manualBreakCount=\"1\"><brk id=\"2\" max=\"16383\" man=\"1\"/></rowBreaks>"))
        assertTrue(run.texts(root).joinToString("\n"), run.texts(root).contains("جديدة 1   ·   موجودة 0   ·   مرفوضة 0   ·   متجاهلة 1"))
        importNow(run, root, "تم الاستيراد")
        assertEquals(90.0, e.products("بن").single().sale, 0.0)
        // 3 from the CSV, 1 from the HTML table and 1 from the workbook.
        assertEquals(5, e.products("").size)
    }
}
