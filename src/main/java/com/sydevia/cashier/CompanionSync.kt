package com.sydevia.cashier

import android.view.View
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Syncs this phone with the shop computer over the LAN: pushes what is
 * pending, pulls what the computer has, and shows the outcome on a live
 * card.
 */
class CompanionSync(private val act: MainActivity) {

    /** The sync's state as shown on the live card. */
    enum class State {
        NEW,        // nothing tried yet
        NOT_JOINED, // this phone is not joined to the computer
        BUSY,       // a tick is running right now
        STALE,      // the computer rejected the key
        OFFLINE,    // the tick failed: computer not reachable or another error
        BLOCKED,    // reachable but nothing was pushed while events are pending
        SYNCED      // reachable and what was pending got pushed
    }

    private val lan = LanSync(act)
    @Volatile internal var running = false
    @Volatile var state = State.NEW
    @Volatile var err = ""
    @Volatile var lastOkMs = 0L
    @Volatile var pushed = 0
    @Volatile var pulled = 0
    private var liveHead: TextView? = null
    private var liveDetail: TextView? = null
    private var liveDot: View? = null
    @Volatile private var loopStarted = false
    @Volatile private var lastTryMs = 0L
    @Volatile internal var failures = 0   // consecutive failed ticks

    fun startLoop() {
        // one loop: it schedules its next run only after the current tick call
        if (loopStarted) return
        loopStarted = true
        val loop = object : Runnable {
            override fun run() {
                // Signing out ends the loop and clears the flag, so startLoop can start it again.
                if (!act.cfg.signedIn) { loopStarted = false; return }
                tick()
                act.ui.postDelayed(this, EVERY_MS)
            }
        }
        act.ui.postDelayed(loop, 4_000L) // first tick shortly after start
    }

    fun onForeground() {
        if (!act.cfg.signedIn) return
        // nothing to dial if this phone never joined — say so
        if (!lan.joined) { state = State.NOT_JOINED; paint(); return }
        if (running) return
        // coming back to the app starts fresh instead of waiting out the backoff
        failures = 0
        tick(force = true)
    }

    fun tick(force: Boolean = false) {
        if (!act.cfg.signedIn) return
        if (!lan.joined) { state = State.NOT_JOINED; paint(); return }
        if (running) return
        val now = System.currentTimeMillis()
        // A forced tick skips the backoff wait but still sets lastTryMs.
        if (!force && now - lastTryMs < gapAfter(failures)) return // too soon after the last try
        lastTryMs = now
        running = true
        paint()
        Thread {
            // what stood in pending before the push
            var hadPending = 0
            var pushedNow = 0
            var pushErr = ""
            var applied = 0
            // "" when the tick went through, "stale" for a rejected key, else the failure reason
            val outcome: String = try {
                hadPending = act.engine.pending().size
                if (hadPending > 0) {
                    pushedNow = lan.push()
                    pushErr = lan.lastError
                }
                // The pull still runs when the push returned 0. A push that throws skips it.
                applied = lan.pullResult().applied
                ""
            } catch (ex: LanSync.StaleKey) {
                "stale"
            } catch (ex: Exception) {
                // An exception without a message still gives a non-empty outcome.
                ex.message ?: "offline"
            }
            val t = System.currentTimeMillis()
            // Cleared before paint so the card shows the result instead of BUSY.
            running = false
            // backoff grows on a failed tick and on a tick that pushed nothing
            // while events were pending
            failures = if (outcome == "" && (pushedNow > 0 || hadPending == 0))
                0 else failures + 1
            // set state and stamps before paint so the same paint shows them
            when {
                // Stale must be checked before the general failure branch, because "stale" is also
                // a non-empty outcome.
                outcome == "stale" -> {
                    state = State.STALE
                    err = outcome
                }
                outcome != "" -> {
                    // Stale and offline leave lastOkMs, pulled and pushed as they were, so the
                    // card still shows the last good sync.
                    state = State.OFFLINE
                    err = outcome
                }
                // reached the computer but nothing got pushed while events stand
                pushedNow == 0 && hadPending > 0 -> {
                    state = State.BLOCKED
                    // The computer was reached, so this counts as a sync time even though nothing
                    // was pushed.
                    lastOkMs = t
                    pulled = applied
                    pushed = 0
                    err = pushErr
                }
                else -> {
                    state = State.SYNCED
                    lastOkMs = t
                    pulled = applied
                    pushed = pushedNow
                    err = ""
                }
            }
            paint()
            // data came in while the cashier may be looking at the home — refresh it, while a user is logged in
            if (outcome == "" && applied > 0) {
                act.licence?.let { c ->
                    if (act.tab == -1 && act.cart.isEmpty()) {
                        act.ui.post { if (act.appUser != null) act.showHome(c) }
                    }
                }
            }
        }.apply { isDaemon = true; start() }
    }

    internal fun attach(h: TextView, d: TextView, dot: View) {
        liveHead = h; liveDetail = d; liveDot = dot
    }

    private fun paint() {
        // Nothing is drawn until attach gives the views.
        val h = liveHead ?: return
        val d = liveDetail ?: return
        // BUSY is never stored in state. It comes only from running.
        val x = if (running) State.BUSY else state
        // Pending is read again after the push, so SYNCED can show events that arrived meanwhile.
        // A failed read counts as 0.
        val pending = runCatching { act.engine.pending().size }.getOrDefault(0)
        val (head, detail) = label(x, pending, pulled, pushed, lastOkMs, err)
        val dot = act.toneColor(x)
        // Paint also runs on the worker thread, so view writes go through the UI handler.
        act.ui.post {
            h.text = head
            d.text = detail
            liveDot?.background = act.fill(dot, 6)
        }
    }

    companion object {
        // how often the loop ticks
        const val EVERY_MS = 3 * 60_000L
        // after a try, do not start another (unless forced) for at least this long
        const val MIN_GAP_MS = 15_000L
        // cap for the backoff wait
        const val BACKOFF_MAX_MS = 4 * 60_000L
        /** The wait after `failures` consecutive failed ticks: minimum gap,
         *  doubling, capped. */
        fun gapAfter(failures: Int): Long {
            if (failures <= 0) return MIN_GAP_MS
            // Caps the doubling count so the wait cannot overflow. With 15 s: 1 failure gives 30
            // s, 2 give 60 s, 3 give 120 s, and 4 or more hit the 240 s cap.
            val steps = failures.coerceAtMost(8)
            var g = MIN_GAP_MS
            repeat(steps) { g *= 2 }
            return g.coerceAtMost(BACKOFF_MAX_MS)
        }
        /**
         * A zero or negative stamp gives an empty time.
         */
        fun clock(ms: Long): String = if (ms <= 0) ""
            else SimpleDateFormat("HH:mm", Locale.US).format(Date(ms))

        /** Head and detail text for the live card. */
        fun label(
            s: State, pending: Int, pulled: Int, pushed: Int, lastOkMs: Long,
            reason: String = ""
        ): Pair<String, String> = when (s) {
            State.NEW -> "مربوط بالكمبيوتر" to
                "المزامنة بتبدأ لوحدها"
            State.NOT_JOINED -> "مش مربوط بالكمبيوتر" to
                "اربط التليفون بالكمبيوتر: تشوف مبيعات المحل، " +
                "واللي تبيعه من التليفون يوصل له"
            State.BUSY -> "بيزامن مع الكمبيوتر…" to
                "لحظة، بيقرأ الجديد ويكتب اللي عندك"
            State.STALE -> "المفتاح قديم" to
                "امسح رمز الكمبيوتر تاني عشان الربط يرجع"
            State.OFFLINE -> "الكمبيوتر مش موجود على الشبكة" to
                (if (lastOkMs == 0L) "لسه ما اتزامنش ولا مرة"
                 else "آخر مزامنة ${clock(lastOkMs)}")
            State.BLOCKED -> {
                "على التليفون $pending مستنية تطلع للكمبيوتر" to
                    // the generic text only when the caller gave no reason
                    (reason.ifBlank {
                        "الكمبيوتر لسه ما جهّزش مكان للأحداث. افتح شاشة الربط على الكمبيوتر مرة واحدة."
                    })
            }
            State.SYNCED -> (if (pending > 0)
                "على التليفون $pending مستنية تطلع للكمبيوتر"
                else "متزامن مع الكمبيوتر") to
                "استقبل $pulled · بعت $pushed · ${clock(lastOkMs)}"
        }

        /** Card tone: 0 when synced, 1 while new, not joined or busy, 2 for a problem. */
        fun tone(s: State): Int = when (s) {
            State.SYNCED -> 0
            State.NEW, State.NOT_JOINED, State.BUSY -> 1
            else -> 2
        }
    }
}
