package com.sydevia.cashier

import android.os.SystemClock
import java.util.Date

object ClockGuard {
    const val SERVER_SKEW_MS = 24L * 3600_000
    const val MAX_OFFLINE_AGE_MS = 14L * 86_400_000  // حدّ عمر الساعة المعتمدة بلا إنترنت
    const val CLOCK_TOLERANCE_MS = 60_000L           // سماحية تراجع الساعة

    // مصادر الوقت الحالي
    internal var wallNow: () -> Long = { System.currentTimeMillis() }
    internal var monoNow: () -> Long = { SystemClock.elapsedRealtime() }

    /** الوقت الفعّال، ومؤشر هل رجعت ساعة الجهاز إلى الوراء عن آخر علامة. */
    fun effectiveNow(st: ClockStore): Pair<Date, Boolean> {
        val wall = wallNow(); val mono = monoNow()
        val mark = st.markMs
        if (mark <= 0L) { // أول تشغيل: تسجيل العلامة
            st.markMs = wall; st.markElapsedMs = mono
            return Date(wall) to false
        }
        val behind = wall < mark - CLOCK_TOLERANCE_MS
        val eff = if (behind) mark + (mono - st.markElapsedMs).coerceAtLeast(0L) else wall
        st.markMs = eff; st.markElapsedMs = mono
        return Date(eff) to behind
    }

    /** يعتمد وقت الخادم علامةً ويسجّله وقتاً لآخر اتصال. */
    fun noteServerTime(st: ClockStore, serverMs: Long) {
        if (serverMs <= 0) return
        st.markMs = serverMs; st.markElapsedMs = monoNow(); st.lastOnlineMs = serverMs
    }
    fun noteOnline(st: ClockStore, ms: Long) { st.lastOnlineMs = ms }

    /** بلغ عمر الساعة حدّاً لا تُؤتمَن عنده → يلزم اتصال مع الخادم. */
    fun needsOnline(st: ClockStore, nowMs: Long): Boolean =
        st.lastOnlineMs > 0 && nowMs - st.lastOnlineMs > MAX_OFFLINE_AGE_MS
}
