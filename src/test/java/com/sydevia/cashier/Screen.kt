package com.sydevia.cashier

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.FileProvider
import com.google.android.gms.auth.api.signin.AccountPicker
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
    /** The shop PC's LAN side (stubs.LanPc); the app is pointed at it by the address typed on the LAN screen. */
    val lanPc = LanPc().start(0)
    private val others: List<() -> Unit> = listOf(lanPc::stop, BranchPos().start(0)::stop)
    val ctx = RuntimeEnvironment.getApplication()
    init {
        // FileProvider keeps the folders it resolved in a static cache, and each test here has its own data folder:
        // the cache is emptied and the provider set up again on this test's folders.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        Robolectric.buildContentProvider(FileProvider::class.java).create()
    }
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

    /** Starts MainActivity anew from [intent], as a tap on a notification (NEW_TASK|CLEAR_TASK) does: the running
     *  one is closed first. */
    fun restart(intent: Intent): AppRun {
        try { controller.pause().stop().destroy() } catch (_: Exception) {}
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        settle()
        return this
    }

    /** Runs what the main thread has due, lets the fades finish. */
    fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))

    /** Waits (the app works on its own threads) until a text shows on the screen or in the open dialog,
     *  or fails after [seconds]. */
    fun waitFor(text: String, seconds: Int = 30) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (seen().none { it.contains(text) }) {
            if (System.currentTimeMillis() > end) throw AssertionError("«$text» never showed; the screen reads:\n" + seen().joinToString("\n"))
            Thread.sleep(50); settle()
        }
    }

    /** The texts on the screen, then those of the open dialog. */
    fun seen() = texts() + (dialog()?.let { texts(it.window!!.decorView) } ?: emptyList())

    /** Fails, with what the screen reads, unless each of [want] shows as a whole text on the screen or in the dialog. */
    fun shows(vararg want: String) {
        val s = seen()
        want.forEach { if (it !in s) throw AssertionError("«$it» is not shown; the screen reads:\n" + s.joinToString("\n")) }
    }

    /** The texts on the screen, in view order. */
    fun texts(v: View = activity.window.decorView): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOfNotNull(v.text?.toString()?.takeIf { it.isNotBlank() })
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** The view showing [text], e.g. to click it (or the clickable parent holding it, or the list item);
     *  an icon-only control is found by its content description. */
    fun clickable(text: String, v: View = activity.window.decorView): View? {
        if (v is TextView && v.text?.toString() == text || v.hasOnClickListeners() && v.contentDescription?.toString() == text) {
            var p: View? = v
            while (p != null && !p.hasOnClickListeners() && p.parent !is AdapterView<*>) p = p.parent as? View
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
        val v = clickable(text, root) ?: clickable(text) ?: throw AssertionError("no «$text» to click; the screen reads:\n" +
            texts(root).joinToString("\n"))
        val list = v.parent as? AdapterView<*>
        if (list != null && !v.hasOnClickListeners()) list.performItemClick(v, list.getPositionForView(v), 0) else v.performClick()
        settle()
    }

    /** The dialog showing now (the last opened of those still open), if any. */
    fun dialog(): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }

    /** Draws the window into a PNG (needs @GraphicsMode(NATIVE)). */
    fun savePng(file: File): File {
        val v = activity.window.decorView
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        file.parentFile?.mkdirs()
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    /** Signs in with Google on the sign-in screen as a person would: taps the button, picks [email] in the account
     *  picker; ends on the licence screen the check shows. */
    fun signIn(email: String = "shop@example.com", name: String = "Shop Owner"): AppRun {
        waitFor("تسجيل الدخول بحساب Google")
        click("تسجيل الدخول بحساب Google")
        pickAccount(email, name)
        waitFor("تسجيل الخروج")
        return this
    }

    /** Answers the account picker the app opened (Google sign-in) with [email]. */
    fun pickAccount(email: String, name: String = "") {
        val asked = askedForResult()
        shadowOf(activity as Activity).receiveResult(asked, Activity.RESULT_OK, AccountPicker.answer(activity, asked, email, name))
        settle()
    }

    /** The same app on another, empty phone: the screens closed, the app's data (databases, files, settings) wiped
     *  as on a new device, the app launched again. What the servers keep stays. */
    fun newDevice(): AppRun {
        controller.pause().stop().destroy()
        ctx.databaseList().forEach { ctx.deleteDatabase(it) }
        ctx.filesDir.deleteRecursively(); ctx.cacheDir.deleteRecursively()
        File(ctx.dataDir, "shared_prefs").list()?.forEach { ctx.getSharedPreferences(it.removeSuffix(".xml"), 0).edit().clear().commit() }
        Permissions.user = null
        return launch()
    }

    /** The intent the app last started for a result (e.g. Google's account picker). */
    fun askedForResult(): Intent = shadowOf(activity as Activity).nextStartedActivityForResult?.intent
        ?: error("the app started nothing for a result")

    /** Waits for the share sheet the app opened and returns the bytes that its ACTION_SEND's EXTRA_STREAM, a content
     *  Uri granted for reading, opens to. */
    fun shared(seconds: Int = 30): ByteArray {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            val i = shadowOf(activity as Activity).nextStartedActivity
            if (i == null) { if (System.currentTimeMillis() > end) throw AssertionError("no share sheet opened"); Thread.sleep(50); settle(); continue }
            if (i.action != Intent.ACTION_CHOOSER) continue
            val send = i.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
            if (send.action != Intent.ACTION_SEND || uri?.scheme != "content" || send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION == 0)
                throw AssertionError("not a content Uri shared for reading: $send ${send.extras}")
            return ctx.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        }
    }

    override fun close() {
        if (::controller.isInitialized) try { controller.pause().stop().destroy() } catch (_: Exception) {}
        cloud.stop(); others.forEach { it() }
    }
}
