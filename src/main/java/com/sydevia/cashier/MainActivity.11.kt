package com.sydevia.cashier

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

// ============================================================================
//  الواجهة + التنقل
// ============================================================================

class MainActivity : AppCompatActivity(), CloudHost {

    lateinit var cfg: Settings

    private var appUser: AppUser? = null
    private var licence: Licence? = null

    // ── بحث بالكاميرا ────────────────────────────────────────────
    internal var pendingScan: ((String) -> Unit)? = null
    internal var pendingScanResult: ((String) -> Unit)? = null
    internal var pendingShiftOpen = false
    private var lastLicenceCheckAt: Long = 0L

    internal val scanLauncher: ActivityResultLauncher<ScanOptions> = registerForActivityResult(ScanContract()) { result ->
        val callback = pendingScanResult
        pendingScanResult = null
        val code = result.contents
        if (callback != null && code != null) callback(code)
    }
    private val cameraLauncher: ActivityResultLauncher<Void?> =
        registerForActivityResult(ActivityResultContracts.TakePicturePreview()) { }

    private var backAction: (() -> Unit)? = null
    /**
     * -1 means the home screen with no tab selected. Back from any tab returns here.
     */
    private var tab = -1
    private var night = false

    // خانة في محتوى القائمة: قيمة كبيرة وتحتها عنوان صغير
    private fun menuContentCell(context: Context, color: Int, hint: Int, sub: String, title: String): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        addView(tv(title, 24f, color, true))
        addView(tv(sub, 12f, hint))
    }

    private fun tabBar(l: Licence): View {
        // Each target is also an index into the hide-key list below, so the keys must stay in
        // target order 0..6. The returns tab (3) additionally needs canReturn().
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
            // Width 0 with weight 1 gives every visible tab an equal share of the bar, whatever
            // the label length.
            bar.addView(cell, LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f
            ))
        }
        return bar
    }

    override fun onBackPressed() {
        // A screen-specific back handler wins, but only while a licence is loaded. Next, an open
        // tab goes back to home. On home, exit needs confirmation. Without a licence or user,
        // default back handling applies.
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

    private fun pill(t: String, c: Int): TextView = tv(t, 11.5f, c, true).apply { background = fill(al(c, if (night) 0.24f else 0.15f), 20); setPadding(dp(10), dp(3), dp(10), dp(3)) }
    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) { super.onRequestPermissionsResult(requestCode, permissions, grantResults); if (requestCode == 8) { val cb = pendingScan; pendingScan = null; val granted = grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED; if (granted && cb != null) scanBarcodeNow(cb) else Toast.makeText(this, "لا يمكن مسح الباركود بدون إذن الكاميرا. اكتب الكود يدويا.", Toast.LENGTH_LONG).show() }
        // Request code 10 is the photo capture, matching 8 for barcode scanning above. The pending
        // flag is reset whether or not permission was granted.
        if (requestCode == 10) {
            val pending = pendingCameraShot
            pendingCameraShot = false
            val granted = grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
            if (granted && pending) cameraLauncher.launch(null) else Toast.makeText(this, "لا يمكن التقاط صورة بدون إذن الكاميرا. يمكنك الاختيار من المعرض.", Toast.LENGTH_LONG).show()
        }
    }

    private var pendingCameraShot = false

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The flag is set first and cleared only when a user and licence exist. Otherwise the
        // request stays queued in pendingShiftOpen.
        if (intent.getBooleanExtra("open_shift", false)) {
            // لو مفيش جلسة لسه، الطلب بيفضل معلّق في pendingShiftOpen
            pendingShiftOpen = true
            val u = appUser
            val l = licence
            if (u != null && l != null) {
                pendingShiftOpen = false
                showShiftReport(this)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // مزامنة الجهاز المرافق أول ما التطبيق يرجع للواجهة
        if (::cfg.isInitialized) companionSync.onForeground()
        storeClaimOnStart(this)
        // Cheap licence recheck after resume, so a licence that can no longer
        // sell is noticed even if the app was left in background.
        recheckLicenceOnResume()
    }

    /**
     * Runs at most once a minute, and only while signed in. The timestamp is set before the thread
     * starts, so a quick second resume cannot start a parallel check. A failed check yields null
     * and leaves the current licence alone. A licence is swapped in only when it can no longer
     * sell.
     */
    private fun recheckLicenceOnResume() {
        if (!::cfg.isInitialized || !cfg.signedIn) return
        // Keep quota low: at most one check a minute.
        if (System.currentTimeMillis() - lastLicenceCheckAt < 60_000L) return
        lastLicenceCheckAt = System.currentTimeMillis()
        Thread {
            // Any Throwable, including network errors, counts as "no answer".
            val updated = try { LicenceService(this, cfg, fb).check() } catch (_: Throwable) { null }
            if (updated != null && !updated.canSell) runOnUiThread {
                licence = updated
                showLicence(updated)
            }
        }.apply { isDaemon = true }.start()
    }

    internal fun featureLocked(f: String): Boolean = AccessCtl.current.featureBlocked(f)
    /**
     * A blank reason adds nothing, leaving just the fixed sentence.
     */
    internal fun lockedText(f: String): String {
        val reason = AccessCtl.current.featureReason(f)
        return "تم إيقاف هذه الميزة لمتجرك من Tillwise." + if (reason.isBlank()) "" else " السبب: $reason"
    }
    internal fun lockedCard(f: String): View = card(tv("الميزة موقوفة", 17f, RED, true), tv(lockedText(f), 14f, LABEL2, false))
    internal fun lockedDialog(f: String) {
        val dialog = AlertDialog.Builder(this).setMessage(lockedText(f)).setPositiveButton("حسناً", null).create()
        // Night mode uses a dark fill instead of white, with the same 28 corner radius as other
        // cards.
        dialog.window?.setBackgroundDrawable(fill(if (night) 0xFF1C1C22.toInt() else Color.WHITE, 28))
        dialog.show()
    }

    // بعد تسجيل الدخول بنسحب أصناف متجر الأونلاين مرة واحدة
    private fun firstRunStorePull() {
        if (!cfg.signedIn || cfg.localId.isBlank()) return
        if (db.meta("store.autopull") == "1") return
        db.setMeta("store.autopull", "1")
        Thread {
            val result = try { StorePull(this, fb).pullMissing() } catch (e: Exception) { "" }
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

}
