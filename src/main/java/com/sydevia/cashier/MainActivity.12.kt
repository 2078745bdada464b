package com.sydevia.cashier

import android.Manifest
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Space
import java.util.Calendar
import java.util.Date

// Home screen of the cashier: the header bar with its badges and buttons, the status banners,
// the tab content and the dock, plus the nested dock and navigation types.
class MainActivity : AppCompatActivity(), CloudHost {

    companion object

    /**
     * Every delayed task in this screen goes through this main-looper handler, so removeCallbacks
     * on it can cancel the access tick.
     */
    internal val ui = Handler(Looper.getMainLooper())

    private var appUser: AppUser? = null   // المستخدم الحالي

    // فحص الوصول الدوري (System Access Control)
    private val accessTick = object : Runnable {
        // Checks access once a minute. On a ban or disable it calls showHome, which signs out, and
        // returns without reposting, so the loop ends there.
        override fun run() {
            val current = AccessCtl.current
            if (current.banned || current.disabled) {
                licence?.let { showHome(it) }
                return
            }
            // Reposted only while access is still allowed.
            ui.postDelayed(this, 60_000L)
        }
    }

    private var licence: Licence? = null
    private var night: Boolean = false
    // زخرفة الخلفية
    private var meshView: ImageView? = null

    private var backAction: (() -> Unit)? = null
    private var dockItems: List<DockBtn>? = null
    internal var tab = 0
    private var pendingShiftOpen = false

    /**
     * Rebuilds the whole home screen for the current tab. Every tab switch and refresh calls this
     * again.
     */
    internal fun showHome(l: Licence) {
        // System Access Control
        val status = AccessCtl.current
        // The access check comes before any state changes, so a banned or disabled user never gets
        // a screen built or the timers started.
        if (status.banned || status.disabled) {
            forcedSignOut(Licence(if (status.banned) LState.BLOCKED else LState.DISABLED, null, null, false, status.reason))
            return
        }

        // A saved tab of 3 (returns) without return permission falls back to the main menu instead
        // of opening the screen.
        if (tab == 3 && !Permissions.canReturn()) {
            tab = -1              // RBAC: من لا يملك صلاحية المرتجع يرجع للقائمة الرئيسية
        }
        // Clears the previous tab's back action and dock, so they can't leak into the new tab. The
        // dock below is shown only if dockItems is set again.
        backAction = null
        dockItems = null
        licence = l
        // System Access Control — فحص دوري كل دقيقة
        ui.removeCallbacks(accessTick)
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
            // The flag is set before the dialog shows, so a rebuild during this run won't ask
            // again, whatever the user answers.
            askedNotifThisRun = true
            AlertDialog.Builder(this)
                .setMessage("اسمح بالإشعارات عشان يوصلك تنبيه فور نزول تحديث جديد، وتقرير الوردية كل 12 ساعة. التطبيق شغال بالكامل من غيرها، بس من غير تنبيه.")
                .setPositiveButton("سماح") { _, _ ->
                    requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 9)
                }
                .setNegativeButton("لاحقا", null)
                .show()
        }
        val labels = listOf("نقطة البيع", "المنتجات", "فواتير معلّقة", "المرتجعات",
            "الفواتير", "العملاء", "اليوم والخزينة")

        val root = FrameLayout(this)
        // خلفية زجاجية: تدرّجات لونية ناعمة تُنعكس خلف البطاقات الشفافة
        val bg = ImageView(this)
        bg.scaleType = ImageView.ScaleType.FIT_XY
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
            top.addView(backButton(this) {
                tab = -1
                showHome(l)
            }, 0, LinearLayout.LayoutParams(dp(48), dp(48)).apply { marginEnd = dp(12) })
        }
        // نصان: العنوان (أقصى اليمين) + السطر الفرعي
        val titles = LinearLayout(this)
        titles.orientation = LinearLayout.VERTICAL
        // With tab -1 the menu title is used; tabs 0 to 6 index into labels.
        titles.addView(tv(if (tab == -1) "القائمة الرئيسية" else labels[tab], 26f,
            LABEL, bold = true), LinearLayout.LayoutParams(-1, -2))
        titles.addView(tv((appUser?.username ?: "") + " · " + (appUser?.role?.ar ?: "") +
            " · الفرع الرئيسي", 12f, LABEL2))
        // في الخط الكبير: العنوان في سطر تحت الشريط
        val bigScr = resources.configuration.fontScale >= 1.3f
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
                updateDialog(this@MainActivity, preU, l)
            }
            // مؤشر تقدّم تنزيل التحديث — دائري (RingView)
            val updRing = RingView(this, ORANGE, al(LABEL, 0.12f), true).apply {
                isIndeterminate = false
                visibility = if (UpdProgress.active) View.VISIBLE else View.GONE
                setFraction(UpdProgress.fraction)
            }
            updBtn.addView(updRing, FrameLayout.LayoutParams(-1, -1))
            UpdProgress.setListener {
                // Progress updates are posted to the main looper, so the ring is changed only on
                // the UI thread.
                ui.post {
                    updRing.setFraction(UpdProgress.fraction)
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
            showShiftReport(this@MainActivity)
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
                showSettings(this@MainActivity, l)
            }
            top.addView(st, LinearLayout.LayoutParams(dp(48), dp(48)))
        }
        // titles is added to col before top, so at a large font it shows above the button bar.
        if (bigScr) {       // في الخط الكبير: العنوان سطر تحت الشريط
            col.addView(titles, LinearLayout.LayoutParams(-1, -2).apply {
                marginStart = dp(20); marginEnd = dp(20); topMargin = dp(10)
            })
        }
        col.addView(top, LinearLayout.LayoutParams(-1, -2))

        // تحذيرات الترخيص: اتصال قديم أو ساعة غلط
        val warn: String? = when {
            l.needsOnline -> "الترخيص شغال بدون اتصال من فترة طويلة - وصّل نت عشان نأكد الاشتراك"
            l.clockBehind -> "تاريخ التليفون مضبوط غلط - صحّحه من إعدادات التليفون"
            else -> null
        }
        if (warn != null)
            col.addView(tv(warn, 13f, ORANGE, bold = true).apply {
                setPadding(dp(20), dp(2), dp(20), dp(4))
            }, LinearLayout.LayoutParams(-1, -2))
        val claimBanner = claimState(db)
        if (StoreClaim.showsCard(claimBanner) && !StoreClaim.dismissed(db, claimBanner))
            col.addView(storeClaimCard(this),
                LinearLayout.LayoutParams(-1, -2).apply {
                    marginStart = dp(16); marginEnd = dp(16); topMargin = dp(8)
                })
        // المتجر مقفول: سطر تنبيه يفتح نافذة فتح المتجر
        if (StoreState.isClosed(db)) {
            val msg = StoreState.homeLine(StoreState.reason(db))
            col.addView(tv(msg, 13f, ORANGE, bold = true).apply {
                setPadding(dp(20), dp(2), dp(20), dp(4))
                setOnClickListener { storeOpenDialog(this@MainActivity, l) }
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
            return card(arrayOf(
                fitLabel(this, t, 12f, LABEL2),
                tv(v, 24f, LABEL, bold = true).apply {
                    setSingleLine(true)
                    maxLines = 1
                    fitOneLine(this)
                }))
        }

        // إحصائيات اليوم: المبيعات وعدد الفواتير من بداية اليوم
        val grid2 = LinearLayout(this)
        grid2.orientation = LinearLayout.HORIZONTAL
        // Totals run from local midnight today up to now.
        val g = ShiftCalc.compute(db,
            Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }.time,
            Date())
        grid2.addView(stat("مبيعات اليوم", fmt(g.sales)),
            LinearLayout.LayoutParams(0, -2, 1f).apply { marginEnd = dp(10) })
        grid2.addView(stat("الفواتير", "${g.invoices}"),
            LinearLayout.LayoutParams(0, -2, 1f))
        // Computed on every rebuild but added only on the held-invoices tab.
        if (tab == 2) content.addView(grid2, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(12) })   // تظهر في تبويب الفواتير المعلّقة فقط

        when (tab) {
            -1 -> menuContent(l, content)
            0 -> { if (featureLocked("sell")) content.addView(lockedCard("sell")) }
            1 -> { if (featureLocked("products")) content.addView(lockedCard("products")) else productsContent(this, l, content) }
            2 -> {
                heldContent(this, l, content) }
            3 -> { if (featureLocked("returns")) content.addView(lockedCard("returns")) else returnsContent(this, l, content) }
            4 -> { if (featureLocked("invoices")) content.addView(lockedCard("invoices")) else invoicesContent(this, l, content) }
            5 -> { if (featureLocked("customers")) content.addView(lockedCard("customers")) else customersContent(this, l, content) }
            6 -> { if (featureLocked("treasury")) content.addView(lockedCard("treasury")) else todayContent(this, l, content) }
            else -> {
                content.addView(card(arrayOf(
                    tv("قيد البناء", 17f, LABEL, bold = true),
                    tv("هذه الشاشة تُبنى في المرحلة التالية بنفس ميزات نسخة ويندوز.", 14f, LABEL2))),
                    LinearLayout.LayoutParams(-1, -2))
            }
        }
        // نقطة البيع تملأ الشاشة بدون سكرول
        if (tab == 0 && !featureLocked("sell")) {
            val sc = FrameLayout(this)
            col.addView(sc, LinearLayout.LayoutParams(-1, 0, 1f))
            sellContent(this, l, sc)
        } else {
            scroll.addView(content)
            col.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
            // Restores the saved scroll position for the "home" key after a rebuild.
            restoreScroll("home", scroll)
        }
        root.addView(col, FrameLayout.LayoutParams(-1, -1))
        // الشريط السفلي الطافي (مخفي في الرئيسية)
        val snap = (dockItems ?: emptyList()).filter { !it.hidden }
        // No dock on the main menu, and none when every item is hidden.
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
        if (intent?.getBooleanExtra("showUpdate", false) == true) {
            // Removing the extra stops a later rebuild from reopening the update dialog. The 350
            // ms delay lets the new screen show first.
            intent?.removeExtra("showUpdate")
            UpdState(this).knownUpdate(installedVersionCode(this))?.let { u -> ui.postDelayed({ updateDialog(this, u, l) }, 350) }
        }
        // تقرير وردية معلّق الفتح
        if (pendingShiftOpen) { pendingShiftOpen = false; showShiftReport(this) }
        // فتح الطلبات لو طُلب من الـ Intent
        if (intent?.getBooleanExtra("showOrders", false) == true) {
            // Removed for the same reason as showUpdate: a later rebuild won't reopen the orders
            // screen.
            intent?.removeExtra("showOrders")
            ui.postDelayed({ storeOrdersScreen(this, l) }, 350)
        }
    }

    /**
     * An item in the floating dock. Items with hidden set are filtered out before the dock is
     * built.
     */
    inner class DockBtn(
        val t: String,
        val ic: Int,
        val primary: Boolean,
        val hidden: Boolean,
        val tail: String? = null,
        val f: () -> Unit
    )

    class NavEntry(val title: String, val key: String, val open: () -> Unit)

}
