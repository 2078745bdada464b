package com.sydevia.cashier

import android.app.AlertDialog
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity(), CloudHost {

    /**
     * Timers are posted to this main-looper handler, so removeCallbacks must go through it too,
     * and their callbacks run on the UI thread.
     */
    private val ui = Handler(Looper.getMainLooper())
    private var licence: Licence? = null

    // Explains the reset flow; continuing re-verifies the Google account registered on this device.
    private fun forgotDialog(l: Licence, u: AppUser) {
        AlertDialog.Builder(this).setTitle("إعادة تعيين كلمة المرور")
            .setMessage("لإعادة تعيين كلمة مرور «${u.username}» سجّل الدخول من جديد لحساب جوجل المسجل على هذا الجهاز (${cfg.email}) بكلمة مروره. يحتاج هذا اتصالاً بالإنترنت. لا يمكن قراءة كلمة المرور القديمة، فقط تعيين واحدة جديدة.")
            .setPositiveButton("متابعة") { _, _ -> startResetVerify(u) }
            .setNegativeButton("إلغاء", null)
            .create().also { it.window?.setBackgroundDrawable(fill(if (night) 0xFF1C1C22.toInt() else Color.WHITE, 28)) }.show()
    }

    // Sets a new password for the given user (never reveals the old one).
    private fun resetPasswordDialog(u: AppUser) {
        // Length is checked first, then the match; the password is only reset once both pass.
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
        backupTick?.let { ui.removeCallbacks(it) }; backupTick = null
        ui.removeCallbacks(accessTick)
        backAction = null
        // A failed Google sign-out is ignored so the local state is still cleared.
        try { gsc()?.signOut() } catch (_: Exception) {}
        cfg.email = ""; cfg.gToken = ""; cfg.gTokenExp = 0L; cfg.cache = ""
        showSignIn()
    }

    // Signs out fully, drops the current user, session user and cart, then shows the licence screen.
    internal fun forcedSignOut(l: Licence) {
        ui.removeCallbacks(accessTick)
        try { gsc()?.signOut() } catch (_: Exception) {}
        cfg.email = ""; cfg.gToken = ""; cfg.gTokenExp = 0L; cfg.cache = ""
        // The user, session and cart are cleared so the next person starts empty.
        appUser = null; Permissions.user = null; cfg.sessionUser = ""; cart.clear()
        licence = l
        showLicence(l)
    }

    private fun toast(t: String) { Toast.makeText(this, t, Toast.LENGTH_SHORT).show() }

    private fun showMessage(t: String, sub: String?) {
        val col = page()
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; the subtitle is added only when it is not
        // null.
        col.addView(card(tv(t, 18f, LABEL, true).apply { gravity = Gravity.CENTER }).also { c -> sub?.let { c.addView(tv(it, 14f, LABEL2)) } },
            LinearLayout.LayoutParams(-1, -2))
        show(col)
    }

    // Re-verifies the device licence off the main thread. When `full` is true the session is
    // first refreshed silently.
    internal fun checkLicence(full: Boolean = false) {
        showBusy("جارٍ فحص ترخيص الجهاز...")
        // The check runs off the main thread; the result is applied back on the UI thread.
        Thread {
            // A failed refresh does not stop the licence check.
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
        backupTick?.let { ui.removeCallbacks(it) }; backupTick = null
        ui.removeCallbacks(accessTick)
        backAction = null
        try { gsc()?.signOut() } catch (_: Exception) {}
        cfg.email = ""; cfg.gToken = ""; cfg.gTokenExp = 0L; cfg.cache = ""
        showSignIn("تم حذف الحساب أو الجهاز من الإدارة. سجّل دخول من جديد، وكل بياناتك على التليفون زي ما هي.")
    }
}
