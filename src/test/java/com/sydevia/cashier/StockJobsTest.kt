/*
 * Drives the products screen and its categories tab from the home menu, mixing screen steps with
 * Engine seeding and checks. The first test takes a product from a refused empty form through a
 * gallery photo, save, edit and delete. The second makes a category and puts an existing product
 * in it. Dialog fields are reached by position, so both tests depend on the order of the form's
 * fields.
 */
package com.sydevia.cashier

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Products and categories (Products.kt, Categories.kt), opened from the home menu's «المنتجات والمخزون» tile. */
@RunWith(RobolectricTestRunner::class)
class StockJobsTest {
    private fun AppRun.products() { click("المنتجات والمخزون"); settle() }
    private fun AppRun.dialogFields() = fields(dialog()!!.window!!.decorView)

    /** Answers the gallery picker the app launched, as the host would: a Uri to a small picture. */
    private fun AppRun.answerGallery() {
        // Takes the request the app launched and checks that it was a get-content pick.
        val asked = askedForResult()
        assertEquals(Intent.ACTION_GET_CONTENT, asked.action)
        // Writes an 8 × 8 red PNG to the cache directory and answers with its file Uri, so the app
        // reads a real, decodable picture.
        val f = File(ctx.cacheDir, "photo.png")
        f.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
            .compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(activity as Activity).receiveResult(asked, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        settle()
    }

    @Test fun productAddedWithAPhotoThenEditedAndDeleted() = AppRun().use { run ->
        run.launch(); run.ownerHome()
        val e = run.activity.engine
        run.products()
        run.waitFor("لا منتجات بعد")
        run.click("منتج جديد")
        run.click("حفظ")
        run.waitFor("الاسم مطلوب")                      // the code comes prefilled; the empty name is refused
        run.click("صورة من المعرض أو الكاميرا")
        run.click("من المعرض")
        run.answerGallery()
        // The code field comes prefilled as P0001. Index 3 is the sale price, as the check on sale
        // below shows.
        run.dialogFields().let { assertEquals("P0001", it[0].text.toString()); it[1].setText("شاي"); it[2].setText("20"); it[3].setText("25") }
        run.click("حفظ")
        run.waitFor("شاي")
        assertEquals(25.0, e.product("P0001")!!.sale, 0.0)
        // The photo must be stored with the product in the Engine, not only shown in the dialog.
        assertNotNull("the photo was not saved with the product", e.image("P0001"))

        run.click("شاي")                                // edit
        run.dialogFields()[3].setText("30")
        run.click("حفظ")
        // The list line shows the new sale price once the edit is saved.
        run.waitFor("البيع 30")
        assertEquals(30.0, e.product("P0001")!!.sale, 0.0)
        assertNotNull("an edit without a new photo lost the old one", e.image("P0001"))

        run.click("شاي")
        run.click("حذف")                                // the dialog's delete, then the confirmation
        run.click("حذف")
        run.waitFor("لا منتجات بعد")
        // After the confirmed delete, the product is gone from the Engine, not just from the list.
        assertNull(e.product("P0001"))
    }

    @Test fun categoryMadeAndAProductPutInIt() = AppRun().use { run ->
        run.launch(); run.ownerHome()
        val e = run.activity.engine
        // Seeded through the Engine so the category dialog has a product to add by name.
        e.saveProduct("P0001", "قهوة", 40.0, 55.0)
        run.products()
        run.click("التصنيفات")
        run.waitFor("لا تصنيفات بعد")
        run.click("إضافة")                              // a blank name: saveCategory's own message
        // The blank name is refused with a toast, and no category is added.
        assertEquals("اكتب اسم التصنيف", ShadowToast.getTextOfLatestToast())
        run.fields().first { it.hint == "اسم تصنيف جديد" }.setText("مشروبات")
        run.click("إضافة")
        run.waitFor("0 منتج")
        run.click("مشروبات")
        run.click("إضافة منتج")
        // The product is chosen by typing its name into the dialog.
        run.dialogFields()[0].setText("قهوة")
        run.click("إضافة")
        run.waitFor("1 منتج")
        // The Engine holds the membership, not just the count on screen.
        assertEquals(listOf("قهوة"), e.productsInCategory("مشروبات", 50, 0).map { it.name })

        run.click("رجوع")                               // back on the products tab the category filters the list
        run.click("مشروبات")
        // Tapping the category on the products tab filters the list to it and shows its count.
        assertTrue(run.texts().contains("1 منتج"))
    }
}
