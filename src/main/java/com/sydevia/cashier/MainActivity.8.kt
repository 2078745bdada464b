package com.sydevia.cashier

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

// This file shows one part of the MainActivity class: the sign-in screens for the
// first owner account, the user grid, and the password step, plus the avatar view
// they use. The members it relies on are declared in the other parts of the class:
//   val BLUE: Int
//   val RED: Int
//   val LABEL: Int
//   val LABEL2: Int
//   val cfg: Settings
//   val users: UserStore
//   fun dp(v: Int): Int
//   fun glass(i: Int, z: Boolean): Drawable
//   fun tv(t: String, size: Float, color: Int, bold: Boolean): TextView
//   fun page(): LinearLayout
//   fun show(v: View)
//   fun pressable(v: View)
//   fun card(vararg views: View): LinearLayout
//   fun gbtn(t: String, color: Int?, onClick: () -> Unit): TextView
//   fun field(hint: String, pw: Boolean): EditText
//   private fun forgotDialog(l: Licence, u: AppUser)
//   private fun login(l: Licence, name: String, pw: String, err: TextView)
//   fun showHome(l: Licence)
class MainActivity : AppCompatActivity(), CloudHost {
    var appUser: AppUser? = null
    var backAction: (() -> Unit)? = null

    // ============ مصادقة المستخدم/الكلمة ============
    // لا توجد حسابات تجريبية: أول تشغيل ينشئ فيه المستخدم «المالك».
    internal fun showUserLogin(l: Licence) {
        // With no users stored, this screen creates the first account as OWNER and ends here, so
        // the session and grid steps below never run on an empty store.
        if (users.count() == 0) {
            // أول تشغيل: إنشاء حساب المالك
            val u = field("اسم المستخدم")
            val p = field("كلمة المرور", pw = true)
            val err = tv("", 13f, RED)
            val b = page()
            val logo = android.widget.ImageView(this).apply { setImageResource(com.sydevia.cashier.R.mipmap.ic_launcher) }
            b.addView(logo, LinearLayout.LayoutParams(dp(72), dp(72)).apply { bottomMargin = dp(8) })
            b.addView(brandTitle(this, 20f), LinearLayout.LayoutParams(-2, -2).apply { bottomMargin = dp(12) })
            b.addView(card(
                tv("إعداد أول مستخدم", 20f, LABEL, true),
                tv("أنشئ حساب المالك. يمكنك إضافة الكاشير والمديرين بعد ذلك، أو ربط الجهاز بنسخة ويندوز لجلب المستخدمين.", 14f, LABEL2),
                tv("اسم المستخدم", 13f, LABEL2), u, tv("كلمة المرور", 13f, LABEL2), withEye(this@MainActivity, p), err,
                gbtn("إنشاء حساب المالك", BLUE) {
                    // A false result from add keeps the form open with the hint below. On success,
                    // login reuses the same typed name and password.
                    if (users.add(u.text.toString(), p.text.toString(), Role.OWNER)) {
                        // The error is cleared first so that only a message set by login remains
                        // visible.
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
            appUser = autoUser; Permissions.setUser(autoUser); showHome(l); return
        }
        // آخر مستخدم: خطوة كلمة المرور مباشرة، وإلا شبكة المستخدمين
        val last = users.list().firstOrNull { it.username == cfg.lastUser }
        if (last != null) showPasswordStep(l, last) else showUserGrid(l)
    }

    internal fun avatar(u: AppUser, size: Int): android.view.View {
        // A missing photo, or bytes that fail to decode (a null result or a throw), leaves bm null
        // and falls back to the letter badge.
        val bm = u.photo?.let { bytes ->
            try {
                android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            } catch (_: Throwable) { null }
        }
        if (bm != null) {
            val scaled = android.graphics.Bitmap.createScaledBitmap(bm, size, size, true)
            // This builds a round crop. The opaque circle is drawn first, then SRC_IN keeps the
            // photo only where the circle is, so swapping the two draws loses the mask. For size
            // 128 px, r is 64 and the circle fills the square.
            val out = android.graphics.Bitmap.createBitmap(size, size, android.graphics.Bitmap.Config.ARGB_8888)
            val canvas = android.graphics.Canvas(out)
            val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG)
            val r = size / 2f
            canvas.drawCircle(r, r, r, paint)
            paint.xfermode = android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_IN)
            canvas.drawBitmap(scaled, 0f, 0f, paint)
            return android.widget.ImageView(this).apply { setImageBitmap(out) }
        }
        return TextView(this).apply {
            // The size is in pixels: a 128 px avatar gets a letter of about 53 px. An empty
            // username gives an empty badge.
            text = u.username.take(1).uppercase(); setTextSize(TypedValue.COMPLEX_UNIT_PX, size / 2.4f)
            setTextColor(Color.WHITE); typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.CENTER
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(BLUE) }
        }
    }

    // شاشة اختيار المستخدم: صور بأسماء كبيرة + بحث إذا كانوا كثر
    internal fun showUserGrid(l: Licence, filter: String = "") {
        // The grid screen sets no back handler of its own.
        backAction = null
        val all = users.list()
        // A blank filter lists everyone. Otherwise it keeps names containing the filter, ignoring
        // case.
        val list = all.filter { filter.isBlank() || it.username.contains(filter, true) }
        val b = page(); b.gravity = Gravity.TOP; b.setPadding(dp(20), dp(48), dp(20), dp(20))
        val logo = android.widget.ImageView(this).apply { setImageResource(com.sydevia.cashier.R.mipmap.ic_launcher) }
        b.addView(logo, LinearLayout.LayoutParams(dp(60), dp(60)).apply { bottomMargin = dp(6) })
        b.addView(brandTitle(this, 18f), LinearLayout.LayoutParams(-2, -2).apply { bottomMargin = dp(16) })
        b.addView(tv("من يستخدم الكاشير؟", 22f, LABEL, true).apply { gravity = Gravity.CENTER; textAlignment = View.TEXT_ALIGNMENT_CENTER })
        b.addView(tv("اختر اسمك ثم أدخل كلمة المرور", 14f, LABEL2).apply {
            gravity = Gravity.CENTER; textAlignment = View.TEXT_ALIGNMENT_CENTER; setPadding(0, dp(4), 0, dp(14))
        })
        // This tests all rather than the filtered list, so the search field stays even when a
        // filter leaves 8 or fewer matches.
        if (all.size > 8) {
            val s = field("بحث عن مستخدم")
            s.setText(filter)
            // The editor action rebuilds the whole screen with the typed text as the filter.
            // Returning true consumes the event.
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
                    maxLines = 1; isSingleLine = true; ellipsize = android.text.TextUtils.TruncateAt.END
                    setPadding(0, dp(8), 0, 0)
                }, LinearLayout.LayoutParams(-1, -2))
            }
            // Weighted columns with width 0 share the row evenly, giving three equal cells.
            grid.addView(cell, GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED, 1f), GridLayout.spec(GridLayout.UNDEFINED, 1f)).apply { width = 0; setMargins(dp(5), dp(5), dp(5), dp(5)) })
        }
        val sc = android.widget.ScrollView(this).apply { addView(grid); isVerticalScrollBarEnabled = false }
        // Height 0 with weight 1 lets the scroll area take whatever height is left below the
        // header.
        b.addView(sc, LinearLayout.LayoutParams(-1, 0, 1f))
        show(b)
    }

    // خطوة كلمة المرور للمستخدم المختار (صورته كبيرة + حقل الكلمة)
    internal fun showPasswordStep(l: Licence, u: AppUser) {
        val p = field("كلمة المرور", pw = true); val err = tv("", 13f, RED)
        val peek = withEye(this, p)
        val b = page()
        val logo = android.widget.ImageView(this).apply { setImageResource(com.sydevia.cashier.R.mipmap.ic_launcher) }
        b.addView(logo, LinearLayout.LayoutParams(dp(52), dp(52)).apply { bottomMargin = dp(4) })
        b.addView(brandTitle(this, 16f), LinearLayout.LayoutParams(-2, -2).apply { bottomMargin = dp(14) })
        val ring = FrameLayout(this).apply {
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setStroke(dp(2), BLUE) }
            setPadding(dp(4), dp(4), dp(4), dp(4))
            addView(avatar(u, dp(88)), FrameLayout.LayoutParams(dp(88), dp(88), Gravity.CENTER))
        }
        // The 98 dp ring leaves room around the 88 dp avatar for 4 dp of padding on each side plus
        // the 2 dp stroke.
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
                login(l, u.username, p.text.toString(), err)
                // The shake depends on login having set a non-empty error by the time it returns.
                if (err.text.isNotEmpty()) shake()
            },
            gbtn("اختيار مستخدم آخر", null) { showUserGrid(l) }
        ), LinearLayout.LayoutParams(-1, -2))
        // The recovery link appears only when cfg.signedIn is true.
        if (cfg.signedIn) b.addView(tv("نسيت كلمة المرور؟", 14f, BLUE, true).apply {
            setPadding(dp(12), dp(10), dp(12), dp(10)); pressable(this); setOnClickListener { forgotDialog(l, u) }
        }, LinearLayout.LayoutParams(-2, -2))
        show(b)
    }

}
