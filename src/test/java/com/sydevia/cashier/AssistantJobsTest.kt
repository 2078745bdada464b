package com.sydevia.cashier

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The sales assistant (AssistantBridge.showAssistant) opened from the home menu behind the licence check: each
 *  command typed in its field and sent with «نفّذ الأمر», the answer read off the card it shows; writes confirmed with
 *  the card's button and the confirm dialog, undone from the dialog that follows. The shop is seeded through the
 *  Engine the app builds. */
@RunWith(RobolectricTestRunner::class)
class AssistantJobsTest {
    /** زيت عافية (80, 20 in), كاتشب (20, 40 in), قهوة (100, cost 70, 5 in); sold today: 6 كاتشب + 2 زيت paid,
     *  1 زيت unpaid to سامي (who then owes 80). */
    private fun start(test: (AppRun) -> Unit) {
        // The engine dates sales in UTC days; the parser takes today from the local date.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        AppRun().use { run ->
            run.launch(); run.ownerHome()
            val e = run.activity.engine
            e.saveProduct("100", "زيت عافية", 60.0, 80.0, "زيوت"); e.receiveStock("100", 20)
            e.saveProduct("200", "كاتشب", 14.0, 20.0, "صلصات"); e.receiveStock("200", 40)
            e.saveProduct("300", "قهوة", 70.0, 100.0, "مشروبات"); e.receiveStock("300", 5)
            e.sell(listOf(SaleLine("200", "كاتشب", 6, 20.0, 14.0), SaleLine("100", "زيت عافية", 2, 80.0, 60.0)), 280.0)
            e.sell(listOf(SaleLine("100", "زيت عافية", 1, 80.0, 60.0)), 0.0, customerName = "سامي")
            run.openAssistant()
            test(run)
        }
    }

    private fun AppRun.openAssistant() { click("مساعد البيع"); waitFor("نفّذ الأمر") }

    /** Types [command] in the assistant's field and sends it as the screen's button does. */
    private fun AppRun.ask(command: String) {
        fields().single { it.hint?.toString()?.startsWith("اكتب أمرك") == true }.setText(command)
        click("نفّذ الأمر")
    }

    /** Confirms the shown card's write (its button, then «تنفيذ»); the app returns home with the undo offer open. */
    private fun AppRun.confirm() { click("أكّد واحفظ"); click("تنفيذ") }

    /** Undoes the write just confirmed from the dialog that follows it, then opens the assistant again. */
    private fun AppRun.undo() {
        click("تراجع")
        assertEquals("تم الرجوع للحالة السابقة", ShadowToast.getTextOfLatestToast())
        openAssistant()
    }

    /** The texts shown on the screen and in the open dialog, leaving out what is typed in fields (the command). */
    private fun AppRun.shown(v: View? = null): List<String> = when {
        v == null -> shown(activity.window.decorView) + (dialog()?.let { shown(it.window!!.decorView) } ?: emptyList())
        v.visibility != View.VISIBLE || v is EditText -> emptyList()
        v is TextView -> listOfNotNull(v.text?.toString()?.takeIf { it.isNotBlank() })
        v is ViewGroup -> (0 until v.childCount).flatMap { shown(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** Fails unless each of [want] is shown whole. */
    private fun AppRun.says(vararg want: String) = want.forEach {
        assertTrue("«$it» not shown; the screen reads:\n" + shown().joinToString("\n"), it in shown())
    }

    /** Fails unless some text shown contains [part]. */
    private fun AppRun.reads(part: String) =
        assertTrue("«$part» not shown; the screen reads:\n" + shown().joinToString("\n"), shown().any { it.contains(part) })

    @Test fun priceQuestionNamesTheProductOrSaysItIsMissing() = start { run ->
        run.ask("بكام الزيت؟")
        run.says("زيت عافية")
        run.reads("سعره 80.00 ج. الموجود منه 17.")
        run.ask("سعر شيبسي")
        run.reads("مش لاقي صنف اسمه «شيبسي")
    }

    @Test fun salesTotalsAndTopSellers() = start { run ->
        run.ask("مبيعات النهارده")
        run.says("مبيعات النهارده")
        run.reads("إجمالي مبيعات النهارده: 360.00 ج - 9 قطعة.")
        run.ask("بعت كام امبارح")
        run.says("مفيش مبيعات مسجلة امبارح.")
        run.ask("ايه الأكتر مبيعا")
        run.says("الأكثر مبيعًا آخر 7 يوم", "1. كاتشب - 6 قطعة\n2. زيت عافية - 3 قطعة")
    }

    @Test fun customerBalanceAndAPaymentNotAboveIt() = start { run ->
        run.ask("حساب سامي")
        run.says("عليه 80.00 ج.")
        run.ask("العميل سامي دفع 500")
        run.reads("أكبر منه. مفيش حاجة اتسجلت.")                 // above the balance: refused, nothing to confirm
        assertFalse(run.texts().contains("أكّد واحفظ"))
        run.ask("العميل سامي دفع 30")
        run.says("دلوقتي: الرصيد 80.00", "هيبقى: الرصيد 50.00")
        run.confirm()                                            // a payment carries no undo: straight home
        run.openAssistant()
        run.ask("سامي عليه كام")
        run.says("عليه 50.00 ج.")
    }

    @Test fun expenseIsConfirmedThenUndone() = start { run ->
        run.ask("سجل مصروف كهرباء")
        run.says("مبلغ المصروف مش واضح.")
        run.ask("سجل مصروف 50 كهرباء")
        run.confirm()
        run.reads("تسجيل مصروف 50")
        run.undo()
        run.ask("مصاريف الاسبوع")
        // The expense and its reversal: two entries that sum to nothing.
        run.says("إجمالي المصاريف الأسبوع ده: 0.00 ج في 2 بند.")
    }

    @Test fun offerLowersThePriceNotBelowCostAndUndoRestoresIt() = start { run ->
        run.ask("خصم 50% على القهوة")
        run.says("هيبقى: 70.00")                              // 50% would fall under the cost of 70
        run.ask("اعمل عرض على قهوة 10%")
        run.says("دلوقتي: 100.00", "هيبقى: 90.00")
        run.confirm()
        assertEquals(90.0, run.activity.engine.product("300")!!.sale, 0.001)
        run.undo()
        run.ask("سعر قهوة")
        run.reads("سعره 100.00 ج.")
    }

    @Test fun stockChangeInPiecesAndASaleIntoTheCart() = start { run ->
        run.ask("زود رصيد الزيت 2 كرتونة")
        run.reads("الكمية عندنا بالقطعة")
        run.ask("زود رصيد الزيت بـ 5")
        run.says("هزوّد رصيد «زيت عافية» بـ 5: من 17 لـ 22. تراجع: زر واحد يرجّعها.")
        run.confirm()
        run.click("خلاص"); run.openAssistant()
        run.ask("فاضل من الزيت")
        run.reads("الموجود منه 22.")
        run.ask("بيع 2 زيت")
        run.click("افتح واملأ")
        assertEquals(listOf("100" to 2.0), run.activity.cart.map { it.code to it.qty })
    }

    @Test fun aCommandOpensItsScreen() = start { run ->
        run.ask("افتح المرتجعات")
        run.says("فتح مرتجعات")                                // the phone's own returns form, not the shared one
        run.ask("افتح شاشة الأصناف")
        run.click("افتح")
        run.reads("منتج جديد")
    }

    @Test fun emptyAndUnknownCommands() = start { run ->
        val before = run.texts()
        run.ask("  ")
        assertEquals(before, run.texts())                       // nothing sent, no card
        run.ask("ابتسم يا عم")
        run.reads("مش فاهم الأمر ده.")
        val kept = File(run.activity.filesDir, "assistant-unanswered.txt").readText()
        assertTrue(kept, kept.endsWith("\t-\tابتسم يا عم\n"))
    }
}
