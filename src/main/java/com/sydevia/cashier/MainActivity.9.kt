package com.sydevia.cashier

import android.graphics.Color
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.sydevia.assistant.AssistantEngine

class MainActivity : AppCompatActivity(), CloudHost {

  internal var tab = 0
  internal var assistantEng: AssistantEngine? = null

  private var appUser: AppUser? = null
  private var screenKey: String? = null
  private val navStack = ArrayList<NavEntry>()
  internal var backAction: (() -> Unit)? = null

  internal var dockItems: List<DockBtn>? = null

  private fun login(l: Licence, name: String, pw: String, err: TextView) {
    val r = users.login(name, pw)
    when (r) {
      is UserStore.Result.Ok -> {
        // The user is set here, in Permissions and in cfg before showHome, so the home screen
        // already sees the role.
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
        // Primary buttons invert colours, with white icon and text on the blue fill.
        addView(icon(d.ic, if (d.primary) Color.WHITE else BLUE, 22))
        addView(tv(d.t, 9.5f, if (d.primary) Color.WHITE else LABEL2, true).apply {
          gravity = Gravity.CENTER; textAlignment = View.TEXT_ALIGNMENT_CENTER
        }, LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(2) })
        // A null or blank tail adds no third line.
        d.tail?.takeIf { it.isNotBlank() }?.let { t ->
          addView(tv(t, 10f, if (d.primary) Color.WHITE else LABEL, true).apply {
            gravity = Gravity.CENTER; isSingleLine = true
            textDirection = View.TEXT_DIRECTION_LTR // الأرقام الإنجليزية داخل الشريط العربي
          }, LinearLayout.LayoutParams(-2, -2))
        }
      }
      action.addView(c, FrameLayout.LayoutParams(-1, -2))
      // Zero width with weight 1 gives every visible button an equal share of the row.
      row.addView(action, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = dp(4); marginEnd = dp(4) })
    }
    return row
  }

  // عرض شاشة الرئيسية مع الشريط السفلي للأزرار الظاهرة.
  internal fun showWithDock(v: View, dock: List<DockBtn>) {
    // Home becomes the stack root. Clearing navStack means back navigation cannot return to
    // screens opened before home.
    screenKey = "home"; navStack.clear()
    val wrap = FrameLayout(this).apply {
      addView(v, FrameLayout.LayoutParams(-1, -1))
      val vis = dock.filter { !it.hidden }
      if (vis.isNotEmpty()) {
        // Added after the content, so the dock draws over its bottom edge. With every button
        // hidden, no bar is added at all.
        addView(dockBar(vis), FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM).apply {
          marginStart = dp(16); marginEnd = dp(16); bottomMargin = dp(10)
        })
      }
    }
    show(wrap)
  }

}
