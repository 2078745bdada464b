package com.sydevia.cashier

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import java.security.MessageDigest
import org.json.JSONObject

class MainActivity : AppCompatActivity(), CloudHost {

    override lateinit var cfg: Settings
    internal lateinit var fb: Firebase
    internal lateinit var body: FrameLayout
    
    // Theme state
    internal var night = false
    internal var rootBg: FrameLayout? = null
    internal var orb: OrbView? = null
    internal var meshView: ImageView? = null
    
    internal val cloudPicked = HashSet<String>()
    
    internal var invoiceQuery: String = ""
    internal var sellQuery: String = ""
    internal var productQuery: String = ""
    internal var payMethod: String = ""
    internal var returnsDate: String = ""
    internal var sellCustName: String = ""
    internal var sellCustPhone: String = ""
    internal var sellCustQuery: String = ""
    internal var productCat: String? = null
    internal var sellCat: String? = null
    internal var sellBrowse = false
    internal var sellPickCust = false
    internal val cart = ArrayList<CartLine>()
    internal var cartEdit: String? = null
    internal var productFill: ((String) -> Unit)? = null
    internal var productRowBuilds = 0

    internal var cloudBackup: CloudBackup? = null
    internal var cloudList: List<CloudBackup.Entry>? = null
    internal var cloudListDenied = false
    
    internal val formMemory = HashMap<String, FormMemo>()
    
    internal var cloudPayload: org.json.JSONObject? = null
    internal val ui = Handler(Looper.getMainLooper())

    // Licence and signed-in user
    internal var licence: Licence? = null
    internal var appUser: AppUser? = null

    internal val users: UserStore by lazy { UserStore(this, fb) }

    override val db: Db by lazy { Db(this) }
    internal val deviceId: String by lazy { DeviceId.get(this) }
    override val deviceCode: String by lazy { deviceId }
    /**
     * Empty string when the version name is null or the lookup fails.
     */
    override fun appVersion(): String = try {
        packageManager.getPackageInfo(packageName, 0).versionName ?: ""
    } catch (_: Exception) {
        ""
    }

    override fun backupAllowed(): Boolean = !Permissions.isHidden("settings.backup")

    override fun databaseEmpty(): Boolean = localBackup.databaseEmpty()

    internal val engine: Engine by lazy { Engine(this) }

    internal val localBackup: LocalBackup by lazy { LocalBackup(this, cloud()) }

    internal val companionSync: CompanionSync by lazy {
        CompanionSync(this, engine, db, deviceCode, users,
            licence = { licence }, deviceCount = { cfg.accessDevices })
    }
    private var backupTick: Runnable? = null


    internal fun applyTheme() {
        // 1 forces light, 2 forces dark, and any other value follows the system night mode.
        night = when (cfg.theme) {
            1 -> false
            2 -> true
            else -> (resources.configuration.uiMode and
                android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
                android.content.res.Configuration.UI_MODE_NIGHT_YES
        }
    }

    internal fun repaintTheme() {
        applyTheme()

        val lightStatus = !night
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.isAppearanceLightStatusBars = lightStatus
        controller.isAppearanceLightNavigationBars = lightStatus

        // Before the root exists, only the system bar colours change.
        val bg = rootBg ?: return
        bg.setBackgroundColor(GROUPED)
        
        // Swap the backdrop for the right one
        orb?.let { bg.removeView(it) }
        // Index 0 keeps the backdrop behind the other children; the old one is removed first so
        // backdrops never stack.
        bg.addView(OrbView(this, night).also { orb = it }, 0)
    }

    /** Pick the light or dark variant for the current theme. */
    internal fun c(l: String, d: String) = Color.parseColor(if (night) d else l)
    
    // Alpha helpers
    internal fun al(col: Int, a: Float): Int {
        val r = Color.red(col)
        val g = Color.green(col)
        val b = Color.blue(col)
        // Replaces the alpha rather than scaling it: a = 0.5 gives 127, whatever the input alpha
        // was.
        val alphaVal = (255 * a).toInt()
        return Color.argb(alphaVal, r, g, b)
    }

    // Orange accent in both themes.
    internal val ACCENT get() = c("#F97316", "#FF9F0A")
    // BLUE is an alias of the accent colour
    internal val BLUE get() = ACCENT
    internal val RED get() = c("#FF3B30", "#FF453A")
    internal val GREEN get() = c("#34C759", "#30D158")
    internal val ORANGE get() = c("#FF9500", "#FF9F0A")
    internal val LABEL get() = c("#000000", "#FFFFFF")
    /**
     * Alpha 153 is 60 % opacity.
     */
    internal val LABEL2 get() = Color.argb(153, if (night) 235 else 60, if (night) 235 else 60, if (night) 245 else 67)
    internal val PURPLE get() = c("#AF52DE", "#BF5AF2")
    internal val GROUPED get() = c("#F5F6F8", "#0E0F12")

    private val GLASS_TOP get() = if (night) Color.argb(118, 66, 66, 76) else Color.argb(165, 255, 255, 255)
    private val GLASS_BOT get() = if (night) Color.argb(92, 30, 30, 38) else Color.argb(115, 255, 255, 255)
    private val GLASS_EDGE get() = Color.argb(if (night) 85 else 235, 255, 255, 255)
    private val GLASS_HI get() = Color.argb(if (night) 42 else 95, 255, 255, 255)


    
    /**
     * Created on first use and reused after that.
     */
    internal fun cloud(): CloudBackup =
        cloudBackup ?: CloudBackup(this, fb).also { cloudBackup = it }

    /**
     * cfg is lateinit, so reading it before this returns true throws.
     */
    internal fun wired(): Boolean = this::cfg.isInitialized

    internal fun startBackupLoop() {
        // Guard against a second loop; it is cleared once a run finds the user signed out, so a
        // later call can restart it.
        if (backupTick != null) return
        backupTick = object : Runnable {
            override fun run() {
                if (!cfg.signedIn) {
                    backupTick = null
                    return
                }
                // Runs off the main thread; errors are swallowed so one failed backup never stops
                // the rescheduling below.
                Thread {
                    try {
                        localBackup.tick()
                    } catch (_: Exception) {
                    }
                }.apply {
                    // A daemon thread does not keep the process alive.
                    isDaemon = true
                    start()
                }
                ui.postDelayed(this, 15 * 60_000L)
            }
        }
        // First run after 20 s, then every 15 minutes for as long as the user stays signed in.
        ui.postDelayed(backupTick!!, 20_000)
    }

    internal fun onUserSyncEvent(e: Ev) {
        val me = appUser?.username

        val changed = e.payload.optString("username").trim()
        if (e.type == "user.delete") {
            users.applyDelete(changed)
            // The nullable equals gives false when nobody is signed in; usernames match
            // case-insensitively.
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
        if (!users.applyUpsert(e.payload)) return
        if (!me.equals(changed, ignoreCase = true)) return
        // Safe: a null me makes the equals at 192 false and returns first.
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
        val after2 = users.rawHash(me)
        // With no earlier hash, or none after, this counts as a live update rather than a
        // sign-out.
        if (before != null && after2 != null && !MessageDigest.isEqual(before, after2)) {
            runOnUiThread {
                appUser = null
                Permissions.user = null
                cfg.sessionUser = ""
                toast("تغيّرت كلمة المرور من ويندوز. سجّل الدخول من جديد")
                licence?.let { showUserGrid(it) }
            }
        } else {
            appUser = after
            Permissions.user = after
        }
    }
    /**
     * Truncates toward zero: 3 dp at density 2.75 gives 8 px.
     */
    internal fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    internal fun glass(i: Int, strong: Boolean = false): Drawable = glassS(i, strong)

    /** Glass background for [v]: blurred backdrop where supported, else the
     *  static translucent fill. */
    internal fun glassFixed(v: View, i: Int, strong: Boolean = false) {
        v.background = if (GlassBlur.supported(this)) {
            GlassBlur.drawable(this, v, { meshView }, dp(i).toFloat(),
                if (strong) al(GLASS_TOP, 1f) else GLASS_TOP, GLASS_BOT, GLASS_EDGE, dp(1))
        } else {
            glassS(i, strong)
        }
    }

    internal fun fill(c: Int, r: Int): GradientDrawable = GradientDrawable().apply { setColor(c); cornerRadius = dp(r).toFloat() }

    internal fun cardOutline(r: Int): GradientDrawable = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        cornerRadius = dp(r).toFloat()
        setColor(if (night) Color.argb(30, 255, 255, 255) else Color.argb(242, 255, 255, 255))
        val strokeColor = if (night) Color.argb(46, 255, 255, 255) else Color.argb(40, 42, 28, 14)
        setStroke(dp(1), strokeColor)
    }
    internal val tScale: Float
        get() = (resources.configuration.screenWidthDp / 400f).coerceIn(0.82f, 1.0f)

    internal fun tv(t: String, size: Float = 15f, color: Int = LABEL, bold: Boolean = false) = TextView(this).apply {
        text = t; textSize = size * tScale; setTextColor(color)
        if (bold) typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
        textAlignment = View.TEXT_ALIGNMENT_VIEW_START
    }

}
