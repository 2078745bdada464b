/*
 * Builds the home-screen card that shows sync status with the computer app. It starts the
 * companion sync loop, triggers a tick, then reads the state, showing BUSY while a sync is
 * running. It derives the title and detail text from counters held by companionSync and the
 * pending count from engine. It then hands the text views and the dot to CompanionSync, so they
 * can be updated after the card is built. The card is wrapped in a dismiss button only when the
 * state is NOT_JOINED, and dismissing it is saved in db meta.
 */
package com.sydevia.cashier

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout

// شريط حالة المزامنة مع تطبيق الكمبيوتر؛
// لمسه = "ربط" (إن لم يكن الربط تم) أو "زامن الآن".
fun MainActivity.companionStrip(l: Licence): View? {
    val cs = companionSync
    cs.startLoop()
    // The tick runs before state and running are read below, so the card is built from the values
    // after that check.
    cs.tick()
    val state = if (cs.running) CompanionSync.State.BUSY else cs.state   // أثناء المزامنة الجارية تُعرض حالة "مشغول"
    // أخفاها المستخدم يدويًا؟
    if (state == CompanionSync.State.NOT_JOINED && db.meta("dismiss.companion.notJoined") == "1") return null
    // If reading the pending list throws, the count shows as 0, so the card still renders.
    val pending = runCatching { engine.pending().size }.getOrDefault(0)
    val (stateText, detailText) = CompanionSync.label(state, pending, cs.pulled, cs.pushed, cs.lastOkMs, cs.err)
    val titleColor = if (night) LABEL else Color.parseColor("#2A1C0E")
    val detailColor = if (night) LABEL2 else Color.parseColor("#5B4630")
    val card = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        background = cardOutline(22); setPadding(dp(14), dp(11), dp(14), dp(11))
        pressable(this)
        contentDescription = "حالة المزامنة: $stateText"
        setOnClickListener {
            // The click uses the state captured when the card was built, not any later state
            // pushed through attach.
            if (state == CompanionSync.State.NOT_JOINED) lanScreen(l)     // إعداد الربط
            else { companionSync.tick(true); toast("بيزامن مع الكمبيوتر…") }      // مزامنة إجبارية
        }
    }
    val dot = View(this).apply { background = fill(toneColor(state), 6) }
    card.addView(dot, LinearLayout.LayoutParams(dp(10), dp(10)).apply { marginEnd = dp(10) })
    val block = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    val tvState = tv(stateText, 14f, titleColor, true).also { block.addView(it) }
    val tvDetail = tv(detailText, 11.5f, detailColor).also { block.addView(it) }
    card.addView(block, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    card.addView(tv(if (state == CompanionSync.State.NOT_JOINED) "ربط" else "زامن الآن", 12.5f, ACCENT, true).apply {
        setPadding(dp(8), dp(2), dp(2), dp(2))
    })
    // After attach, CompanionSync holds these views, so the text and dot colour can change without
    // rebuilding the card.
    cs.attach(tvState, tvDetail, dot)
    // × يُخفي البطاقة ويحفظ ذلك ثم يعيد رسم الرئيسية
    return if (state == CompanionSync.State.NOT_JOINED) dismissWrap(card, "إخفاء البطاقة") {
        db.setMeta("dismiss.companion.notJoined", "1")
        // The home screen is redrawn only if a licence is currently held; after a redraw, the
        // saved meta flag makes companionStrip return null.
        licence?.let { showHome(it) }
    } else card
}

// لون النقطة حسب النغمة (0 أخضر / 1 ذهبي / غير ذلك أحمر)
fun MainActivity.toneColor(s: CompanionSync.State): Int = when (CompanionSync.tone(s)) {
    // Tone 0 gives GREEN and tone 1 gives ACCENT; every other tone value gives RED.
    0 -> GREEN; 1 -> ACCENT; else -> RED
}

// يلفّ بطاقة في إطار يحوي زر × صغيرًا في الزاوية العلوية
fun MainActivity.dismissWrap(card: View, desc: String, onDismiss: () -> Unit): View {
    val wrap = FrameLayout(this)
    wrap.addView(card, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    wrap.addView(tv("✕", 16f, LABEL2, true).apply {
        gravity = Gravity.CENTER; contentDescription = desc; tag = "dismissX"
        setOnClickListener { onDismiss() }
    }, FrameLayout.LayoutParams(dp(44), dp(44), Gravity.END or Gravity.TOP))
    return wrap
}
