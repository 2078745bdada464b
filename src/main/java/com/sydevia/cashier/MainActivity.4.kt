package com.sydevia.cashier

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import com.google.android.gms.tasks.Tasks
import com.sydevia.assistant.Say
import java.util.Date
import java.util.concurrent.TimeUnit

@SuppressLint("SetTextI18n")
class MainActivity : AppCompatActivity(), CloudHost {
    companion object

    /** One entry of the in-app back stack: its title, its screen key and how to reopen it. */
    class NavEntry(val title: String, val key: String, val open: () -> Unit)

    override lateinit var cfg: Settings
    private var licence: Licence? = null
    private lateinit var orb: OrbView              // the living background
    private var night = false
    private lateinit var rootBg: FrameLayout
    internal var screenKey: String? = null
    internal var shownKey: String? = null
    internal val scrollMem = HashMap<String, Int>()
    internal val navStack = ArrayList<NavEntry>()
    internal var navBacking = false
    private var pendingShiftOpen = false   // set when the shift notification asked to open the shift screen

    internal fun btn(t: String, color: Int, onClick: () -> Unit) = TextView(this).apply { text = t; textSize = 16f; setTextColor(Color.WHITE); gravity = Gravity.CENTER; typeface = Typeface.create("sans-serif-medium", Typeface.BOLD); background = fill(color, 16); setOnClickListener { onClick() } }

    override fun onCreate(b: Bundle?) {
        // cfg is set before super.onCreate() so it is never read uninitialised.
        cfg = Settings(this)
        super.onCreate(b)
        applyTheme()
        fb = Firebase(cfg)
        // Let OUR background show under the status bar and nav bar (no black bars)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        WindowCompat.getInsetsController(window, window.decorView).apply {
            // Dark bar icons in day mode, light icons at night, to stay readable over the
            // background.
            isAppearanceLightStatusBars = !night
            isAppearanceLightNavigationBars = !night
        }

        // Right-to-left direction is set on the root, so every screen below inherits it.
        rootBg = FrameLayout(this).apply { setBackgroundColor(GROUPED); layoutDirection = View.LAYOUT_DIRECTION_RTL }
        orb = OrbView(this, night).also { rootBg.addView(it, FrameLayout.LayoutParams(-1, -1)) }
        body = FrameLayout(this)
        rootBg.addView(body, FrameLayout.LayoutParams(-1, -1))
        // Since the decor no longer fits system windows, the body is padded by the bar heights
        // while the orb still draws under the bars; the insets are returned unconsumed.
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
        // The branch choice returns early, so the rest of this setup is skipped on that path.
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
            android.util.Log.w("assistant", "sentence bank not installed: ${e.message}")
        }
        SalePushHost.onAppStart(this, db)
        // ── Money: rounding pass over the sales; fail-silent — a miss must never
        //    block opening the app.
        try {
            val res = MoneyRounding.run(db, Fmt.iso(Date()))
            // Logs only when the pass ran and actually touched rows.
            if (res.ran && res.rows > 0) android.util.Log.i("money", res.line(Fmt.iso(Date())))
        } catch (e: Throwable) { android.util.Log.w("money", "rounding pass skipped: ${e.message}") }
        // ── Schedule the automatic backup.
        AutoBackup.ensureScheduled(this)
        storeClaimOnStart(this)

        // Lets the licence service refresh the cloud session silently when its token expires.
        LicenceService.setTokenRefresher { refreshSessionSilently() }

        // Not signed in yet: show the sign-in screen first.
        if (!cfg.signedIn) { showSignIn(); return }
        startCachedOrOnline()
    }

    /** Refresh the cloud session silently from the Google account signed in on this
     * device. Returns true if the token exchange succeeded, false on any failure. */
    internal fun refreshSessionSilently(): Boolean {
        // Tasks.await blocks for up to 20 seconds and throws when called on the main thread, so
        // this must run off the UI thread; any such throw is caught and reported as false.
        return try {
            val gc = gsc() ?: throw IllegalStateException("no google client")
            val acct = Tasks.await(gc.silentSignIn(), 20, TimeUnit.SECONDS)
                ?: throw IllegalStateException("no id token")
            val tok = acct.idToken ?: throw IllegalStateException("no id token")
            // The email is stored lowercased; a blank email or name from the account leaves the
            // saved value unchanged.
            acct.email?.takeIf { it.isNotBlank() }?.let { cfg.email = it.lowercase() }
            acct.displayName?.takeIf { it.isNotBlank() }?.let { cfg.name = it }
            fb.exchangeGoogle(tok)
        } catch (_: Exception) { false }
    }

    // The signed-in Google account's id token, fetched silently (never opens UI); null on failure.
    internal fun googleIdTokenSilently(): String? = try {
        gsc()
            ?.let { Tasks.await(it.silentSignIn(), 20, TimeUnit.SECONDS) }?.idToken
    } catch (_: Exception) { null }

    /** App start: use the cached licence at once and verify it in the BACKGROUND.
     * A cached blocked or disabled licence shows the licence screen; with no usable
     * cached licence, run the full check. */
    private fun startCachedOrOnline() {
        // A cache read that throws is treated like no cache, which falls through to the full
        // check.
        val cached = try { LicenceService(this, cfg, fb).cached(Date()) } catch (_: Exception) { null }
        if (cached != null && cached.canSell) {
            licence = cached
            showUserLogin(cached)
            // The cached licence is already in use, so the online check only runs in the
            // background and cannot delay the user login screen.
            Thread {
                val l = try { LicenceService(this, cfg, fb).check() } catch (_: Throwable) { null }
                // A failed check (null) keeps the cached licence; the licence screen replaces the
                // current one only when the fresh licence can no longer sell, and never after the
                // activity is finishing.
                runOnUiThread { if (!isFinishing && l != null) { licence = l; if (!l.canSell) showLicence(l) } }
            }.start()
        }
        else if (cached != null && (cached.state == LState.BLOCKED || cached.state == LState.DISABLED))
            { licence = cached; showLicence(cached) }
        else checkLicence()
    }

    // --------------------------------------------------------------- screens
    internal fun page() = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER; setPadding(dp(24), dp(24), dp(24), dp(24))
    }

    /** Swap a view into the body with a short fade-and-rise. */
    internal fun show(v: View) { rememberScroll()      // keep where they were on the screen we leave
        // Alpha is zeroed before the view is added so it never flashes at full opacity; it starts
        // 10dp low and rises into place.
        v.alpha = 0f; body.removeAllViews(); v.translationY = dp(10).toFloat(); body.addView(v, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // The key the caller set for the new screen becomes the shown key and is cleared, so a
        // later show() without a key is not remembered under this one.
        shownKey = screenKey; screenKey = null
        v.animate().alpha(1f).translationY(0f).setDuration(180).start() }

    /** Remember the reading position (scrolled lists/reports) before the screen is replaced. */
    internal fun rememberScroll() { val k = shownKey ?: return; val root = body.getChildAt(0) ?: return
        findScroll(root)?.let { scrollMem[k] = it.scrollY } }
    private fun findScroll(v: View): ScrollView? { if (v is ScrollView) return v
        // Depth-first, so the first ScrollView in child order wins.
        if (v is android.view.ViewGroup) for (i in 0 until v.childCount) findScroll(v.getChildAt(i))?.let { return it }
        return null }
    /** Bring the saved position back, and again as later layout passes grow the
     * scroll range, until the target is reached. */
    internal fun restoreScroll(key: String, sv: ScrollView) { val target = scrollMem[key] ?: 0; if (target <= 0) return
        sv.scrollTo(0, target)
        sv.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int,
                                        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                if (sv.scrollY < target) sv.scrollTo(0, target)
                // The listener detaches itself once the target is reached; until then each layout
                // pass retries the scroll.
                if (sv.scrollY >= target) sv.removeOnLayoutChangeListener(this)
            }
        })
    }

    /** Dim layer + centred loading dialog over the CURRENT screen (head shown dimmed,
     * dialog on top). The page behind stays visible, just blocked — instead of swapping
     * to a loading screen. */
    internal fun busyOverlay(t: String) {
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
        // The overlay sits on top of the current child; the next show() clears it along with that
        // child.
        body.addView(dim, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    }

    /** Full-screen loader with a message — shown for any standalone busy state. */
    internal fun showBusy(t: String) { rememberScroll(); screenKey = null; val l = page()
        l.addView(AppLoader(this), LinearLayout.LayoutParams(dp(72), dp(72)))
        l.addView(tv(t, 16f, LABEL, true).apply { gravity = Gravity.CENTER; setPadding(0, dp(14), 0, 0) },
            LinearLayout.LayoutParams(-2, -2))
        show(l) }

    /** Dim a tappable view while touched, snap back on release. */
    internal fun pressable(v: View) = v.setOnTouchListener { view, e ->
        when (e.action) {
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
        val fill = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(if (strong) al(GLASS_TOP, 1f) else GLASS_TOP, GLASS_BOT)).apply {
            cornerRadius = dp(radius).toFloat(); setStroke(dp(1), GLASS_EDGE)
        }
        if (strong) return fill
        val highlight = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(GLASS_HI, 0, 0)).apply { cornerRadius = dp(radius).toFloat() }
        // Layers draw in array order, so the highlight sits over the fill.
        return LayerDrawable(arrayOf<Drawable>(fill, highlight))
    }

    // ---- iOS-styled primitives: grouped cards and pill buttons ----
    internal fun card(vararg views: View) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; background = glass(24); setPadding(dp(18), dp(16), dp(18), dp(16)); elevation = dp(2).toFloat()
        // Every child gets the 8dp bottom margin, the last one included.
        for (k in views) addView(k, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(8) })
    }
    /** Pill button: style 0=filled with `color`, 1=tinted with `color`. */
    internal fun iosBtn(t: String, color: Int, style: Int, f: () -> Unit) = TextView(this).apply {
        text = t; textSize = 15f; gravity = Gravity.CENTER; typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
        // Only ACCENT and ORANGE fills get white text; every other fill gets the fixed dark text
        // colour.
        if (style == 0) { background = fill(color, 24); setTextColor(if (color == ACCENT || color == ORANGE) Color.WHITE else -0xe5edfa) }
        else { background = fill(al(color, if (night) 0.22f else 0.14f), 24); setTextColor(color) }
        pressable(this); setOnClickListener { f() }
    }
    /**
     * A null colour gives the tinted style in LABEL2; otherwise the colour is filled.
     */
    internal fun gbtn(t: String, color: Int?, onClick: () -> Unit) = iosBtn(t, color ?: LABEL2, if (color != null) 0 else 1, onClick).apply { minimumHeight = dp(48) }
}
