package com.sydevia.cashier

import android.annotation.SuppressLint
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import java.util.ArrayList

@SuppressLint("SetTextI18n")
@Suppress(
  "NAME_SHADOWING",
  "ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE",
  "MapGetWithNotNullAssertionOperator",
  "UNCHECKED_CAST",
)
class MainActivity : AppCompatActivity(), CloudHost {
  internal var appUser: AppUser? = null
  private var night = false
  private val cart = ArrayList<CartLine>()
  private var tab = 0

  // Builds the main menu screen: the sales summary, the companion strip, the quick-sell card,
  // the grid of menu tiles and the account card.
  private fun menuContent(l: Licence, list: LinearLayout) {
    // ملخص مبيعات اليوم داخل البطاقة الرئيسية + شريط التكامل
    val start = java.util.Calendar.getInstance().apply { set(java.util.Calendar.HOUR_OF_DAY, 0); set(java.util.Calendar.MINUTE, 0); set(java.util.Calendar.SECOND, 0); set(java.util.Calendar.MILLISECOND, 0) }.time
    // The report covers local midnight today up to now, so the summary shows today's sales and
    // invoice count only.
    val rpt = ShiftCalc.compute(db, start, java.util.Date())
    // لون داكن صريح للنهار
    val cMain  = if (night) LABEL  else Color.parseColor("#2A1C0E")
    val cSub   = if (night) LABEL2 else Color.parseColor("#5B4630")
    val sumBar = LinearLayout(this).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
      background = cardOutline(22)
      setPadding(dp(16), dp(14), dp(16), dp(14))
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
      setOnClickListener { tab = 0; showHome(l) }
      addView(icon(R.drawable.ic_cart, Color.WHITE, 40), LinearLayout.LayoutParams(dp(44), dp(44)).apply { marginEnd = dp(14) })
      addView(LinearLayout(this@MainActivity).apply {
        orientation = LinearLayout.VERTICAL
        addView(tv("\u0628\u064a\u0639 \u0633\u0631\u064a\u0639", 22f, Color.WHITE, true))
        // The subtitle reflects the cart size at build time and does not update as lines are
        // added.
        addView(tv(if (cart.isEmpty()) "\u0627\u0628\u062f\u0623 \u0643\u0627\u0634\u064a\u0631: \u0627\u0645\u0633\u062d \u0623\u0648 \u0627\u062e\u062a\u0627\u0631 \u0635\u0646\u0641" else "\u0641\u064a ${cart.size} \u0635\u0646\u0641 \u0641\u064a \u0627\u0644\u0633\u0644\u0629\u060c \u0643\u0645\u0651\u0644 \u0627\u0644\u0628\u064a\u0639", 12.5f, Color.WHITE))
      }, LinearLayout.LayoutParams(0, WRAP, 1f))
    }
    list.addView(quick, LP(MATCH, WRAP).apply { bottomMargin = dp(12) })
    }

    // عناصر القائمة: كل عنصر يظهر فقط إن كانت ميزته متاحة ومسموحاً بها
    class Mi(val t: String, val ic: Int, val show: Boolean, val f: () -> Unit)
    // Visibility is evaluated once while the menu is built. Permission or feature changes only
    // take effect when this screen is rebuilt.
    val items = listOf(
      Mi("اليوم والخزينة", R.drawable.ic_stock,
        !featureLocked("treasury") && !Permissions.isHidden("shell.menu.cash")) { setTab(6); showHome(l) },
      Mi("المنتجات والمخزون", R.drawable.ic_box,
        !featureLocked("products") && !Permissions.isHidden("shell.menu.inventory")) { setTab(1); showHome(l) },
      Mi("الفواتير", R.drawable.ic_inbox,
        !featureLocked("invoices") && !Permissions.isHidden("shell.menu.invoices")) { setTab(4); showHome(l) },
      Mi("فواتير معلّقة", R.drawable.ic_clock,
        !featureLocked("invoices") && !Permissions.isHidden("sales.heldInvoices")) { setTab(2); showHome(l) },
      Mi("المرتجعات", R.drawable.ic_return,
        Permissions.canReturn() && !featureLocked("returns")) { setTab(3); showHome(l) },
      Mi("العملاء", R.drawable.ic_people,
        !featureLocked("customers") && !Permissions.isHidden("shell.menu.customers")) { setTab(5); showHome(l) },
      Mi("سجل النشاط", R.drawable.ic_activity,
        Permissions.canSeeActivity() && !featureLocked("activityLog")) { showActivity(this, l) },
      Mi("التقارير", R.drawable.ic_eye,
        (Permissions.can("reports.daily") || Permissions.can("reports.stock") || Permissions.can("reports.expenses")) &&
        !Permissions.isHidden("shell.menu.reports")) { showReports(this, l) },
      Mi("الموردين", R.drawable.ic_tag,
        Permissions.can("inventory.edit") && !Permissions.isHidden("shell.menu.suppliers")) { showSuppliers(this, l) },
      Mi("المصروفات", R.drawable.ic_send,
        !featureLocked("treasury") && !Permissions.isHidden("shell.menu.cash")) { showExpenses(this, l) },
      Mi("صلاحيات الموظفين", R.drawable.ic_eye_off,
        appUser?.role == Role.OWNER && !Permissions.isHidden("permissions.employeePermissions")) { showPermissions(this, l) },
      Mi("رواتب الموظفين", R.drawable.ic_people,
        appUser?.role == Role.OWNER && !Permissions.isHidden("permissions.employeeSalaries")) { showSalaries(this, l) },
      Mi("تقرير الوردية", R.drawable.ic_bell, true) { showShiftReport(this) },
      Mi("المتجر الإلكتروني", R.drawable.ic_link, true) { siteScreen(this, l) })
    // Hidden items are dropped before layout, so the grid has no gaps and the tile index alone
    // decides the row and column.
    val visible = items.filter { it.show }
    // Column count is how many 104dp tiles fit across the screen, clamped to 3..5. For example,
    // 1080px at density 3 gives 1080 / 312 = 3, and 2400px gives 7, which is capped to 5.
    val cols = (resources.displayMetrics.widthPixels / dp(104)).coerceIn(3, 5)
    var row: LinearLayout? = null
    visible.forEachIndexed { i, m ->
      if (i % cols == 0) {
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
      // Every column except the last gets an end margin, so the last tile in a row sits flush with
      // the card edge.
      row?.addView(tile, LinearLayout.LayoutParams(0, WRAP, 1f).apply { if (i % cols != cols - 1) marginEnd = dp(10) })
    }
    // خلايا فارغة لإكمال الصف
    if (visible.size % cols != 0) row?.apply {
      for (j in visible.size % cols until cols) {
        // Fillers are 1px tall so they take width without stretching the row's height.
        addView(View(this@MainActivity), LinearLayout.LayoutParams(0, 1, 1f).apply { if (j != cols - 1) marginEnd = dp(10) })
      }
    }

    // بطاقة الحساب: الاسم والدور والتبديل
    val acct = if (cfg.email.isBlank())
      // When no email is set, the account card omits the email line.
      card(tv("الحساب", 12.5f, cSub, true), tv("${appUser?.username ?: ""} · ${appUser?.role?.ar ?: ""}", 15f, cMain, true))
    else
      card(tv("الحساب", 12.5f, cSub, true),
        tv("${appUser?.username ?: ""} · ${appUser?.role?.ar ?: ""}", 15f, cMain, true),
        tv(cfg.email, 12f, cSub))
    // The user, the permission state and the stored session user are all cleared before the user
    // grid is shown. This keeps the next user from starting with the previous user's rights.
    acct.addView(gbtn("تبديل المستخدم", null) { appUser = null; Permissions.setUser(null); cfg.sessionUser = ""; showUserGrid(l) }
      .apply { setTextColor(cMain) }, LP(MATCH, WRAP).apply { topMargin = dp(6) })
    acct.background = cardOutline(24)
    list.addView(acct, LP(MATCH, WRAP).apply { topMargin = dp(4) })
  }
}
