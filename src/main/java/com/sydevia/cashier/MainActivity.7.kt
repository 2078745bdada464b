package com.sydevia.cashier

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity(), CloudHost {

    /**
     * Bound to the main looper so the delayed recheck runs on the UI thread.
     */
    private val ui = Handler(Looper.getMainLooper())
    private var licence: Licence? = null

    // ---------- رسالة الترخيص + تسجيل الدخول ----------
    // Picks a title, message and colour for the licence state, then lays out the
    // icon, heading, status text and action buttons.
    internal fun showLicence(l: Licence) {
        // No else branch, so every LState value must be listed here.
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
            // A blank reason drops the "reason:" suffix.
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
                // Unrecognised reasons, including blank, fall through to the no-connection
                // message.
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
        // -2 is WRAP_CONTENT and -1 is MATCH_PARENT.
        root.addView(brandTitle(20f), LinearLayout.LayoutParams(-2, -2).apply {
            bottomMargin = dp(12)
        })

        // Colour strip matching the state; its layout params are set after card() has added it.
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

                // Only a licence with canSell gets "Continue"; otherwise a full recheck is offered
                // in its place.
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
                    // Offered only while the local database is empty; after restoring, this same
                    // licence screen is shown again.
                    c.addView(
                        gbtn("استرجاع نسخة على جهاز جديد", ORANGE) { restoreScreen(l) { showLicence(l) } },
                        LinearLayout.LayoutParams(-1, dp(48)).apply { topMargin = dp(8) }
                    )
                }
                // Sign-out is always offered, whatever the state.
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
            // The callback is never removed, so every PENDING render queues another recheck after
            // 15 seconds.
            ui.postDelayed({
                // Identity check: runs only while this exact Licence object is still the current
                // one and the activity isn't finishing, so stale posts from earlier screens do
                // nothing.
                if (licence === l && !isFinishing) checkLicence()
            }, 15_000)
        }
    }

}
