/*
 * The cashier app's single activity. It builds every screen in code inside body, swaps screens
 * through show(), and holds the state they share: settings, licence, signed-in user, cart, current
 * tab and scroll memory. Start-up resolves the branch, prepares the device, then runs either
 * Google sign-in or a cached-then-online licence check. The licence screen leads to the user login
 * (owner setup, user grid, password step) and then to showHome, which draws the header, banners,
 * tab content and dock. Timers on the ui handler recheck access and run backups, and the sign-out
 * paths stop them and clear the stored account.
 */
package com.sydevia.cashier

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Space
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Tasks
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.sydevia.assistant.AssistantEngine
import com.sydevia.assistant.Say
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * A top-level variable lives as long as the process, not the activity, so a recreate() or a new
 * activity instance in the same run does not ask for the notification permission again.
 */
private var askedNotifThisRun=false

// Short layout names used by the main menu (menuContent).
private typealias LP = LinearLayout.LayoutParams
private val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
private val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT

@SuppressLint("SetTextI18n")
@Suppress(
  "NAME_SHADOWING",
  "ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE",
  "MapGetWithNotNullAssertionOperator",
  "UNCHECKED_CAST",
)
class MainActivity : AppCompatActivity(), CloudHost {

    internal val users by lazy { UserStore(this) }
    /**
     * The database opens on first use, so onCreate must settle the branch before anything touches
     * db. Branches.seedFromShop is the first reader there, and it runs only after the
     * branch-choice early return.
     */
    override val db: Db by lazy {
        // Each branch has its own DB file; "main" is used when no branch is chosen.
        val active = Branches.ensureActive(this) ?: run {
            Log.e("branches", "no branch chosen; opening main")
            "main"
        }
        Db(this, active)
    }
    /**
     * When ANDROID_ID is null, a random UUID is made on first access. It is not stored here, so
     * another activity instance may get a different value.
     */
    internal val deviceId: String by lazy { android.provider.Settings.Secure.getString(contentResolver, android.provider.Settings.Secure.ANDROID_ID) ?: UUID.randomUUID().toString() }
    override val deviceCode: String by lazy { DeviceCode.of(this) }
    internal val engine by lazy {
        // The current user and the sale permission are passed as callables, so Engine reads them at call time.
        Engine(db, deviceId, deviceCode, null, EngineUsername(this), CompleteSaleVisible).apply {
            // User events go to onUserSyncEvent, which posts its UI work to the UI thread, so the engine may raise events from any thread.
            onUserEvent = UserSyncListener(this@MainActivity)
        }
    }
    internal val localBackup by lazy { LocalBackup(this) }
    internal val companionSync by lazy { CompanionSync(this) }

    internal var payMethod = "كاش"

    /**
     * Gallery result. A null uri means the picker was cancelled. The image ends up as JPEG bytes
     * at quality 80, stored in pickedImage and passed to onImagePicked. Any failure, such as an
     * unreadable stream or undecodable data, shows a toast and leaves both untouched.
     */
    private val imageLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@registerForActivityResult
        try {
            val raw = contentResolver.openInputStream(uri)!!.use { it.readBytes() }
            // Decode at a reduced sample size first, then cap the longer side at 256 px.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(raw, 0, raw.size, bounds)
            var sample = 1
            // Doubles the sample until the longer side fits 512. Example: 3000x4000 gives 2000,
            // then 1000, then 500 at sample 8. The decode is about 375x500, and the later scale of
            // 256/500 = 0.512 brings it to about 192x256.
            while (maxOf(bounds.outWidth, bounds.outHeight) / sample > 512) sample *= 2
            val bmp = BitmapFactory.decodeByteArray(raw, 0, raw.size,
                BitmapFactory.Options().apply { inSampleSize = sample })!!
            // The bitmap only ever shrinks: when scale is 1 or more the decoded bitmap is used as
            // is. coerceAtLeast(1) keeps a very thin image from getting a zero-pixel side.
            val scale = 256f / maxOf(bmp.width, bmp.height)
            val out = if (scale < 1f)
                Bitmap.createScaledBitmap(bmp, (bmp.width * scale).toInt().coerceAtLeast(1),
                    (bmp.height * scale).toInt().coerceAtLeast(1), true) else bmp
            val bytes = ByteArrayOutputStream().also { ImageBox.flattenOnWhite(out).compress(Bitmap.CompressFormat.JPEG, 80, it) }.toByteArray()
            pickedImage = bytes
            onImagePicked?.invoke(bytes)
        } catch (e: Exception) { Toast.makeText(this, "تعذّر قراءة الصورة", Toast.LENGTH_LONG).show() }
    }

    /**
     * The zip types come from pickBackupZip. inspect runs on a daemon thread, so it never holds
     * the process open. Its result goes back to the UI thread before any field or view is touched.
     */
    private val backupZipLauncher = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@registerForActivityResult
        Thread {
            val chk = localBackup.inspect(uri)
            runOnUiThread {
                restoreCheck = chk
                // The restore screen is redrawn only when a licence is loaded, with the back it was
                // opened with. Otherwise the result just waits in restoreCheck.
                licence?.let { l -> restoreScreen(l, restoreBack ?: { showLicence(l) }) }
            }
        }.apply { isDaemon = true }.start()
    }

    /**
     * Camera preview result; null means cancelled. It takes the same 256 px cap and JPEG path as
     * the gallery picker, with no sampled decode because the bitmap arrives already decoded.
     */
    private val cameraLauncher = registerForActivityResult(ActivityResultContracts.TakePicturePreview()) { bmp ->
        if (bmp == null) return@registerForActivityResult
        val s = 256f / maxOf(bmp.width, bmp.height)
        val out = if (s < 1f)
            Bitmap.createScaledBitmap(bmp, (bmp.width * s).toInt().coerceAtLeast(1),
                (bmp.height * s).toInt().coerceAtLeast(1), true) else bmp
        val ready = ImageBox.flattenOnWhite(out)
        val bytes = ByteArrayOutputStream().also { ready.compress(Bitmap.CompressFormat.JPEG, 80, it) }.toByteArray()
        pickedImage = bytes
        onImagePicked?.invoke(bytes)
    }

    /**
     * Result of the account picker opened by startResetVerify. resetTarget is the user whose
     * password is being reset, and with none set the result is ignored. Checks run in order: the
     * account must have an e-mail, it must equal cfg.email ignoring case, and its id token must
     * pass ResetToken.ok. Each failure stops with a toast. An ApiException from getResult,
     * including a cancelled picker, lands in the outer catch.
     */
    private val resetLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        val u = resetTarget ?: return@registerForActivityResult
        try {
            val acct = GoogleSignIn.getSignedInAccountFromIntent(r.data).getResult(ApiException::class.java)
            val email = acct?.email.orEmpty()
            if (email.isBlank()) { toast("تعذر الحصول على بيانات الحساب"); return@registerForActivityResult }
            if (!email.equals(cfg.email, true)) { toast("هذا ليس حساب المتجر المسجل على هذا الجهاز"); return@registerForActivityResult }
            // Besides the matching e-mail, the account's token must pass the reset check.
            val tok = acct?.idToken.orEmpty()
            if (!resetTokenOk(tok)) {
                toast("التحقق من حساب جوجل لم يكتمل - سجّل الدخول للحساب بكلمة المرور وحاول مرة أخرى")
                return@registerForActivityResult
            }
            try {
                fb.exchangeGoogle(tok)
            } catch (e: Exception) {
                // The reset goes on even if the cloud sign-in fails.
            }
            resetPasswordDialog(u)
        } catch (e: Exception) { toast("تم إلغاء التحقق") }
    }

    companion object {
        // Shown when the account or this device was removed by the administration.
        const val REVOKED_NOTE =
            "تم حذف الحساب أو الجهاز من الإدارة. سجّل دخول من جديد، وكل بياناتك على التليفون زي ما هي."
    }

    /**
     * Assigned first thing in onCreate. wired() and the ::cfg.isInitialized checks in onResume and
     * recheckLicenceOnResume guard code that may run before that.
     */
    override lateinit var cfg: Settings
    /**
     * Built from cfg in onCreate. exchangeGoogle on it sets up the cloud session used by sign-in,
     * the session refresh and the password reset.
     */
    internal lateinit var fb: Firebase
    /**
     * Every screen is placed in this frame. show() empties it, busyOverlay stacks on top of it,
     * and its top and bottom padding follow the system bar insets.
     */
    internal lateinit var body: FrameLayout
    
    // Theme state
    internal var night = false
    /**
     * Backdrop at index 0 of rootBg, under body. repaintTheme swaps it for one matching the new
     * theme.
     */
    internal var orb: OrbView? = null
    /**
     * The home screen's backdrop image, set by showHome. glassFixed reads it through a lambda, so
     * the blur uses whichever backdrop is current.
     */
    internal var meshView: ImageView? = null
    
    internal val cloudPicked = HashSet<String>()
    
    internal var invoiceQuery: String = ""
    internal var sellQuery: String = ""
    internal var productQuery: String = ""
    internal var returnsDate: String = ""
    internal var sellCustName: String = ""
    internal var sellCustPhone: String = ""
    internal var sellCustQuery: String = ""
    internal var productCat: String? = null
    internal var sellCat: String? = null
    internal var sellBrowse = false
    internal var sellPickCust = false
    /**
     * Lives on the activity, so the cart survives screen and tab changes. forcedSignOut empties
     * it.
     */
    internal val cart = ArrayList<CartLine>()
    internal var cartEdit: String? = null
    internal var productFill: ((String) -> Unit)? = null
    internal var productRowBuilds = 0

    internal var cloudBackup: CloudBackup? = null
    internal var cloudList: List<CloudBackup.Entry>? = null
    internal var cloudListDenied = false
    
    internal val formMemory = HashMap<String, FormMemo>()
    
    internal var cloudPayload: JSONObject? = null
    /**
     * Main-thread handler for every timer here: the access check, the backup loop, the
     * pending-licence recheck and the delayed dialogs. Its callbacks outlive screen changes, so
     * the sign-out paths remove them by hand.
     */
    internal val ui = Handler(Looper.getMainLooper())

    // Licence and signed-in user
    internal var licence: Licence? = null
    internal var appUser: AppUser? = null

    /**
     * Empty when the package lookup throws or has no versionName.
     */
    override fun appVersion(): String = try {
        packageManager.getPackageInfo(packageName, 0).versionName ?: ""
    } catch (_: Exception) {
        ""
    }

    /**
     * Allowed when the backup setting is not hidden for the current user. Otherwise it is still
     * allowed when no user is signed in and the database is empty.
     */
    override fun backupAllowed(): Boolean = !Permissions.isHidden("settings.backup") || (Permissions.user == null && databaseEmpty())

    override fun databaseEmpty(): Boolean = localBackup.databaseEmpty()

    /**
     * Non-null while the backup loop is scheduled. startBackupLoop checks it so a second chain is
     * never started.
     */
    private var backupTick: Runnable? = null

    /**
     * cfg.theme 1 forces light, 2 forces dark, and any other value follows the system night mode.
     * Only night is set here; repaintTheme applies it to the window.
     */
    internal fun applyTheme() {
        night = when (cfg.theme) {
            1 -> false
            2 -> true
            else -> (resources.configuration.uiMode and
                android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
                android.content.res.Configuration.UI_MODE_NIGHT_YES
        }
    }

    /**
     * Bar icons are dark in light mode. Before onCreate has built rootBg, this returns after the
     * bar update. The new OrbView goes in at index 0 so it stays behind body.
     */
    internal fun repaintTheme() {
        applyTheme()

        val lightStatus = !night
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller?.isAppearanceLightStatusBars = lightStatus
        controller?.isAppearanceLightNavigationBars = lightStatus

        val bg = if (::rootBg.isInitialized) rootBg else return
        bg.setBackgroundColor(GROUPED)
        
        // Swap the backdrop for the right one
        orb?.let { bg.removeView(it) }
        bg.addView(OrbView(this, night).also { orb = it }, 0)
    }

    /** Pick the light or dark variant for the current theme. */
    internal fun c(l: String, d: String) = Color.parseColor(if (night) d else l)
    
    // Alpha helpers
    internal fun al(col: Int, a: Float): Int {
        // Keeps the RGB of col and replaces its alpha with a×255, truncated; the original alpha is
        // dropped. Example: a = 0.14 gives alpha 35, and a = 1 gives 255, which is how the strong
        // glass gets an opaque top colour.
        val r = Color.red(col)
        val g = Color.green(col)
        val b = Color.blue(col)
        val alphaVal = (255 * a).toInt()
        return Color.argb(alphaVal, r, g, b)
    }

    // Orange accent in both themes.
    internal val ACCENT get() = c("#F97316", "#FF9F0A")
    // BLUE is an alias of the accent colour
    internal val BLUE get() = ACCENT
    /**
     * Every colour here is a getter recomputed from night on each read. Views built after
     * applyTheme pick up the new theme, while views already built keep the colours they were
     * given.
     */
    internal val RED get() = c("#FF3B30", "#FF453A")
    internal val GREEN get() = c("#34C759", "#30D158")
    internal val ORANGE get() = c("#FF9500", "#FF9F0A")
    internal val LABEL get() = c("#000000", "#FFFFFF")
    /**
     * Secondary text at alpha 153 of 255, about 60%. The base is near-white in dark mode and dark
     * grey in light mode.
     */
    internal val LABEL2 get() = Color.argb(153, if (night) 235 else 60, if (night) 235 else 60, if (night) 245 else 67)
    internal val PURPLE get() = c("#AF52DE", "#BF5AF2")
    internal val GROUPED get() = c("#F5F6F8", "#0E0F12")

    /**
     * Glass paints: a brighter top and a fainter bottom for the gradient, a white rim, and a top
     * highlight. Dark mode uses lower alphas for the rim and highlight.
     */
    private val GLASS_TOP get() = if (night) Color.argb(118, 66, 66, 76) else Color.argb(165, 255, 255, 255)
    private val GLASS_BOT get() = if (night) Color.argb(92, 30, 30, 38) else Color.argb(115, 255, 255, 255)
    private val GLASS_EDGE get() = Color.argb(if (night) 85 else 235, 255, 255, 255)
    private val GLASS_HI get() = Color.argb(if (night) 42 else 95, 255, 255, 255)

    /**
     * Created on the first call and reused afterwards.
     */
    internal fun cloud(): CloudBackup =
        cloudBackup ?: CloudBackup(this, fb).also { cloudBackup = it }

    /**
     * True once onCreate has assigned cfg, so callers can check before reading it.
     */
    internal fun wired(): Boolean = this::cfg.isInitialized

    /**
     * The first run comes 20 seconds after the call, then every 15 minutes. Each run calls
     * localBackup.tick on a daemon thread and ignores its exceptions. When cfg.signedIn is false
     * at run time, the loop ends and clears backupTick, so a later call can start it again.
     * signOut and revokedSignOut remove it directly.
     */
    internal fun startBackupLoop() {
        if (backupTick != null) return
        backupTick = object : Runnable {
            override fun run() {
                if (!cfg.signedIn) {
                    backupTick = null
                    return
                }
                Thread {
                    try {
                        localBackup.tick()
                    } catch (_: Exception) {
                    }
                }.apply {
                    isDaemon = true
                    start()
                }
                // Rescheduled right after the worker starts, so the 15-minute spacing does not
                // wait for the backup to finish.
                ui.postDelayed(this, 15 * 60_000L)
            }
        }
        ui.postDelayed(backupTick!!, 20_000)
    }

    /**
     * May run on any thread. A delete or change to another user only updates the store. When the
     * event concerns the signed-in user (names compared ignoring case), the session ends on the UI
     * thread for a delete, a remote removal or a changed password hash. Otherwise the user is
     * refreshed in place.
     */
    internal fun onUserSyncEvent(e: Ev) {
        val me = appUser?.username

        // optString gives an empty string when username is absent, so changed is never null.
        val changed = e.payload.optString("username").trim()
        if (e.type == "user.delete") {
            users.applyDelete(changed)
            if (me.equals(changed, ignoreCase = true)) runOnUiThread {
                appUser = null
                Permissions.user = null
                cfg.sessionUser = ""
                toast("حُذف هذا المستخدم من ويندوز")
                licence?.let { showUserGrid(it) }
            }
            return
        }
        // Hash before the update, to detect a remote password change.
        val before = if (me != null && me.equals(changed, ignoreCase = true)) users.rawHash(me) else null
        // When applyUpsert reports false, handling stops here, even for the signed-in user.
        if (!users.applyUpsert(e.payload)) return
        if (!me.equals(changed, ignoreCase = true)) return
        // Safe: a null me makes the equals above false and returns first.
        val after = users.find(me!!)
        if (after == null) {
            // Deleted remotely: kick to a fresh login.
            runOnUiThread {
                appUser = null
                Permissions.user = null
                cfg.sessionUser = ""
                licence?.let { showUserGrid(it) }
            }
            return
        }
        // My own record changed: same password hash → live update.
        // Different hash = password was changed remotely
        // → sign out, they must log in fresh with the new password.
        val afterHash = users.rawHash(me)
        // MessageDigest.isEqual compares the hashes byte by byte. If either hash is missing, the
        // change counts as a live update rather than a password change.
        if (before != null && afterHash != null && !MessageDigest.isEqual(before, afterHash)) {
            runOnUiThread {
                appUser = null
                Permissions.user = null
                cfg.sessionUser = ""
                toast("تغيّرت كلمة المرور من ويندوز. سجّل الدخول من جديد")
                licence?.let { showUserGrid(it) }
            }
        } else {
            // This branch runs on the calling thread, not through runOnUiThread; it only swaps the
            // user references.
            appUser = after
            Permissions.user = after
        }
    }
    /**
     * Truncates toward zero. At density 2.625, dp(1) is 2 and dp(10) is 26.
     */
    internal fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    internal fun glass(i: Int, strong: Boolean = false): Drawable = glassS(i, strong)

    /** Glass background for [v]: blurred backdrop where supported, else the
     *  static translucent fill. */
    internal fun glassFixed(v: View, i: Int, strong: Boolean = false) {
        // GlassBlur gets a lambda rather than the current backdrop, so it reads meshView on each
        // use and follows a backdrop that showHome replaced. strong makes the top colour opaque,
        // as in glassS.
        v.background = if (GlassBlur.supported(this)) {
            GlassBlur.drawable(this, v, { meshView }, dp(i).toFloat(),
                if (strong) al(GLASS_TOP, 1f) else GLASS_TOP, GLASS_BOT, GLASS_EDGE, dp(1).toFloat())
        } else {
            glassS(i, strong)
        }
    }

    /**
     * Solid fill with rounded corners; r is in dp.
     */
    internal fun fill(c: Int, r: Int): GradientDrawable = GradientDrawable().apply { setColor(c); cornerRadius = dp(r).toFloat() }

    /**
     * Light mode: a nearly opaque white card with a faint dark rim. Dark mode: a faint white fill
     * and rim.
     */
    internal fun cardOutline(r: Int): GradientDrawable = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        cornerRadius = dp(r).toFloat()
        setColor(if (night) Color.argb(30, 255, 255, 255) else Color.argb(242, 255, 255, 255))
        val strokeColor = if (night) Color.argb(46, 255, 255, 255) else Color.argb(40, 42, 28, 14)
        setStroke(dp(1), strokeColor)
    }
    /**
     * Shrinks text only on narrow screens: the width in dp over 400, kept between 0.82 and 1.
     * Example: 360 dp gives 0.9, so size 15 becomes 13.5; 320 dp gives 0.8, raised to 0.82. Only
     * tv and field apply it.
     */
    internal val tScale: Float
        get() = (resources.configuration.screenWidthDp / 400f).coerceIn(0.82f, 1.0f)

    /**
     * Text starts at the view start, which inside the RTL root is the right edge.
     */
    internal fun tv(t: String, size: Float = 15f, color: Int = LABEL, bold: Boolean = false) = TextView(this).apply {
        text = t; textSize = size * tScale; setTextColor(color)
        if (bold) typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
        textAlignment = View.TEXT_ALIGNMENT_VIEW_START
    }

    /** One entry of the in-app back stack: its title, its screen key and how to reopen it. */
    class NavEntry(val title: String, val key: String, val open: () -> Unit)

    /**
     * Root of the content view: the backdrop at index 0 and body above it. It is lateinit, so
     * repaintTheme checks it before use.
     */
    private lateinit var rootBg: FrameLayout
    /**
     * A caller sets this before show() to give the new screen a key. show moves it into shownKey
     * and clears it, so a screen shown without setting it has no scroll memory.
     */
    internal var screenKey: String? = null
    internal var shownKey: String? = null
    /**
     * Last scroll offset for each screen key, written by rememberScroll and read by restoreScroll.
     */
    internal val scrollMem = HashMap<String, Int>()
    /**
     * In-app back stack; showWithDock empties it when returning home.
     */
    internal val navStack = ArrayList<NavEntry>()
    internal var navBacking = false
    private var pendingShiftOpen = false   // set when the shift notification asked to open the shift screen

    internal fun btn(t: String, color: Int, onClick: () -> Unit) = TextView(this).apply { text = t; textSize = 16f; setTextColor(Color.WHITE); gravity = Gravity.CENTER; typeface = Typeface.create("sans-serif-medium", Typeface.BOLD); background = fill(color, 16); setOnClickListener { onClick() } }

    /**
     * Order matters here. The theme is read before any view is built, the branch is settled before
     * db is first used, and the token refresher is set before any licence check. The root views
     * are built once; later screens only replace body's content. A branch choice ends in the
     * chooser, whose tap recreates the activity, so the rest of start-up runs on the new instance.
     */
    override fun onCreate(b: Bundle?) {
        // cfg is set before super.onCreate() so it is never read uninitialised.
        cfg = Settings(this)
        super.onCreate(b)
        applyTheme()
        fb = Firebase(cfg)
        // Let OUR background show under the status bar and nav bar (no black bars)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        WindowCompat.getInsetsController(window, window.decorView)?.apply {
            isAppearanceLightStatusBars = !night
            isAppearanceLightNavigationBars = !night
        }

        rootBg = FrameLayout(this).apply { setBackgroundColor(GROUPED); layoutDirection = View.LAYOUT_DIRECTION_RTL }
        orb = OrbView(this, night).also { rootBg.addView(it, FrameLayout.LayoutParams(-1, -1)) }
        body = FrameLayout(this)
        rootBg.addView(body, FrameLayout.LayoutParams(-1, -1))
        // The window no longer fits the system bars, so body takes their heights as top and bottom
        // padding while the backdrop still draws beneath them.
        rootBg.setOnApplyWindowInsetsListener { _, ins ->
            body.setPadding(0, ins.systemWindowInsetTop, 0, ins.systemWindowInsetBottom); ins
        }
        setContentView(rootBg)

        // Open the shift screen when launched from the shift notification
        if (intent?.getBooleanExtra("open_shift", false) == true) pendingShiftOpen = true

        // ── Push notifications.
        Push.init(this)
        // Resolve the active branch; when several are possible, let the user choose.
        val resolved = Branches.resolve(this)
        // Returning here leaves the rest of start-up, including the first db access, to the
        // recreated activity once a branch is adopted.
        if (resolved is Branches.Resolved.Ask) { showBranchChoice(resolved.branches); return }
        // Register this shop's branch so the branch list knows it.
        Branches.seedFromShop(this,
            db.branchId,
            db.meta("shop.name").orEmpty(),
            db.meta("shop.branchAddress").orEmpty(),
            cfg.email, Fmt.iso(Date()))
        // ── Assistant pack: install the sentence bank the assistant speaks from.
        //    A missing or malformed bank is only logged.
        try {
            assets.open("assistant_sentences.json").bufferedReader().use { Say.install(it.readText()) }
        } catch (e: Throwable) {
            Log.w("assistant", "sentence bank not installed: ${e.message}")
        }
        SalePushHost.onAppStart(this, db)
        // ── Money: rounding pass over the sales; fail-silent — a miss must never
        //    block opening the app.
        try {
            val res = MoneyRounding.run(db, Fmt.iso(Date()))
            if (res.ran && res.rows > 0) Log.i("money", res.line(Fmt.iso(Date())))
        } catch (e: Throwable) { Log.w("money", "rounding pass skipped: ${e.message}") }
        // ── Schedule the automatic backup.
        AutoBackup.ensureScheduled(this)
        storeClaimOnStart()

        // Lets the licence service refresh the cloud session silently when its token expires.
        LicenceService.tokenRefresher = { refreshSessionSilently() }

        // Not signed in yet: show the sign-in screen first.
        if (!cfg.signedIn) { showSignIn(); return }
        // Signed in, so go on with the cached or online licence.
        startCachedOrOnline()
    }

    /** Refresh the cloud session silently from the Google account signed in on this
     * device. Returns true if the token exchange succeeded, false on any failure. */
    internal fun refreshSessionSilently(): Boolean {
        // Waits up to 20 seconds in Tasks.await. That call throws on the main thread, so from
        // there this just returns false; call it from a worker, as checkLicence does. On success
        // it also stores the account's e-mail (lowercased) and name. The result is whatever
        // exchangeGoogle returns.
        return try {
            val gc = googleSignInClient() ?: throw IllegalStateException("no google client")
            val acct = Tasks.await(gc.silentSignIn(), 20, TimeUnit.SECONDS)
                ?: throw IllegalStateException("no id token")
            val tok = acct.idToken ?: throw IllegalStateException("no id token")
            acct.email?.takeIf { it.isNotBlank() }?.let { cfg.email = it.lowercase() }
            acct.displayName?.takeIf { it.isNotBlank() }?.let { cfg.name = it }
            fb.exchangeGoogle(tok)
        } catch (_: Exception) { false }
    }

    // The signed-in Google account's id token, fetched silently (never opens UI); null on failure.
    internal fun googleIdTokenSilently(): String? = try {
        // Same silent sign-in and 20-second wait as refreshSessionSilently, but it only reads the
        // token; nothing is stored or exchanged.
        googleSignInClient()
            ?.let { Tasks.await(it.silentSignIn(), 20, TimeUnit.SECONDS) }?.idToken
    } catch (_: Exception) { null }

    /** App start: use the cached licence at once and verify it in the BACKGROUND.
     * A cached blocked or disabled licence shows the licence screen; with no usable
     * cached licence, run the full check. */
    private fun startCachedOrOnline() {
        // A cached licence that can sell opens the user login at once, while a background check
        // replaces it and changes the screen only if the fresh one can no longer sell. A cached
        // blocked or disabled licence goes straight to the licence screen with no network call.
        // Anything else, including a failed cache read, runs checkLicence with its busy screen.
        val cached = try { LicenceService(this, cfg, fb).cached(Date()) } catch (_: Exception) { null }
        if (cached != null && cached.canSell) {
            licence = cached
            showUserLogin(cached)
            Thread {
                val l = try { LicenceService(this, cfg, fb).check() } catch (_: Throwable) { null }
                // A failed check (null) keeps the cached licence. isFinishing stops the update
                // once the activity is closing.
                runOnUiThread { if (!isFinishing && l != null) { licence = l; if (!l.canSell) showLicence(l) } }
            }.start()
        }
        else if (cached != null && (cached.state == LState.BLOCKED || cached.state == LState.DISABLED))
            { licence = cached; showLicence(cached) }
        else checkLicence()
    }

    // --------------------------------------------------------------- screens
    internal fun page() = LinearLayout(this).apply {
        // Base column for the simple screens: vertical, centred, with 24 dp padding on each side.
        orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER; setPadding(dp(24), dp(24), dp(24), dp(24))
    }

    /** Swap a view into the body with a short fade-and-rise. */
    internal fun show(v: View) { rememberScroll()      // keep where they were on the screen we leave
        // rememberScroll has to read the old screen before removeAllViews drops it. Only one
        // screen then sits in body. The new view starts transparent and 10 dp lower, and rises
        // into place over 180 ms.
        v.alpha = 0f; body.removeAllViews(); v.translationY = dp(10).toFloat(); body.addView(v, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // shownKey now names this screen. screenKey is reset so the next show starts without a key
        // unless its caller sets one.
        shownKey = screenKey; screenKey = null
        v.animate().alpha(1f).translationY(0f).setDuration(180).start() }

    /** Remember the reading position (scrolled lists/reports) before the screen is replaced. */
    internal fun rememberScroll() { val k = shownKey ?: return; val root = body.getChildAt(0) ?: return
        // Does nothing when the current screen has no key or body is empty. Only the first
        // ScrollView found depth-first is remembered.
        findScroll(root)?.let { scrollMem[k] = it.scrollY } }
    /**
     * Depth-first, children in order, and a ScrollView returns itself.
     */
    private fun findScroll(v: View): ScrollView? { if (v is ScrollView) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) findScroll(v.getChildAt(i))?.let { return it }
        return null }
    /** Bring the saved position back, and again as later layout passes grow the
     * scroll range, until the target is reached. */
    internal fun restoreScroll(key: String, sv: ScrollView) { val target = scrollMem[key] ?: 0; if (target <= 0) return
        // The first scrollTo is capped by the content laid out so far. The listener repeats it
        // after each later layout, as rows arrive, and removes itself once scrollY reaches the
        // target. Example: a target of 1200 with only 800 scrollable at first ends at 800, then
        // reaches 1200 after a layout that adds enough rows.
        sv.scrollTo(0, target)
        sv.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int,
                                        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                if (sv.scrollY < target) sv.scrollTo(0, target)
                if (sv.scrollY >= target) sv.removeOnLayoutChangeListener(this)
            }
        })
    }

    /** Dim layer + centred loading dialog over the CURRENT screen (head shown dimmed,
     * dialog on top). The page behind stays visible, just blocked — instead of swapping
     * to a loading screen. */
    internal fun busyOverlay(t: String) {
        // The dim layer goes on top of whatever body shows and is not removed here; the next
        // show() clears it with everything else.
        val dim = FrameLayout(this).apply {
            isClickable = true                       // swallow taps while busy
            setBackgroundColor(Color.argb(96, 0, 0, 0))
        }
        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
            background = fill(c("#FFFFFF", "#1C1C1E"), 26); setPadding(dp(30), dp(24), dp(30), dp(24))
            minimumWidth = dp(210); elevation = dp(8).toFloat()
        }
        card.addView(AppLoader(this), LinearLayout.LayoutParams(dp(56), dp(56)))
        card.addView(tv(t, 14f, LABEL, true).apply { gravity = Gravity.CENTER; setPadding(0, dp(14), 0, 0); maxLines = 1 })
        dim.addView(card, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        body.addView(dim, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    }

    /** Full-screen loader with a message — shown for any standalone busy state. */
    internal fun showBusy(t: String) { rememberScroll(); screenKey = null; val l = page()
        // The loader gets no scroll memory because screenKey was cleared, while rememberScroll has
        // already saved the screen it replaces.
        l.addView(AppLoader(this), LinearLayout.LayoutParams(dp(72), dp(72)))
        l.addView(tv(t, 16f, LABEL, true).apply { gravity = Gravity.CENTER; setPadding(0, dp(14), 0, 0) },
            LinearLayout.LayoutParams(-2, -2))
        show(l) }

    /** Dim a tappable view while touched, snap back on release. */
    internal fun pressable(v: View) = v.setOnTouchListener { view, e ->
        when (e.action) {
            // The listener returns false, so the touch still reaches the view's click handling;
            // only the alpha changes here.
            MotionEvent.ACTION_DOWN -> view.animate().alpha(0.55f).setDuration(60).start()
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> view.animate().alpha(1f).setDuration(160).start()
        }; false
    }
    /** A small tinted glyph, 24dp unless sized otherwise. */
    internal fun icon(res: Int, color: Int, size: Int = 24) = ImageView(this).apply {
        setImageResource(res); setColorFilter(color)
        layoutParams = LinearLayout.LayoutParams(dp(size), dp(size))
    }

    /** FROSTED GLASS — a vertical (light-from-above) gradient fill with a rim stroke;
     * unless strong, a faint top highlight layer is laid over it. */
    internal fun glassS(radius: Int, strong: Boolean = false): Drawable {
        // With strong, this is one gradient with an opaque top and the rim. Otherwise a
        // LayerDrawable adds a highlight whose three stops (GLASS_HI, clear, clear) sit at the
        // top, middle and bottom, so it fades out by half height.
        val fill = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(if (strong) al(GLASS_TOP, 1f) else GLASS_TOP, GLASS_BOT)).apply {
            cornerRadius = dp(radius).toFloat(); setStroke(dp(1), GLASS_EDGE)
        }
        if (strong) return fill
        val highlight = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(GLASS_HI, 0, 0)).apply { cornerRadius = dp(radius).toFloat() }
        return LayerDrawable(arrayOf<Drawable>(fill, highlight))
    }

    // ---- iOS-styled primitives: grouped cards and pill buttons ----
    internal fun card(vararg views: View) = LinearLayout(this).apply {
        // Each child gets full width and an 8 dp bottom margin, on the non-strong glass at radius
        // 24 dp.
        orientation = LinearLayout.VERTICAL; background = glass(24); setPadding(dp(18), dp(16), dp(18), dp(16)); elevation = dp(2).toFloat()
        for (k in views) addView(k, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(8) })
    }
    /** Pill button: style 0=filled with `color`, 1=tinted with `color`. */
    internal fun iosBtn(t: String, color: Int, style: Int, f: () -> Unit) = TextView(this).apply {
        text = t; textSize = 15f; gravity = Gravity.CENTER; typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
        // Filled buttons in the accent or orange get white text; any other fill gets a fixed dark
        // text colour. Tinted buttons put text in the full colour over that colour at 22% alpha at
        // night, 14% by day.
        if (style == 0) { background = fill(color, 24); setTextColor(if (color == ACCENT || color == ORANGE) Color.WHITE else -0xe5edfa) }
        else { background = fill(al(color, if (night) 0.22f else 0.14f), 24); setTextColor(color) }
        pressable(this); setOnClickListener { f() }
    }
    /**
     * A null colour gives a tinted button in the secondary label colour (style 1); any colour
     * gives a filled one. Height is at least 48 dp.
     */
    internal fun gbtn(t: String, color: Int?, onClick: () -> Unit) = iosBtn(t, color ?: LABEL2, if (color != null) 0 else 1, onClick).apply { minimumHeight = dp(48) }

    /**
     * Set when pickCamera had to ask for the camera. The request-code-10 result reads and clears
     * it.
     */
    internal var pendingCameraShot = false
    /**
     * User picked in forgotDialog; resetLauncher reads it.
     */
    private var resetTarget: AppUser? = null
    /**
     * Client built by googleSignInClient and reused on later calls.
     */
    private var gscCached: GoogleSignInClient? = null
    // بعد اختيار الحساب: تبديل الـ idToken مع Firebase في الخلفية، وبعدها حفظ البيانات وفحص الترخيص
    private val googleLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val account = try {
                GoogleSignIn.getSignedInAccountFromIntent(result.data).getResult(ApiException::class.java)
            } catch (e: Exception) {
                // Status code 10 gets its own message. Other failures, including a cancel, show
                // the code when there is one. Either way account becomes null and the sign-in
                // screen is shown again.
                val code = (e as? ApiException)?.statusCode
                toast(
                    if (code == 10) "إعداد الدخول غير مكتمل (10): بصمة التطبيق غير مسجلة في Google Cloud"
                    else "تم إلغاء تسجيل الدخول" + (if (code != null) " ($code)" else "")
                )
                null
            }
            if (account == null) { showSignIn(); return@registerForActivityResult }
            val email = account.email ?: ""
            val idToken = account.idToken
            // A missing e-mail or id token stops here with a toast and leaves the current screen
            // as it is.
            if (email.isBlank() || idToken.isNullOrBlank()) { toast("تعذر الحصول على بيانات الحساب"); return@registerForActivityResult }
            Thread {
                // exchangeGoogle is a network call, so it runs on a plain thread, and a thrown
                // exception counts as failure.
                val ok = try { fb.exchangeGoogle(idToken) } catch (e: Exception) { false }
                runOnUiThread {
                    if (!ok) { toast("تعذر الاتصال بـ Firebase"); showSignIn() }
                    else {
                        // Stored only after the exchange succeeds, lowercased with Locale.ROOT.
                        // The display name may be empty.
                        cfg.email = email.lowercase(Locale.ROOT)
                        cfg.name = account.displayName ?: ""
                        checkLicence()
                    }
                }
            }.start()
        }
    // عميل Google Sign-In (متخزّن) بـ scope الدرايف؛ null لو خدمات Google مش متاحة
    private fun googleSignInClient(): GoogleSignInClient? = try {
        // Requests an id token, the e-mail, the profile and the drive.file scope. The first built
        // client is cached. If building throws, null comes back with nothing cached, so the next
        // call tries again.
        gscCached ?: GoogleSignIn.getClient(this, GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com").requestEmail().requestProfile()
            .requestScopes(Scope("https://www.googleapis.com/auth/drive.file")).build()).also { gscCached = it }
    } catch (e: Exception) { null }

    /** اختيار صورة من المعرض. */
    internal fun pickImage() { imageLauncher.launch("image/*") }
    /** اختيار ملف نسخة احتياطية (zip) للاسترجاع. */
    internal fun pickBackupZip() { backupZipLauncher.launch(arrayOf("application/zip", "application/octet-stream", "*/*")) }
    /** صورة بالكاميرا (مع صلاحية الكاميرا عند الحاجة). */
    internal fun pickCamera() {
        // With the permission already granted, the camera opens at once. Otherwise it asks with
        // request code 10, and onRequestPermissionsResult opens the camera if the permission is
        // granted.
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
            cameraLauncher.launch(null)
        else { pendingCameraShot = true; requestPermissions(arrayOf(Manifest.permission.CAMERA), 10) }
    }

    /** اختار طريقة الصورة: من المعرض أو بالكاميرا. */
    internal fun pickImageOrCamera() {
        AlertDialog.Builder(this)
            .setItems(arrayOf("من المعرض", "بالكاميرا")) { _, which ->
                if (which == 0) pickImage() else pickCamera()
            }
            .show()
    }

    /**
     * Without Play services the client is null and only a toast appears. googleLauncher handles
     * the picker result.
     */
    private fun googleSignIn() {
        val c = googleSignInClient()
        if (c == null) { toast("خدمات Google غير متاحة على هذا الجهاز"); return }
        googleLauncher.launch(c.signInIntent)
    }

    // التحقق من توكن إعادة التعيين مقابل إيميل الحساب والوقت الحالي.
    private fun resetTokenOk(tok: String): Boolean =
        ResetToken.ok(tok, cfg.email, System.currentTimeMillis())

    /**
     * resetTarget is set before the client check, so it stays set even when services are missing.
     * The picker opens only inside the two completion listeners, which run on success or failure,
     * so it waits for both revokeAccess and signOut to finish.
     */
    private fun startResetVerify(u: AppUser) {
        resetTarget = u
        val c = googleSignInClient()
        if (c == null) { toast("خدمات Google غير متاحة على هذا الجهاز"); return }
        // بنلغي صلاحية الحساب الكاش ونعمل Sign Out قبل ما نفتح الـ picker.
        c.revokeAccess().addOnCompleteListener { c.signOut().addOnCompleteListener { resetLauncher.launch(c.signInIntent) } }
    }

    /**
     * Text size follows tScale. With pw, the input is a hidden password. The background is the
     * non-strong glass.
     */
    internal fun field(hint: String, pw: Boolean = false) = EditText(this).apply {
        this.hint = hint; textSize = 16f * tScale; setTextColor(LABEL); setHintTextColor(LABEL2)
        // ثابت مهما كان حجم الخط في الإعدادات — اسم طويل يقص بـ… بدل ما يكبر الحقل ويبوظ الشاشة
        isSingleLine = true; setHorizontallyScrolling(false); ellipsize = TextUtils.TruncateAt.END
        gravity = Gravity.START or Gravity.CENTER_VERTICAL
        if (pw) inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        setBackground(glass(14)); setPadding(dp(16),dp(12),dp(16),dp(12))
    }

    /** شاشة اختيار الفرع. */
    private fun showBranchChoice(branches: List<Branch>) {
        // The root goes straight into body without show(), so there is no fade and no scroll
        // memory. Tapping a card adopts that branch and recreates the activity, and the new
        // instance opens that branch's database through the lazy db.
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackground(fill(GROUPED,0)); layoutDirection = View.LAYOUT_DIRECTION_RTL }

        val header = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(22), dp(28), dp(22), dp(6))
            // اللوجو + اسم التطبيق فوق العنوان — هوية مشتركة مع شاشة الدخول
            val brandRow = LinearLayout(this@MainActivity).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                addView(ImageView(this@MainActivity).apply { setImageResource(R.mipmap.ic_launcher)
                }, LinearLayout.LayoutParams(dp(34), dp(34)).apply { marginEnd = dp(10) })
                addView(tv("Sales Express", 15f, LABEL2, true))
            }
            addView(brandRow, LinearLayout.LayoutParams(-1, -2))
            addView(tv("اختار الفرع", 26f, LABEL, true).apply { setPadding(0, dp(14), 0, 0) }, LinearLayout.LayoutParams(-1,-2))
            addView(tv("التليفون عليه ${branches.size} فروع، والمبيعات بتنزل على فرع واحد. اختار الفرع اللي الكاشير ده بتاعه.", 13f, LABEL2).apply { setPadding(0, dp(6), 0, dp(4)) }, LinearLayout.LayoutParams(-1, -2))
        }
        root.addView(header, LinearLayout.LayoutParams(-1, -2))

        val cards = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(18), dp(10), dp(18), dp(10)) }
        branches.forEach { b ->
            val card = card(
                tv(b.label, 17f, LABEL, true),
                tv(if (b.address.isBlank()) "مفيش عنوان محفوظ للفرع ده" else b.address, 12.5f, LABEL2)
            ).apply {
                isClickable = true; contentDescription = "فرع ${b.label}"
                setOnClickListener { Branches.adopt(this@MainActivity, b.branchId); recreate() }
            }
            cards.addView(card, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) })
        }
        // The card list takes the height left over (weight 1) between header and footer, and
        // scrolls when it overflows.
        root.addView(ScrollView(this).apply { isVerticalScrollBarEnabled = false; addView(cards) }, LinearLayout.LayoutParams(-1, 0, 1f))

        val footer = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(22), dp(6), dp(22), dp(26))
            addView(tv("كل فرع ليه مخزونه وعملاؤه وخزنته لوحده", 12f, LABEL2))
            addView(tv("تقدر تغيّر الفرع من الإعدادات في أي وقت", 11.5f, LABEL2).apply { setPadding(0, dp(4), 0, 0) })
        }
        root.addView(footer, LinearLayout.LayoutParams(-1, -2))

        body.removeAllViews(); body.addView(root, FrameLayout.LayoutParams(-1, -1))
    }

    // ── تسجيل الدخول لأول مرة ────────────────────────
    internal fun showSignIn(note: String = "") {
        // note appears in red inside the card only when non-blank; otherwise listOfNotNull drops
        // its null entry. The Google button starts googleSignIn.
        val p = page()

        // اللوجو + اسم التطبيق فوق الكارت — هوية واضحة لأول ما يفتح
        p.addView(ImageView(this).apply { setImageResource(R.mipmap.ic_launcher) },
            LinearLayout.LayoutParams(dp(96), dp(96)).apply { bottomMargin = dp(10) })
        p.addView(brandTitle(24f), LinearLayout.LayoutParams(-2, -2).apply { bottomMargin = dp(14) })

        val gBtn = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER
            setBackground(fill(Color.WHITE, 24)); setPadding(0, dp(12), 0, dp(12)); minimumHeight = dp(48)
            addView(ImageView(this@MainActivity).apply { setImageResource(R.drawable.ic_google) },
                LinearLayout.LayoutParams(dp(22), dp(22)))
            addView(tv("تسجيل الدخول بحساب Google", 15.5f, Color.parseColor("#1F1F1F"), true)
                .apply { setPadding(dp(10), 0, 0, 0) })
            setOnClickListener { googleSignIn() }
        }
        p.addView(card(*listOfNotNull<View>(brandTitle(26f), if(note.isNotBlank()) tv(note, 15f, RED, true) else null,
            tv("سجّل الدخول بحساب جوجل لتفعيل هذا الجهاز", 15f, LABEL2), gBtn).toTypedArray()), LinearLayout.LayoutParams(-1,-2))
        show(p)
    }
    /** كولباك بيستلم bytes الصورة المختارة. */
    internal var onImagePicked: ((ByteArray) -> Unit)? = null

    /** الصورة المختارة (bytes). */
    internal var pickedImage: ByteArray? = null

    /** نتيجة فحص النسخة الاحتياطية المختارة للاسترجاع. */
    internal var restoreCheck: LocalBackup.Checked? = null
    /**
     * Back action of the last restoreScreen, kept so the backup-zip result can redraw the screen
     * with the same back.
     */
    private var restoreBack: (() -> Unit)? = null

    /** Restore screen for a backup ZIP picked with pickBackupZip(): the file is checked by
     *  localBackup.inspect into restoreCheck, then applied only on the user's tap. A local
     *  snapshot on this phone can be restored too, or shared as a zip. [back] leaves the screen. */
    internal fun restoreScreen(l: Licence, back: () -> Unit = { showLicence(l) }) {
        // Stored first, so a zip picked from this screen redraws it with the same back.
        restoreBack = back
        // Runs one restore off the main thread; success goes back, failure redraws this screen.
        val restore: (() -> String) -> Unit = { job ->
            showBusy("جارٍ الاسترجاع...")
            Thread {
                // The job runs on a daemon thread and returns the message to show. Success is
                // recognised by the message's prefix: it clears restoreCheck and goes back. Any
                // other message redraws this screen, keeping the last inspection result.
                val msg = job()
                runOnUiThread {
                    toast(msg)
                    if (msg.startsWith("تم الاسترجاع")) { restoreCheck = null; back() } else restoreScreen(l, back)
                }
            }.apply { isDaemon = true }.start()
        }
        val p = page()
        val c = card(
            tv("استرجاع نسخة احتياطية", 20f, LABEL, true),
            tv("اختار ملف النسخة (zip). الاسترجاع مسموح على جهاز جديد بس، مش فوق بيانات موجودة.", 14f, LABEL2))
        c.addView(gbtn("اختيار ملف النسخة", BLUE) { pickBackupZip() },
            LinearLayout.LayoutParams(-1, dp(48)).apply { topMargin = dp(8) })
        // Shown only after a zip was inspected. An ok result lists the shop, creation time and row
        // count and offers to apply it; otherwise the problem text is shown in red.
        val chk = restoreCheck
        if (chk != null) {
            c.addView(tv(chk.label, 15f, LABEL, true).apply { setPadding(0, dp(10), 0, 0) })
            if (chk.ok) {
                c.addView(tv("${chk.shop} · ${chk.created} · ${chk.rows} صف", 13f, LABEL2))
                c.addView(gbtn("استرجاع النسخة دي", ORANGE) { restore { localBackup.applyChecked(chk) } },
                    LinearLayout.LayoutParams(-1, dp(48)).apply { topMargin = dp(8) })
            } else c.addView(tv(chk.problem.orEmpty(), 13f, RED))
        }
        // Offered only when a local snapshot exists on the phone.
        if (localBackup.last() != null)
            c.addView(gbtn("استرجاع آخر نسخة على التليفون (${localBackup.lastTime()})", null) { restore { localBackup.restoreLast() } },
                LinearLayout.LayoutParams(-1, dp(48)).apply { topMargin = dp(8) })
        // Zips the last snapshot off the main thread and shares it, to be restored on a new phone.
        c.addView(gbtn("مشاركة آخر نسخة (zip)", null) {
            showBusy("جارٍ تجهيز النسخة...")
            Thread {
                val zip = localBackup.exportZip()
                runOnUiThread {
                    restoreScreen(l, back)
                    if (zip != null) share(zip, "application/zip") else toast(localBackup.lastError.ifBlank { "مفيش نسخة على التليفون لسه" })
                }
            }.apply { isDaemon = true }.start()
        }, LinearLayout.LayoutParams(-1, dp(48)).apply { topMargin = dp(8) })
        // Leaving clears the inspection, so the next visit starts without one.
        c.addView(gbtn("رجوع", null) { restoreCheck = null; back() },
            LinearLayout.LayoutParams(-1, dp(48)).apply { topMargin = dp(8) })
        p.addView(c, LinearLayout.LayoutParams(-1, -2))
        show(p)
    }

    // Explains the reset flow; continuing re-verifies the Google account registered on this device.
    private fun forgotDialog(l: Licence, u: AppUser) {
        // Reached only from the password step, and only while cfg.signedIn, since the reset checks
        // the Google account stored in cfg.email.
        AlertDialog.Builder(this).setTitle("إعادة تعيين كلمة المرور")
            .setMessage("لإعادة تعيين كلمة مرور «${u.username}» سجّل الدخول من جديد لحساب جوجل المسجل على هذا الجهاز (${cfg.email}) بكلمة مروره. يحتاج هذا اتصالاً بالإنترنت. لا يمكن قراءة كلمة المرور القديمة، فقط تعيين واحدة جديدة.")
            .setPositiveButton("متابعة") { _, _ -> startResetVerify(u) }
            .setNegativeButton("إلغاء", null)
            .create().also { it.window?.setBackgroundDrawable(fill(if (night) 0xFF1C1C22.toInt() else Color.WHITE, 28)) }.show()
    }

    // Sets a new password for the given user (never reveals the old one).
    private fun resetPasswordDialog(u: AppUser) {
        // The validator returns an error text to show, or null to accept. Checks run in order: at
        // least 4 characters, both fields equal, then users.resetPassword. The toast appears only
        // after a successful reset.
        formDialog("كلمة مرور جديدة لـ ${u.username}", listOf("كلمة المرور الجديدة" to "", "تأكيد كلمة المرور" to ""),
            "حفظ", null, null, setOf(0, 1), null, null, null, null, { v ->
                if (v[0].length < 4) "كلمة المرور 4 أحرف على الأقل"
                else if (v[0] != v[1]) "التأكيد غير مطابق"
                else if (users.resetPassword(u.username, v[0])) { toast("تم تغيير كلمة المرور. سجّل الدخول الآن"); null }
                else "تعذر التغيير"
            })
    }

    // Stops the timers, signs out of Google, clears the stored account and session caches,
    // then shows the sign-in screen.
    internal fun signOut() {
        // The timers and backAction go first, so no access check, backup tick or stale back
        // handler runs after the account is cleared. The Google sign-out is started but not
        // awaited, and its errors are ignored.
        backupTick?.let { ui.removeCallbacks(it) }; backupTick = null
        ui.removeCallbacks(accessTick)
        backAction = null
        try { googleSignInClient()?.signOut() } catch (_: Exception) {}
        cfg.email = ""; cfg.gToken = ""; cfg.gTokenExp = 0L; cfg.cache = ""
        // No licence stays current, so a pending re-check already queued does nothing.
        licence = null
        showSignIn()
    }

    // Signs out fully, drops the current user, session user and cart, then shows the licence screen.
    internal fun forcedSignOut(l: Licence) {
        // Unlike signOut, licence ends up as l, so the licence screen has a state to show. The
        // user session and cart are cleared too.
        ui.removeCallbacks(accessTick)
        try { googleSignInClient()?.signOut() } catch (_: Exception) {}
        cfg.email = ""; cfg.gToken = ""; cfg.gTokenExp = 0L; cfg.cache = ""
        appUser = null; Permissions.user = null; cfg.sessionUser = ""; cart.clear()
        licence = l
        showLicence(l)
    }

    internal fun toast(t: String) { Toast.makeText(this, t, Toast.LENGTH_SHORT).show() }

    /**
     * One card with a centred title and an optional secondary line.
     */
    private fun showMessage(t: String, sub: String?) {
        val col = page()
        col.addView(card(tv(t, 18f, LABEL, true).apply { gravity = Gravity.CENTER }).also { c -> sub?.let { c.addView(tv(it, 14f, LABEL2)) } },
            LinearLayout.LayoutParams(-1, -2))
        show(col)
    }

    // Re-verifies the device licence off the main thread. When `full` is true the session is
    // first refreshed silently.
    internal fun checkLicence(full: Boolean = false) {
        // The busy screen shows at once. The check runs on a plain thread, and its result always
        // becomes licence before the next screen is chosen.
        showBusy("جارٍ فحص ترخيص الجهاز...")
        Thread {
            // full comes from the licence screen's recheck button. A failed refresh is ignored and
            // the check goes on with the old session.
            if (full) try { refreshSessionSilently() } catch (_: Exception) {}
            val l = LicenceService(this, cfg, fb).check()
            runOnUiThread {
                licence = l
                // A revoked licence signs the device out instead of showing the licence page.
                if (l.state == LState.NO_ACCESS && l.reason == "revoked") {
                    revokedSignOut()
                } else showLicence(l)
            }
        }.start()
    }

    // The account or device was removed. Signs out of the cloud session without touching
    // local data, then shows the sign-in screen with an explanation.
    internal fun revokedSignOut() {
        // Same clearing as signOut, except licence is left as checkLicence set it. The message
        // shown is the same text as REVOKED_NOTE.
        backupTick?.let { ui.removeCallbacks(it) }; backupTick = null
        ui.removeCallbacks(accessTick)
        backAction = null
        try { googleSignInClient()?.signOut() } catch (_: Exception) {}
        cfg.email = ""; cfg.gToken = ""; cfg.gTokenExp = 0L; cfg.cache = ""
        showSignIn("تم حذف الحساب أو الجهاز من الإدارة. سجّل دخول من جديد، وكل بياناتك على التليفون زي ما هي.")
    }

    // ---------- رسالة الترخيص + تسجيل الدخول ----------
    // Picks a title, message and colour for the licence state, then lays out the
    // icon, heading, status text and action buttons.
    internal fun showLicence(l: Licence) {
        // Each state maps to a title, a message and a colour: green for approved, orange for grace
        // and pending, red for the rest. Below them, canSell picks the main button: continue to
        // the user login, or recheck with a session refresh.
        val (title, body, color) = when (l.state) {
            LState.APPROVED -> Triple(
                "الجهاز مفعّل",
                "الاشتراك ساري حتى " + Fmt.day(l.endUtc) + if (l.offline) " (بدون اتصال)" else "",
                GREEN
            )
            LState.GRACE -> Triple(
                "انتهى الاشتراك: وضع البيع فقط",
                "مهلة البيع فقط حتى " + Fmt.day(l.graceEndUtc) + ". جدّد الاشتراك لباقي الميزات.",
                ORANGE
            )
            LState.GRACE_ENDED -> Triple(
                "انتهت المهلة",
                "انتهى الاشتراك في " + Fmt.day(l.endUtc) + " وانتهت مهلة الأيام الخمسة. تواصل مع الإدارة للتجديد.",
                RED
            )
            LState.PENDING -> Triple(
                "بانتظار اعتماد الإدارة",
                "تم إرسال طلب هذا الجهاز. سيفتح التطبيق فور اعتماده.",
                ORANGE
            )
            LState.DISABLED -> Triple(
                "موقوف من الإدارة",
                if (l.reason.isBlank()) "تم إيقاف هذا المتجر أو الجهاز مؤقتاً من الإدارة."
                else "تم إيقاف هذا المتجر أو الجهاز مؤقتاً من الإدارة. السبب: ${l.reason}",
                RED
            )
            LState.BLOCKED -> Triple(
                "محظور من الإدارة",
                if (l.reason.isBlank()) "تم حظر هذا المتجر أو الجهاز من الإدارة ولا يمكنه تسجيل الدخول أو المزامنة."
                else "تم حظر هذا المتجر أو الجهاز من الإدارة ولا يمكنه تسجيل الدخول أو المزامنة. السبب: ${l.reason}",
                RED
            )
            LState.NO_ACCESS -> {
                // NO_ACCESS messages by reason. Any reason not listed, including an empty one,
                // gets the no-connection text.
                val msg = when (l.reason) {
                    "noUid" -> "الجهاز مقدرش يعرّف نفسه، ومتسجّلش عند الإدارة. سجّل خروج ودخول بحساب جوجل من جديد، وكل شغلك زي ما هو."
                    "session" -> "انتهت جلسة الدخول. سجّل خروج ودخول من جديد، وكل شغلك زي ما هو."
                    "denied" -> "الإدارة رفضت الجهاز أو الحساب. تواصل مع الإدارة."
                    else -> "مفيش اتصال بالموقع. لو الإنترنت شغال جرّب تاني بعد شوية."
                }
                Triple("لا يمكن التحقق من الترخيص", msg, RED)
            }
        }

        val root = page()
        // صورة الأيقونة: تُعرض دائماً (حتى شاشة عدم التفعيل)
        root.addView(ImageView(this).apply {
            setImageResource(R.mipmap.ic_launcher)
        }, LinearLayout.LayoutParams(dp(72), dp(72)).apply {
            bottomMargin = dp(8)
        })
        root.addView(brandTitle(20f), LinearLayout.LayoutParams(-2, -2).apply {
            bottomMargin = dp(12)
        })

        // A 44x6 dp bar in the state colour at the top of the card. Its layout params are set
        // after card() adds it, replacing the full-width ones card gave it.
        val mark = View(this).apply { background = fill(color, 3) }
        root.addView(
            card(
                mark,
                tv(title, 20f, color, true),
                tv(body, 15f, LABEL2),
                tv(cfg.email, 14f, LABEL2)
            ).also { c ->
                mark.layoutParams =
                    LinearLayout.LayoutParams(dp(44), dp(6)).apply { bottomMargin = dp(10) }

                if (l.canSell)
                    c.addView(
                        gbtn("متابعة", BLUE) { showUserLogin(l) },
                        LinearLayout.LayoutParams(-1, dp(48)).apply { topMargin = dp(8) }
                    )
                else
                    c.addView(
                        gbtn("إعادة الفحص", BLUE) { checkLicence(full = true) },
                        LinearLayout.LayoutParams(-1, dp(48)).apply { topMargin = dp(8) }
                    )
                // زرار الاسترجاع لما تكون قاعدة البيانات فاضية
                if (localBackup.databaseEmpty()) {
                    c.addView(
                        gbtn("استرجاع نسخة على جهاز جديد", ORANGE) { restoreScreen(l) { showLicence(l) } },
                        LinearLayout.LayoutParams(-1, dp(48)).apply { topMargin = dp(8) }
                    )
                }
                c.addView(
                    gbtn("تسجيل الخروج", null) { signOut() },
                    LinearLayout.LayoutParams(-1, dp(48)).apply { topMargin = dp(8) }
                )
            },
            LinearLayout.LayoutParams(-1, -2)
        )
        show(root)

        // بانتظار الاعتماد: إعادة فحص تلقائية بعد ١٥ ثانية، طالما الترخيص ده لسه هو الحالي
        if (l.state == LState.PENDING) {
            // The check compares by identity. If another licence object became current, or signOut
            // set it to null, the callback does nothing. Otherwise checkLicence shows its result
            // through showLicence, which posts the next 15-second check for a still-pending
            // licence, so polling goes on until the state changes.
            ui.postDelayed({
                if (licence === l && !isFinishing) checkLicence()
            }, 15_000)
        }
    }

// The sign-in screens for the first owner account, the user grid, and the password step,
// plus the avatar view they use.

    // ============ مصادقة المستخدم/الكلمة ============
    // لا توجد حسابات تجريبية: أول تشغيل ينشئ فيه المستخدم «المالك».
    internal fun showUserLogin(l: Licence) {
        if (users.count() == 0) {
            // أول تشغيل: إنشاء حساب المالك
            val u = field("اسم المستخدم")
            val p = field("كلمة المرور", pw = true)
            val err = tv("", 13f, RED)
            val b = page()
            val logo = ImageView(this).apply { setImageResource(R.mipmap.ic_launcher) }
            b.addView(logo, LinearLayout.LayoutParams(dp(72), dp(72)).apply { bottomMargin = dp(8) })
            b.addView(brandTitle(20f), LinearLayout.LayoutParams(-2, -2).apply { bottomMargin = dp(12) })
            b.addView(card(
                tv("إعداد أول مستخدم", 20f, LABEL, true),
                tv("أنشئ حساب المالك. يمكنك إضافة الكاشير والمديرين بعد ذلك، أو ربط الجهاز بنسخة ويندوز لجلب المستخدمين.", 14f, LABEL2),
                tv("اسم المستخدم", 13f, LABEL2), u, tv("كلمة المرور", 13f, LABEL2), withEye(p), err,
                gbtn("إنشاء حساب المالك", BLUE) {
                    // users.add decides what is valid. On failure the hint asks for a name and a
                    // password of at least 4 characters; on success the same name and password log
                    // in at once.
                    if (users.add(u.text.toString(), p.text.toString(), Role.OWNER)) {
                        err.text = ""; login(l, u.text.toString(), p.text.toString(), err)
                    } else err.text = "اكتب اسماً وكلمة مرور من 4 أحرف على الأقل"
                }
            ), LinearLayout.LayoutParams(-1, -2))
            show(b)
            return
        }
        // استعادة الجلسة إن كانت محفوظة
        val autoUser = users.list().firstOrNull { cfg.sessionUser.isNotBlank() && it.username == cfg.sessionUser }
        if (autoUser != null) {
            appUser = autoUser; Permissions.user = autoUser; showHome(l); return
        }
        // آخر مستخدم: خطوة كلمة المرور مباشرة، وإلا شبكة المستخدمين
        val last = users.list().firstOrNull { it.username == cfg.lastUser }
        if (last != null) showPasswordStep(l, last) else showUserGrid(l)
    }

    /**
     * size is in pixels; callers pass dp values. A photo that fails to decode falls back to the
     * letter avatar.
     */
    internal fun avatar(u: AppUser, size: Int): View {
        val bm = u.photo?.let { bytes ->
            try {
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            } catch (_: Throwable) { null }
        }
        if (bm != null) {
            val scaled = Bitmap.createScaledBitmap(bm, size, size, true)
            val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val canvas = android.graphics.Canvas(out)
            val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG)
            val r = size / 2f
            canvas.drawCircle(r, r, r, paint)
            // SRC_IN keeps the photo only where the circle drawn just before is opaque, giving a
            // round crop of size×size.
            paint.xfermode = android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_IN)
            canvas.drawBitmap(scaled, 0f, 0f, paint)
            return ImageView(this).apply { setImageBitmap(out) }
        }
        return TextView(this).apply {
            // Text size is size/2.4 pixels. A 64 dp avatar at density 2 is 128 px, so the letter
            // is about 53 px. An empty username gives an empty circle.
            text = u.username.take(1).uppercase(); setTextSize(TypedValue.COMPLEX_UNIT_PX, size / 2.4f)
            setTextColor(Color.WHITE); typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.CENTER
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(BLUE) }
        }
    }

    /** The app name shown under the logo on the sign-in, licence and user screens; same text
     *  as the branch-choice header. */
    internal fun brandTitle(size: Float): View = tv("Sales Express", size, LABEL, true).apply {
        gravity = Gravity.CENTER; textAlignment = View.TEXT_ALIGNMENT_CENTER
    }

    /** Wraps a password field with an eye at its end that shows or hides the typed text. */
    internal fun withEye(pw: EditText): View = FrameLayout(this).apply {
        // An end padding of 48 dp leaves room for the 22 dp eye and its 14 dp margin, so text does
        // not run under the icon.
        pw.setPaddingRelative(dp(16), dp(12), dp(48), dp(12))
        addView(pw, FrameLayout.LayoutParams(-1, -2))
        var shown = false
        val eye = icon(R.drawable.ic_eye, LABEL2, 22)
        eye.contentDescription = "إظهار كلمة المرور"
        eye.setOnClickListener {
            shown = !shown
            // Setting inputType this way drops any other input flags the field had, and the cursor
            // is then put back at the end.
            pw.inputType = InputType.TYPE_CLASS_TEXT or
                (if (shown) InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD else InputType.TYPE_TEXT_VARIATION_PASSWORD)
            eye.setImageResource(if (shown) R.drawable.ic_eye_off else R.drawable.ic_eye)
            pw.setSelection(pw.text.length)
        }
        addView(eye, FrameLayout.LayoutParams(dp(22), dp(22), Gravity.END or Gravity.CENTER_VERTICAL).apply { marginEnd = dp(14) })
    }

    // شاشة اختيار المستخدم: صور بأسماء كبيرة + بحث إذا كانوا كثر
    internal fun showUserGrid(l: Licence, filter: String = "") {
        // Cleared so the back button does not run a handler left by an earlier screen.
        backAction = null
        val all = users.list()
        // Case-insensitive substring match; a blank filter shows everyone.
        val list = all.filter { filter.isBlank() || it.username.contains(filter, true) }
        val b = page(); b.gravity = Gravity.TOP; b.setPadding(dp(20), dp(48), dp(20), dp(20))
        val logo = ImageView(this).apply { setImageResource(R.mipmap.ic_launcher) }
        b.addView(logo, LinearLayout.LayoutParams(dp(60), dp(60)).apply { bottomMargin = dp(6) })
        b.addView(brandTitle(18f), LinearLayout.LayoutParams(-2, -2).apply { bottomMargin = dp(16) })
        b.addView(tv("من يستخدم الكاشير؟", 22f, LABEL, true).apply { gravity = Gravity.CENTER; textAlignment = View.TEXT_ALIGNMENT_CENTER })
        b.addView(tv("اختر اسمك ثم أدخل كلمة المرور", 14f, LABEL2).apply {
            gravity = Gravity.CENTER; textAlignment = View.TEXT_ALIGNMENT_CENTER; setPadding(0, dp(4), 0, dp(14))
        })
        // The search field appears only with more than 8 users. Submitting rebuilds the whole grid
        // with the typed filter.
        if (all.size > 8) {
            val s = field("بحث عن مستخدم")
            s.setText(filter)
            s.setOnEditorActionListener { _, _, _ -> showUserGrid(l, s.text.toString()); true }
            b.addView(s, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(12) })
        }
        val grid = GridLayout(this).apply { columnCount = 3 }
        list.forEach { u ->
            val cell = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
                background = glass(22); setPadding(dp(6), dp(16), dp(6), dp(14))
                pressable(this); setOnClickListener { showPasswordStep(l, u) }
                addView(avatar(u, dp(64)), LinearLayout.LayoutParams(dp(64), dp(64)))
                addView(tv(u.username, 13.5f, LABEL, true).apply {
                    gravity = Gravity.CENTER; textAlignment = View.TEXT_ALIGNMENT_CENTER
                    maxLines = 1; isSingleLine = true; ellipsize = TextUtils.TruncateAt.END
                    setPadding(0, dp(8), 0, 0)
                }, LinearLayout.LayoutParams(-1, -2))
            }
            // Both specs have weight 1 and the width is 0, so the three columns share the row
            // width equally.
            grid.addView(cell, GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED, 1f), GridLayout.spec(GridLayout.UNDEFINED, 1f)).apply { width = 0; setMargins(dp(5), dp(5), dp(5), dp(5)) })
        }
        val sc = ScrollView(this).apply { addView(grid); isVerticalScrollBarEnabled = false }
        b.addView(sc, LinearLayout.LayoutParams(-1, 0, 1f))
        show(b)
    }

    // خطوة كلمة المرور للمستخدم المختار (صورته كبيرة + حقل الكلمة)
    internal fun showPasswordStep(l: Licence, u: AppUser) {
        val p = field("كلمة المرور", pw = true); val err = tv("", 13f, RED)
        val peek = withEye(p)
        val b = page()
        val logo = ImageView(this).apply { setImageResource(R.mipmap.ic_launcher) }
        b.addView(logo, LinearLayout.LayoutParams(dp(52), dp(52)).apply { bottomMargin = dp(4) })
        b.addView(brandTitle(16f), LinearLayout.LayoutParams(-2, -2).apply { bottomMargin = dp(14) })
        val ring = FrameLayout(this).apply {
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setStroke(dp(2), BLUE) }
            setPadding(dp(4), dp(4), dp(4), dp(4))
            addView(avatar(u, dp(88)), FrameLayout.LayoutParams(dp(88), dp(88), Gravity.CENTER))
        }
        b.addView(ring, LinearLayout.LayoutParams(dp(98), dp(98)).apply { bottomMargin = dp(12) })
        // هزّ حقل كلمة المرور عند الخطأ
        val shake: () -> Unit = {
            android.animation.ObjectAnimator.ofFloat(p, "translationX", 0f, 16f, -16f, 10f, -10f, 0f).setDuration(300).start()
        }

        b.addView(card(
            tv(u.username, 20f, LABEL, true).apply { gravity = Gravity.CENTER; textAlignment = View.TEXT_ALIGNMENT_CENTER },
            tv("أدخل كلمة المرور للمتابعة", 14f, LABEL2).apply { gravity = Gravity.CENTER; textAlignment = View.TEXT_ALIGNMENT_CENTER; setPadding(0, dp(2), 0, dp(8)) },
            tv("كلمة المرور", 13f, LABEL2), peek, err,
            gbtn("دخول", BLUE) {
                // login writes into err when it fails, so a non-empty err after the call triggers
                // the shake. On success showHome has already replaced this screen.
                login(l, u.username, p.text.toString(), err)
                if (err.text.isNotEmpty()) shake()
            },
            gbtn("اختيار مستخدم آخر", null) { showUserGrid(l) }
        ), LinearLayout.LayoutParams(-1, -2))
        // The reset link is offered only while the device is signed in, since the reset checks the
        // picked account against cfg.email.
        if (cfg.signedIn) b.addView(tv("نسيت كلمة المرور؟", 14f, BLUE, true).apply {
            setPadding(dp(12), dp(10), dp(12), dp(10)); pressable(this); setOnClickListener { forgotDialog(l, u) }
        }, LinearLayout.LayoutParams(-2, -2))
        show(b)
    }

  internal var assistantEng: AssistantEngine? = null

  /**
   * Set by screens that handle back themselves. onBackPressed runs it while a licence is loaded,
   * and showHome and showUserGrid clear it.
   */
  internal var backAction: (() -> Unit)? = null

  /**
   * showHome resets this before building the tab content and reads it afterwards, so only what
   * that content sets is drawn as the dock.
   */
  internal var dockItems: List<DockBtn>? = null

  /**
   * The user goes to both appUser and Permissions.user. lastUser makes the next start open this
   * user's password step, and sessionUser lets showUserLogin skip the password. Any result other
   * than Ok or Locked gets the wrong-credentials message.
   */
  private fun login(l: Licence, name: String, pw: String, err: TextView) {
    val r = users.login(name, pw)
    when (r) {
      is UserStore.Result.Ok -> {
        appUser = r.user
        Permissions.user = r.user           // الوصول بحسب الدور
        cfg.lastUser = r.user.username
        cfg.sessionUser = r.user.username
        showHome(l)
      }
      is UserStore.Result.Locked -> err.text = "تم القفل مؤقتاً. حاول بعد ${r.secs} ثانية"
      else -> err.text = "اسم المستخدم أو كلمة المرور غير صحيحة"
    }
  }

  // شريط سفلي عائم: عناصر أيقونة + نص، والزر الأساسي بخلفية زرقاء.
  internal fun dockBar(dock: List<DockBtn>): View {
    // Each item takes an equal share of the row. The primary item's icon and text turn white. A
    // non-blank tail adds a third line, forced left to right.
    val row = LinearLayout(this).apply {
      orientation = LinearLayout.HORIZONTAL
      background = glass(32, true)
      setPadding(dp(6), dp(8), dp(6), dp(6))
      elevation = dp(10).toFloat()
    }
    for (d in dock) {
      val action = FrameLayout(this).apply {
        pressable(this)
        contentDescription = d.t
        setOnClickListener { d.f() }
        if (d.primary) {
          // الزر الأساسي: خلفية زرقاء مملوءة
          background = fill(BLUE, 24)
        }
      }
      val c = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
        setPadding(0, dp(6), 0, dp(5))
        addView(icon(d.ic, if (d.primary) Color.WHITE else BLUE, 22))
        addView(tv(d.t, 9.5f, if (d.primary) Color.WHITE else LABEL2, true).apply {
          gravity = Gravity.CENTER; textAlignment = View.TEXT_ALIGNMENT_CENTER
        }, LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(2) })
        d.tail?.takeIf { it.isNotBlank() }?.let { t ->
          addView(tv(t, 10f, if (d.primary) Color.WHITE else LABEL, true).apply {
            gravity = Gravity.CENTER; isSingleLine = true
            textDirection = View.TEXT_DIRECTION_LTR // الأرقام الإنجليزية داخل الشريط العربي
          }, LinearLayout.LayoutParams(-2, -2))
        }
      }
      action.addView(c, FrameLayout.LayoutParams(-1, -2))
      row.addView(action, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = dp(4); marginEnd = dp(4) })
    }
    return row
  }

  // عرض شاشة الرئيسية مع الشريط السفلي للأزرار الظاهرة.
  internal fun showWithDock(v: View, dock: List<DockBtn>) {
    // Marks the screen as home for scroll memory and empties the in-app back stack. Hidden items
    // are dropped, and the dock is left out entirely when none remain.
    screenKey = "home"; navStack.clear()
    val wrap = FrameLayout(this).apply {
      addView(v, FrameLayout.LayoutParams(-1, -1))
      val vis = dock.filter { !it.hidden }
      if (vis.isNotEmpty()) {
        addView(dockBar(vis), FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM).apply {
          marginStart = dp(16); marginEnd = dp(16); bottomMargin = dp(10)
        })
      }
    }
    show(wrap)
  }

  // Builds the main menu screen: the sales summary, the companion strip, the quick-sell card,
  // the grid of menu tiles and the account card.
  private fun menuContent(l: Licence, list: LinearLayout) {
    // ملخص مبيعات اليوم داخل البطاقة الرئيسية + شريط التكامل
    val start = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }.time
    // Today's totals, from local midnight to now.
    val rpt = ShiftCalc.compute(db, start, Date())
    // لون داكن صريح للنهار
    val cMain  = if (night) LABEL  else Color.parseColor("#2A1C0E")
    val cSub   = if (night) LABEL2 else Color.parseColor("#5B4630")
    val sumBar = LinearLayout(this).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
      background = cardOutline(22)
      setPadding(dp(16), dp(14), dp(16), dp(14))
      // menuContentCell puts its last argument in large text and the one before it small
      // underneath.
      addView(menuContentCell(this@MainActivity, cMain, cSub, "\u0645\u0628\u064a\u0639\u0627\u062a \u0627\u0644\u064a\u0648\u0645", fmt(rpt.sales)),
        LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
      addView(View(this@MainActivity).apply { setBackgroundColor(al(LABEL, 0.10f)) },
        LinearLayout.LayoutParams(dp(1), ViewGroup.LayoutParams.MATCH_PARENT).apply { topMargin = dp(4); bottomMargin = dp(4) })
      addView(menuContentCell(this@MainActivity, cMain, cSub, "\u0627\u0644\u0641\u0648\u0627\u062a\u064a\u0631", "${rpt.invoices}"),
        LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    }
    list.addView(sumBar, LinearLayout.LayoutParams(MATCH, WRAP).apply { bottomMargin = dp(12) })

    // شريط التكاملات (إن وُجد)
    companionStrip(l)?.let { list.addView(it, LP(MATCH, WRAP).apply { bottomMargin = dp(12) }) }

    // بيع سريع — البطاقة الأساسية السريعة
    if (featureLocked("sell")) { list.addView(lockedCard("sell"), LP(MATCH, WRAP).apply { bottomMargin = dp(12) }) }
    else {
    val quick = LinearLayout(this).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
      background = fill(ACCENT, 24)
      setPadding(dp(18), dp(16), dp(18), dp(16))
      pressable(this)
      contentDescription = "\u0628\u064a\u0639 \u0633\u0631\u064a\u0639"
      // Quick sell switches to tab 0 and redraws home, where the sell screen fills the space.
      setOnClickListener { tab = 0; showHome(l) }
      addView(icon(R.drawable.ic_cart, Color.WHITE, 40), LinearLayout.LayoutParams(dp(44), dp(44)).apply { marginEnd = dp(14) })
      addView(LinearLayout(this@MainActivity).apply {
        orientation = LinearLayout.VERTICAL
        addView(tv("\u0628\u064a\u0639 \u0633\u0631\u064a\u0639", 22f, Color.WHITE, true))
        addView(tv(if (cart.isEmpty()) "\u0627\u0628\u062f\u0623 \u0643\u0627\u0634\u064a\u0631: \u0627\u0645\u0633\u062d \u0623\u0648 \u0627\u062e\u062a\u0627\u0631 \u0635\u0646\u0641" else "\u0641\u064a ${cart.size} \u0635\u0646\u0641 \u0641\u064a \u0627\u0644\u0633\u0644\u0629\u060c \u0643\u0645\u0651\u0644 \u0627\u0644\u0628\u064a\u0639", 12.5f, Color.WHITE))
      }, LinearLayout.LayoutParams(0, WRAP, 1f))
    }
    list.addView(quick, LP(MATCH, WRAP).apply { bottomMargin = dp(12) })
    assistantStrip(l, cart)?.let { list.addView(it, LP(MATCH, WRAP).apply { bottomMargin = dp(12) }) }
    }

    // عناصر القائمة: كل عنصر يظهر فقط إن كانت ميزته متاحة ومسموحاً بها
    class Mi(val t: String, val ic: Int, val show: Boolean, val f: () -> Unit)
    // Tab numbers used here: 0 sell, 1 products, 2 held invoices, 3 returns, 4 invoices, 5
    // customers, 6 today and treasury. Items without a tab open their own screen. The shift report
    // and online store items are always shown.
    val items = listOf(
      Mi("اليوم والخزينة", R.drawable.ic_stock,
        !featureLocked("treasury") && !Permissions.isHidden("shell.menu.cash")) { tab = 6; showHome(l) },
      Mi("المنتجات والمخزون", R.drawable.ic_box,
        !featureLocked("products") && !Permissions.isHidden("shell.menu.inventory")) { tab = 1; showHome(l) },
      Mi("الفواتير", R.drawable.ic_inbox,
        !featureLocked("invoices") && !Permissions.isHidden("shell.menu.invoices")) { tab = 4; showHome(l) },
      Mi("فواتير معلّقة", R.drawable.ic_clock,
        !featureLocked("invoices") && !Permissions.isHidden("sales.heldInvoices")) { tab = 2; showHome(l) },
      Mi("المرتجعات", R.drawable.ic_return,
        Permissions.canReturn() && !featureLocked("returns")) { tab = 3; showHome(l) },
      Mi("العملاء", R.drawable.ic_people,
        !featureLocked("customers") && !Permissions.isHidden("shell.menu.customers")) { tab = 5; showHome(l) },
      Mi("سجل النشاط", R.drawable.ic_activity,
        Permissions.canSeeActivity() && !featureLocked("activityLog")) { showActivity(l) },
      Mi("التقارير", R.drawable.ic_eye,
        (Permissions.can("reports.daily") || Permissions.can("reports.stock") || Permissions.can("reports.expenses")) &&
        !Permissions.isHidden("shell.menu.reports")) { showReports(l) },
      Mi("الموردين", R.drawable.ic_tag,
        Permissions.can("inventory.edit") && !Permissions.isHidden("shell.menu.suppliers")) { showSuppliers(l) },
      Mi("المصروفات", R.drawable.ic_send,
        !featureLocked("treasury") && !Permissions.isHidden("shell.menu.cash")) { showExpenses(l) },
      Mi("صلاحيات الموظفين", R.drawable.ic_eye_off,
        appUser?.role == Role.OWNER && !Permissions.isHidden("permissions.employeePermissions")) { showPermissions(l) },
      Mi("رواتب الموظفين", R.drawable.ic_people,
        appUser?.role == Role.OWNER && !Permissions.isHidden("permissions.employeeSalaries")) { showSalaries(l) },
      Mi("مساعد البيع", R.drawable.ic_app, assistantVisible()) { showAssistant(l) },
      Mi("تقرير الوردية", R.drawable.ic_bell, true) { showShiftReport() },
      Mi("المتجر الإلكتروني", R.drawable.ic_link, true) { siteScreen(l) })
    val visible = items.filter { it.show }
    // One column per 104 dp of screen width, kept between 3 and 5. Example: 1080 px at density
    // 2.625 gives dp(104) = 273, and 1080/273 = 3. 1600 px at density 2 gives 1600/208 = 7, capped
    // at 5.
    val cols = (resources.displayMetrics.widthPixels / dp(104)).coerceIn(3, 5)
    var row: LinearLayout? = null
    visible.forEachIndexed { i, m ->
      if (i % cols == 0) {
        // A new row starts every cols items, and row then points at it.
        row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        list.addView(row, LP(MATCH, WRAP).apply { bottomMargin = dp(10) })
      }
      val tile = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        background = cardOutline(22)
        setPadding(dp(6), dp(12), dp(6), dp(10))
        pressable(this)
        contentDescription = "قائمة: ${m.t}"
        setOnClickListener { m.f() }
        addView(icon(m.ic, BLUE, 26))
        addView(tv(m.t, 12f, cMain, true).apply { gravity = Gravity.CENTER; textAlignment = View.TEXT_ALIGNMENT_CENTER },
          LP(WRAP, WRAP).apply { topMargin = dp(8) })
      }
      // Every tile except the one in the last column gets a 10 dp end margin.
      row?.addView(tile, LinearLayout.LayoutParams(0, WRAP, 1f).apply { if (i % cols != cols - 1) marginEnd = dp(10) })
    }
    // خلايا فارغة لإكمال الصف
    if (visible.size % cols != 0) row?.apply {
      // Pads the last row with empty weighted views so its tiles keep the width of the rows above.
      // Example: 10 items in 3 columns leaves 1 in the last row, so j runs over 1 and 2.
      for (j in visible.size % cols until cols) {
        addView(View(this@MainActivity), LinearLayout.LayoutParams(0, 1, 1f).apply { if (j != cols - 1) marginEnd = dp(10) })
      }
    }

    // بطاقة الحساب: الاسم والدور والتبديل
    val acct = if (cfg.email.isBlank())
      card(tv("الحساب", 12.5f, cSub, true), tv("${appUser?.username ?: ""} · ${appUser?.role?.ar ?: ""}", 15f, cMain, true))
    else
      card(tv("الحساب", 12.5f, cSub, true),
        tv("${appUser?.username ?: ""} · ${appUser?.role?.ar ?: ""}", 15f, cMain, true),
        tv(cfg.email, 12f, cSub))
    // Clearing sessionUser as well means showUserLogin will not restore this user automatically.
    acct.addView(gbtn("تبديل المستخدم", null) { appUser = null; Permissions.user = null; cfg.sessionUser = ""; showUserGrid(l) }
      .apply { setTextColor(cMain) }, LP(MATCH, WRAP).apply { topMargin = dp(6) })
    acct.background = cardOutline(24)
    list.addView(acct, LP(MATCH, WRAP).apply { topMargin = dp(4) })
  }

// ============================================================================
//  الواجهة + التنقل
// ============================================================================

    // ── بحث بالكاميرا ────────────────────────────────────────────
    internal var pendingScan: ((String) -> Unit)? = null
    /**
     * Callback for the scan in progress. pendingScan above holds one that is waiting on the camera
     * permission (request code 8).
     */
    internal var pendingScanResult: ((String) -> Unit)? = null
    /**
     * Time of the last licence check started from onResume, used for the one-minute limit.
     */
    private var lastLicenceCheckAt: Long = 0L

    /**
     * The callback is taken and cleared first, so it runs at most once. A cancelled scan or a
     * blank code clears it without calling it.
     */
    internal val scanLauncher: ActivityResultLauncher<ScanOptions> = registerForActivityResult(ScanContract()) { result ->
        val callback = pendingScanResult
        pendingScanResult = null
        val code = result.contents?.trim()?.takeIf { it.isNotEmpty() }
        if (callback != null && code != null) callback(code)
    }

    /** Opens the barcode scanner now (the camera permission is settled); the scanned code
     *  goes to [cb] once. */
    internal fun scanBarcodeNow(cb: (String) -> Unit) {
        pendingScanResult = cb
        scanLauncher.launch(ScanOptions())
    }

    /**
     * -1 is the main menu; 0 to 6 are the home tabs, matching showHome's labels and tabBar's
     * targets.
     */
    internal var tab = -1

    // خانة في محتوى القائمة: قيمة كبيرة وتحتها عنوان صغير
    private fun menuContentCell(context: Context, color: Int, hint: Int, sub: String, title: String): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        // title is the large value on top, and sub the small caption under it.
        addView(tv(title, 24f, color, true))
        addView(tv(sub, 12f, hint))
    }

    /**
     * Each entry's third value is its tab. The permission key list is indexed by that tab, so its
     * order must follow 0 to 6. Returns also needs canReturn. The active tab gets the accent
     * colour and a tinted cell.
     */
    private fun tabBar(l: Licence): View {
        val items = listOf(
            Triple("بيع", R.drawable.ic_cart, 0),
            Triple("المنتجات", R.drawable.ic_box, 1),
            Triple("معلّقة", R.drawable.ic_clock, 2),
            Triple("مرتجع", R.drawable.ic_return, 3),
            Triple("الفواتير", R.drawable.ic_inbox, 4),
            Triple("العملاء", R.drawable.ic_people, 5),
            Triple("اليوم", R.drawable.ic_stock, 6)
        ).filter { (_, _, target) ->
            !(target == 3 && !Permissions.canReturn()) &&
                !Permissions.isHidden(listOf(
                    "shell.menu.sales",
                    "shell.menu.inventory",
                    "sales.heldInvoices",
                    "shell.menu.returns",
                    "shell.menu.invoices",
                    "shell.menu.customers",
                    "shell.shiftSummary"
                )[target])
        }
        val bar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            background = glass(32, true)
            setPadding(dp(6), dp(8), dp(6), dp(6))
            elevation = dp(10).toFloat()
        }
        for ((label, drawable, target) in items) {
            val active = target == tab
            val color = if (active) BLUE else LABEL2
            val iconView = icon(drawable, color, 24)
            val text = tv(label, 9.5f, color, true).apply {
                gravity = Gravity.CENTER
                textAlignment = View.TEXT_ALIGNMENT_CENTER
            }
            val cell = FrameLayout(this).apply {
                pressable(this)
                setOnClickListener {
                    tab = target
                    showHome(l)
                }
                if (active) {
                    background = fill(
                        al(BLUE, if (night) 0.26f else 0.16f),
                        26
                    )
                }
            }
            val content = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                setPadding(0, dp(6), 0, dp(5))
                addView(iconView)
                addView(text, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    topMargin = dp(2)
                })
            }
            cell.addView(content, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ))
            bar.addView(cell, LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f
            ))
        }
        return bar
    }

    /**
     * Order: a screen's own backAction (only while a licence is loaded), then leaving a tab for
     * the main menu, then an exit prompt when a user is signed in. Otherwise the default back
     * runs.
     */
    override fun onBackPressed() {
        backAction?.let { a ->
            if (licence != null) {
                a.invoke()
                return
            }
        }
        val licenseNow = licence
        if (licenseNow != null && appUser != null && tab != -1) {
            tab = -1
            showHome(licenseNow)
            return
        }
        if (licenseNow != null && appUser != null) {
            AlertDialog.Builder(this)
                .setMessage("إغلاق التطبيق؟")
                .setPositiveButton("خروج") { _, _ -> finish() }
                .setNegativeButton("إلغاء", null)
                .show()
            return
        }
        super.onBackPressed()
    }

    /**
     * Small tinted tag: bold text in the colour, over that colour at 24% alpha at night or 15% by
     * day.
     */
    private fun pill(t: String, c: Int): TextView = tv(t, 11.5f, c, true).apply { background = fill(al(c, if (night) 0.24f else 0.15f), 20); setPadding(dp(10), dp(3), dp(10), dp(3)) }
    /**
     * Request codes: 8 is the camera for the barcode scanner, whose waiting pendingScan is cleared
     * and runs only when granted; 10 is the camera for a photo; 11 is Bluetooth.
     */
    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) { super.onRequestPermissionsResult(requestCode, permissions, grantResults); if (requestCode == 8) { val cb = pendingScan; pendingScan = null; val granted = grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED; if (granted && cb != null) scanBarcodeNow(cb) else Toast.makeText(this, "لا يمكن مسح الباركود بدون إذن الكاميرا. اكتب الكود يدويا.", Toast.LENGTH_LONG).show() }
        // pendingCameraShot is cleared whatever the answer, so the camera opens only when this
        // grant follows a pickCamera request.
        if (requestCode == 10) {
            val pending = pendingCameraShot
            pendingCameraShot = false
            val granted = grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
            if (granted && pending) cameraLauncher.launch(null) else Toast.makeText(this, "لا يمكن التقاط صورة بدون إذن الكاميرا. يمكنك الاختيار من المعرض.", Toast.LENGTH_LONG).show()
        }
        // Request code 11 is Bluetooth (ensureBtPermission): once allowed, the printer choice goes on.
        if (requestCode == 11 && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) licence?.let { PrinterPickAction(this, it)() }
    }

    /**
     * The request is kept pending first. With a user and licence in place it is taken back at once
     * and the report opens; otherwise showHome opens it after login.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent.getBooleanExtra("open_shift", false)) {
            // لو مفيش جلسة لسه، الطلب بيفضل معلّق في pendingShiftOpen
            pendingShiftOpen = true
            val u = appUser
            val l = licence
            if (u != null && l != null) {
                pendingShiftOpen = false
                showShiftReport()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // مزامنة الجهاز المرافق أول ما التطبيق يرجع للواجهة
        if (::cfg.isInitialized) companionSync.onForeground()
        storeClaimOnStart()
        // Cheap licence recheck after resume, so a licence that can no longer
        // sell is noticed even if the app was left in background.
        recheckLicenceOnResume()
    }

    /**
     * Runs at most once per 60 seconds. The time is recorded before the thread starts, so a failed
     * check counts too. Only a licence that can no longer sell changes the screen; a failed check
     * or one that can still sell leaves licence as it is.
     */
    private fun recheckLicenceOnResume() {
        if (!::cfg.isInitialized || !cfg.signedIn) return
        // Keep quota low: at most one check a minute.
        if (System.currentTimeMillis() - lastLicenceCheckAt < 60_000L) return
        lastLicenceCheckAt = System.currentTimeMillis()
        Thread {
            val updated = try { LicenceService(this, cfg, fb).check() } catch (_: Throwable) { null }
            if (updated != null && !updated.canSell) runOnUiThread {
                licence = updated
                showLicence(updated)
            }
        }.apply { isDaemon = true }.start()
    }

    /**
     * Read from AccessCtl.current at each call, so it follows the latest access state.
     */
    internal fun featureLocked(f: String): Boolean = AccessCtl.current.featureBlocked(f)
    internal fun lockedText(f: String): String {
        // The reason is added only when it is not blank.
        val reason = AccessCtl.current.featureReason(f)
        return "تم إيقاف هذه الميزة لمتجرك من Tillwise." + if (reason.isBlank()) "" else " السبب: $reason"
    }
    internal fun lockedCard(f: String): View = card(tv("الميزة موقوفة", 17f, RED, true), tv(lockedText(f), 14f, LABEL2, false))
    internal fun lockedDialog(f: String) {
        val dialog = AlertDialog.Builder(this).setMessage(lockedText(f)).setPositiveButton("حسناً", null).create()
        dialog.window?.setBackgroundDrawable(fill(if (night) 0xFF1C1C22.toInt() else Color.WHITE, 28))
        dialog.show()
    }

    // بعد تسجيل الدخول بنسحب أصناف متجر الأونلاين مرة واحدة
    private fun firstRunStorePull() {
        // Needs a signed-in account with a localId, and runs once per database. The flag is set
        // before the thread starts, so repeated showHome calls do not start a second pull.
        if (!cfg.signedIn || cfg.localId.isBlank()) return
        if (db.meta("store.autopull") == "1") return
        db.setMeta("store.autopull", "1")
        Thread {
            val result = try { StorePull(this, fb).pullMissing() } catch (e: Exception) { "" }
            // A blank result, which includes an exception, clears the flag so the next showHome
            // tries again. A result with the success prefix redraws home when the menu or the
            // products tab is showing.
            if (result.isBlank()) db.setMeta("store.autopull", "") else runOnUiThread {
                // لو فعلًا سحبنا حاجة، ندي ملاحظة ونحدّث الشاشة
                if (result.startsWith("تم جلب")) {
                    toast(result)
                    if (tab == -1 || tab == 1) { licence?.let { if (appUser != null) showHome(it) } }
                } else if (result == "مفيش متجر مرتبط بالحساب ده. اعمل المتجر من الكمبيوتر أو من إعدادات المتجر، وبعدين جرّب تاني.") {
                    // السحب التلقائي الأول مش خطأ، فبنعرض رسالة أخف
                    toast("مفيش متجر مرتبط بالحساب ده، فمفيش أصناف تتنزّل منه")
                }
            }
        }.apply { isDaemon = true }.start()
    }

// Home screen of the cashier: the header bar with its badges and buttons, the status banners,
// the tab content and the dock, plus the nested dock and navigation types.
    // فحص الوصول الدوري (System Access Control)
    private val accessTick = object : Runnable {
        // Runs every 60 seconds while scheduled, and showHome restarts it. A banned or disabled
        // state ends the chain and calls showHome, which turns that state into a forced sign-out.
        override fun run() {
            val current = AccessCtl.current
            if (current.banned || current.disabled) {
                licence?.let { showHome(it) }
                return
            }
            ui.postDelayed(this, 60_000L)
        }
    }

    /**
     * Rebuilds the whole home screen for the current tab on every call; tab changes, the back
     * button and the dock all come back here. Access is checked first, then the timers and one-off
     * start-up work are set up, and then the header, banners, content and dock are built and
     * shown.
     */
    internal fun showHome(l: Licence) {
        // System Access Control
        val status = AccessCtl.current
        if (status.banned || status.disabled) {
            // Builds a licence from the access state alone: BLOCKED when banned, otherwise
            // DISABLED, with the access reason.
            forcedSignOut(Licence(if (status.banned) LState.BLOCKED else LState.DISABLED, null, null, false, status.reason))
            return
        }

        // A stored tab 3 without the return permission falls back to the menu.
        if (tab == 3 && !Permissions.canReturn()) {
            tab = -1              // RBAC: من لا يملك صلاحية المرتجع يرجع للقائمة الرئيسية
        }
        // Both are reset before the tab content is built, and that content may set them again.
        backAction = null
        dockItems = null
        licence = l
        // System Access Control — فحص دوري كل دقيقة
        ui.removeCallbacks(accessTick)
        // The pending check is removed just before, so repeated showHome calls leave one pending
        // check rather than one per call.
        ui.postDelayed(accessTick, 60_000)
        startBackupLoop()
        firstRunStorePull()
        // قناة إشعارات الوردية + جدولة التنبيه
        ShiftReceiver.ensureChannel(this)
        ShiftAlarm.schedule(this)
        // إذن الإشعارات — مرة واحدة في كل تشغيل (أندرويد 13+):
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED &&
            !askedNotifThisRun) {
            // The flag is set before the dialog appears, so the question comes once per process
            // even if dismissed. Granting goes through request code 9.
            askedNotifThisRun = true
            AlertDialog.Builder(this)
                .setMessage("اسمح بالإشعارات عشان يوصلك تنبيه فور نزول تحديث جديد، وتقرير الوردية كل 12 ساعة. التطبيق شغال بالكامل من غيرها، بس من غير تنبيه.")
                .setPositiveButton("سماح") { _, _ ->
                    requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 9)
                }
                .setNegativeButton("لاحقا", null)
                .show()
        }
        // Titles indexed by tab, 0 to 6.
        val labels = listOf("نقطة البيع", "المنتجات", "فواتير معلّقة", "المرتجعات",
            "الفواتير", "العملاء", "اليوم والخزينة")

        val root = FrameLayout(this)
        // خلفية زجاجية: تدرّجات لونية ناعمة تُنعكس خلف البطاقات الشفافة
        val bg = ImageView(this)
        bg.scaleType = ImageView.ScaleType.FIT_XY
        // MeshBg caches the bitmap by screen size, theme and base colour, so redraws reuse it
        // unless one of those changed.
        bg.setImageBitmap(MeshBg.base(this, GROUPED, night, BLUE, PURPLE, GREEN, ORANGE))
        meshView = bg
        root.addView(bg, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT))
        val col = LinearLayout(this)
        col.orientation = LinearLayout.VERTICAL

        // ---------- رأس أندرويد الأصلي: العنوان + التقرير + الإعدادات ----------
        val top = LinearLayout(this)
        top.orientation = LinearLayout.HORIZONTAL
        top.gravity = Gravity.CENTER_VERTICAL
        top.setPadding(dp(16), dp(12), dp(16), dp(8))
        // زر الرجوع للقائمة الرئيسية (لا يظهر في الرئيسية)
        if (tab != -1) {
            top.addView(backButton {
                tab = -1
                showHome(l)
            }, 0, LinearLayout.LayoutParams(dp(48), dp(48)).apply { marginEnd = dp(12) })
        }
        // نصان: العنوان (أقصى اليمين) + السطر الفرعي
        val titles = LinearLayout(this)
        titles.orientation = LinearLayout.VERTICAL
        titles.addView(tv(if (tab == -1) "القائمة الرئيسية" else labels[tab], 26f,
            LABEL, bold = true), LinearLayout.LayoutParams(-1, -2))
        titles.addView(tv((appUser?.username ?: "") + " · " + (appUser?.role?.ar ?: "") +
            " · الفرع الرئيسي", 12f, LABEL2))
        // في الخط الكبير: العنوان في سطر تحت الشريط
        val bigScr = resources.configuration.fontScale >= 1.3f
        // With a font scale of 1.3 or more, a spacer keeps the buttons at the end and the titles
        // move to their own line under the bar.
        if (bigScr) top.addView(Space(this), LinearLayout.LayoutParams(0, 1, 1f))
        else top.addView(titles, LinearLayout.LayoutParams(0, -2, 1f))
        // حبة حالة الاشتراك
        val roleTag = pill(if (l.fullAccess) "نشط" else "بيع فقط",
            if (l.fullAccess) GREEN else ORANGE)
        top.addView(roleTag, LinearLayout.LayoutParams(-2, -2).apply { marginEnd = dp(10) })
        // زر التحديث — يظهر فقط عند وجود تحديث معروف
        val preU = UpdState(this).knownUpdate(installedVersionCode(this))
        if (preU != null) {
            // زر زجاجي بحلقة تقدّم التنزيل
            val updBtn = FrameLayout(this)
            updBtn.background = glass(22)
            updBtn.addView(icon(R.drawable.ic_update, ORANGE, 22),
                FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER))
            pressable(updBtn)
            updBtn.contentDescription = "تحديث متاح"
            updBtn.setOnClickListener {
                updateDialog(preU, l)
            }
            // مؤشر تقدّم تنزيل التحديث — دائري (RingView)
            val updRing = RingView(this, ORANGE, al(LABEL, 0.12f), true).apply {
                indeterminate = false
                visibility = if (UpdProgress.active) View.VISIBLE else View.GONE
                fraction = UpdProgress.fraction
            }
            updBtn.addView(updRing, FrameLayout.LayoutParams(-1, -1))
            // Updates are posted to the main thread before the ring is touched.
            UpdProgress.setListener {
                ui.post {
                    updRing.fraction = UpdProgress.fraction
                    updRing.visibility = if (UpdProgress.active) View.VISIBLE else View.GONE
                }
            }
            top.addView(updBtn, LinearLayout.LayoutParams(dp(48), dp(48)).apply { marginEnd = dp(8) })
        }
        // تقرير الوردية — زر زجاجي أزرق
        val wr = FrameLayout(this)
        wr.background = glass(22)
        wr.addView(icon(R.drawable.ic_bell, BLUE, 22),
            FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER))
        pressable(wr)
        wr.contentDescription = "تقرير الوردية"
        wr.setOnClickListener {
            showShiftReport()
        }
        top.addView(wr, LinearLayout.LayoutParams(dp(48), dp(48)).apply { marginEnd = dp(10) })
        // الإعدادات (تُخفى لو الميزة مقفولة)
        if (!featureLocked("settings")) {
            val st = FrameLayout(this)
            st.background = glass(22)
            st.addView(icon(R.drawable.ic_gear, BLUE, 22),
                FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER))
            pressable(st)
            st.contentDescription = "الإعدادات"
            st.setOnClickListener {
                showSettings(l)
            }
            top.addView(st, LinearLayout.LayoutParams(dp(48), dp(48)))
        }
        if (bigScr) {       // في الخط الكبير: العنوان سطر تحت الشريط
            col.addView(titles, LinearLayout.LayoutParams(-1, -2).apply {
                marginStart = dp(20); marginEnd = dp(20); topMargin = dp(10)
            })
        }
        col.addView(top, LinearLayout.LayoutParams(-1, -2))

        // تحذيرات الترخيص: اتصال قديم أو ساعة غلط
        val warn: String? = when {
            // needsOnline wins when both flags are set, so at most one warning line is shown.
            l.needsOnline -> "الترخيص شغال بدون اتصال من فترة طويلة - وصّل نت عشان نأكد الاشتراك"
            l.clockBehind -> "تاريخ التليفون مضبوط غلط - صحّحه من إعدادات التليفون"
            else -> null
        }
        if (warn != null)
            col.addView(tv(warn, 13f, ORANGE, bold = true).apply {
                setPadding(dp(20), dp(2), dp(20), dp(4))
            }, LinearLayout.LayoutParams(-1, -2))
        val claimBanner = db.claimState()
        // The claim card shows only for states StoreClaim.showsCard accepts that were not
        // dismissed for this database.
        if (StoreClaim.showsCard(claimBanner) && !StoreClaim.dismissed(db, claimBanner))
            col.addView(storeClaimCard(),
                LinearLayout.LayoutParams(-1, -2).apply {
                    marginStart = dp(16); marginEnd = dp(16); topMargin = dp(8)
                })
        // المتجر مقفول: سطر تنبيه يفتح نافذة فتح المتجر
        if (StoreState.isClosed(db)) {
            val msg = StoreState.homeLine(StoreState.reason(db))
            col.addView(tv(msg, 13f, ORANGE, bold = true).apply {
                setPadding(dp(20), dp(2), dp(20), dp(4))
                setOnClickListener { storeOpenDialog(l) }
            }, LinearLayout.LayoutParams(-1, -2))
        }
        // النسخ السحابي واقف لعدم تسجيل الدخول
        if (db.meta("backup.cloud.needsignin") == "1")
            col.addView(tv(
                "النسخة على السحابة واقفة: مفيش جلسة دخول. افتح «السحابة» وسجّل الدخول، والنسخة هترفع لوحدها.",
                13f, ORANGE, bold = true).apply { setPadding(dp(20), dp(2), dp(20), dp(4)) },
                LinearLayout.LayoutParams(-1, -2))

        // ---------- المحتوى ----------

        val scroll = ScrollView(this)
        scroll.isVerticalScrollBarEnabled = false   // بلا سكرولبار
        val content = LinearLayout(this)
        content.orientation = LinearLayout.VERTICAL
        // مسافة سفلية تكبر مع حجم الخط
        content.setPadding(dp(16), dp(6), dp(16), dp((120 * Math.max(1f, content.resources.configuration.fontScale)).toInt()))

        // بطاقة إحصائية: عنوان صغير + قيمة في سطر واحد
        fun stat(t: String, v: String): LinearLayout {
            // Stat card: a caption through fitLabel and a single-line value that fitOneLine is
            // applied to.
            return card(*arrayOf(
                fitLabel(t, 12f, LABEL2),
                tv(v, 24f, LABEL, bold = true).apply {
                    setSingleLine(true)
                    maxLines = 1
                    fitOneLine()
                }))
        }

        // إحصائيات اليوم: المبيعات وعدد الفواتير من بداية اليوم
        val statsRow = LinearLayout(this)
        statsRow.orientation = LinearLayout.HORIZONTAL
        // Same midnight-to-now totals as the menu summary.
        val g = ShiftCalc.compute(db,
            Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }.time,
            Date())
        statsRow.addView(stat("مبيعات اليوم", fmt(g.sales)),
            LinearLayout.LayoutParams(0, -2, 1f).apply { marginEnd = dp(10) })
        statsRow.addView(stat("الفواتير", "${g.invoices}"),
            LinearLayout.LayoutParams(0, -2, 1f))
        if (tab == 2) content.addView(statsRow, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(12) })   // تظهر في تبويب الفواتير المعلّقة فقط

        // Each tab shows a locked card when its feature is locked. Held invoices (2) has no lock
        // check here. Tab 0 only adds the locked card, because the sell screen itself is built
        // below.
        when (tab) {
            -1 -> menuContent(l, content)
            0 -> { if (featureLocked("sell")) content.addView(lockedCard("sell")) }
            1 -> { if (featureLocked("products")) content.addView(lockedCard("products")) else productsContent(l, content) }
            2 -> {
                heldContent(l, content) }
            3 -> { if (featureLocked("returns")) content.addView(lockedCard("returns")) else returnsContent(l, content) }
            4 -> { if (featureLocked("invoices")) content.addView(lockedCard("invoices")) else invoicesContent(l, content) }
            5 -> { if (featureLocked("customers")) content.addView(lockedCard("customers")) else customersContent(l, content) }
            6 -> { if (featureLocked("treasury")) content.addView(lockedCard("treasury")) else todayContent(l, content) }
            else -> {
                content.addView(card(*arrayOf(
                    tv("قيد البناء", 17f, LABEL, bold = true),
                    tv("هذه الشاشة تُبنى في المرحلة التالية بنفس ميزات نسخة ويندوز.", 14f, LABEL2))),
                    LinearLayout.LayoutParams(-1, -2))
            }
        }
        // نقطة البيع تملأ الشاشة بدون سكرول
        if (tab == 0 && !featureLocked("sell")) {
            // The sell screen takes the remaining height directly, with no scroll view. Other tabs
            // scroll and get their saved offset back under the key home.
            val sc = FrameLayout(this)
            col.addView(sc, LinearLayout.LayoutParams(-1, 0, 1f))
            sellContent(l, sc)
        } else {
            scroll.addView(content)
            col.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
            restoreScroll("home", scroll)
        }
        root.addView(col, FrameLayout.LayoutParams(-1, -1))
        // الشريط السفلي الطافي (مخفي في الرئيسية)
        val snap = (dockItems ?: emptyList()).filter { !it.hidden }
        // The dock shows only what the tab content put in dockItems, and never on the main menu.
        if (tab != -1 && snap.isNotEmpty()) {
            val dock = dockBar(snap)
            val dockLp = FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM).apply {
                marginStart = dp(16); marginEnd = dp(16); bottomMargin = dp(10)
            }
            root.addView(dock, dockLp)
        }

        show(root)
        // فحص التحديثات
        UpdateWorker.schedule(this)
        maybeUpdateCheck(this)
        // Each extra is removed once handled, so the next showHome does not act on it again. The
        // dialogs wait 350 ms, past the 180 ms fade-in.
        if (intent?.getBooleanExtra("showUpdate", false) == true) {
            intent?.removeExtra("showUpdate")
            UpdState(this).knownUpdate(installedVersionCode(this))?.let { u -> ui.postDelayed({ updateDialog(u, l) }, 350) }
        }
        // تقرير وردية معلّق الفتح
        if (pendingShiftOpen) { pendingShiftOpen = false; showShiftReport() }
        // فتح الطلبات لو طُلب من الـ Intent
        if (intent?.getBooleanExtra("showOrders", false) == true) {
            intent?.removeExtra("showOrders")
            ui.postDelayed({ storeOrdersScreen(l) }, 350)
        }
    }

    /**
     * Items with hidden set are removed before dockBar. tail is an optional extra line, skipped
     * when blank, and f runs on tap.
     */
    inner class DockBtn(
        val t: String,
        val ic: Int,
        val primary: Boolean,
        val hidden: Boolean,
        val tail: String? = null,
        val f: () -> Unit
    )

}
