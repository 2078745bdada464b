package com.sydevia.cashier

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.time.Duration
import java.util.Date
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import stubs.Cloud
import stubs.LanPc
import stubs.BranchPos

/** A run of the app under Robolectric as its host here: the stub servers on free ports, the app pointed at the
 *  cloud stand-in (Settings.cloudHost), MainActivity started from the launcher intent. */
class AppRun : AutoCloseable {
    val cloud = Cloud().start(0)
    private val others: List<() -> Unit> = listOf(LanPc().start(0)::stop, BranchPos().start(0)::stop)
    val ctx = RuntimeEnvironment.getApplication()
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()

    fun launch(): AppRun {
        Settings(ctx).cloudHost = cloud.url
        val launch = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
            ?: error("no launcher activity in the manifest")
        controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        settle()
        return this
    }

    /** Runs what the main thread has due, lets the fades finish. */
    fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))

    /** Waits (the app works on its own threads) until a text shows, or fails after [seconds]. */
    fun waitFor(text: String, seconds: Int = 30) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (texts().none { it.contains(text) }) {
            if (System.currentTimeMillis() > end) throw AssertionError("«$text» never showed; the screen reads:\n" + texts().joinToString("\n"))
            Thread.sleep(50); settle()
        }
    }

    /** The texts on the screen, in view order. */
    fun texts(v: View = activity.window.decorView): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOfNotNull(v.text?.toString()?.takeIf { it.isNotBlank() })
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** The view showing [text], e.g. to click it (or the clickable parent holding it). */
    fun clickable(text: String, v: View = activity.window.decorView): View? {
        if (v is TextView && v.text?.toString() == text) {
            var p: View? = v
            while (p != null && !p.hasOnClickListeners()) p = p.parent as? View
            return p
        }
        if (v is ViewGroup) for (i in 0 until v.childCount) clickable(text, v.getChildAt(i))?.let { return it }
        return null
    }

    /** From behind the licence check: an approved licence handed to the screens as the check would hand it,
     *  the first owner created on its own screen and logged in. Ends on the home menu. */
    fun ownerHome(user: String = "owner", pw: String = "pass1234"): Licence {
        val l = Licence(LState.APPROVED, Date(System.currentTimeMillis() + 30L * 86_400_000), null, false, "")
        activity.licence = l
        activity.showUserLogin(l)
        settle()
        fields().let { it[0].setText(user); it[1].setText(pw) }
        click("إنشاء حساب المالك")
        return l
    }

    /** The text fields on the screen (or in [v]), in view order. */
    fun fields(v: View = activity.window.decorView): List<EditText> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is EditText -> listOf(v)
        v is ViewGroup -> (0 until v.childCount).flatMap { fields(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** Clicks what shows [text] on the screen, or in the open dialog when one is showing. */
    fun click(text: String) {
        val root = dialog()?.window?.decorView ?: activity.window.decorView
        (clickable(text, root) ?: clickable(text) ?: throw AssertionError("no «$text» to click; the screen reads:\n" +
            texts(root).joinToString("\n"))).performClick()
        settle()
    }

    /** The dialog showing now, if any. */
    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** Draws the window into a PNG (needs @GraphicsMode(NATIVE)). */
    fun savePng(file: File): File {
        val v = activity.window.decorView
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        file.parentFile?.mkdirs()
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    /** The intent the app last started for a result (e.g. Google's account picker). */
    fun askedForResult(): Intent = shadowOf(activity as Activity).nextStartedActivityForResult?.intent
        ?: error("the app started nothing for a result")

    override fun close() {
        if (::controller.isInitialized) try { controller.pause().stop().destroy() } catch (_: Exception) {}
        cloud.stop(); others.forEach { it() }
    }
}
