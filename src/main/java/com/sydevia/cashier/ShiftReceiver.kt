/*
 * Handles two broadcasts: on boot it only re-arms the shift alarm, and on the shift-report action
 * it builds a 12-hour sales summary and posts it as a notification. The report path runs in order:
 * it checks ShiftAlarm.notifyOn, ensures the channel exists, resolves the active branch, opens its
 * Db and computes a ShiftReport, then formats the text and notifies. In that path the finally
 * block re-arms the alarm after success, early returns and caught exceptions alike.
 */
package com.sydevia.cashier

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import androidx.core.app.NotificationCompat
import java.util.Date

/**
 * Listens for the shift-report alarm (and for boot, to re-arm it) and posts the
 * shift-report notification.
 */
class ShiftReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, i: Intent) {
        when (i.action) {
            Intent.ACTION_BOOT_COMPLETED -> {
                ShiftAlarm.schedule(ctx); return
            }
        }
        // Actions other than boot and this one return before the try, so they skip the re-arm in
        // finally.
        if (i.action != "com.sydevia.cashier.SHIFT_REPORT") return
        try {
            if (!ShiftAlarm.notifyOn(ctx)) return
            ensureChannel(ctx)
            // report covers the last 12 hours
            val now = Date(); val from = Date(now.time - 43_200_000L)
            // With no active branch the return still passes through finally, so the alarm is
            // re-armed.
            val b = Branches.ensureActive(ctx) ?: return
            val db = Db(ctx, b)
            val rep = ShiftCalc.compute(db, from, now)
            val cur = db.meta("shop.currency")?.takeIf { it.isNotBlank() } ?: "ج.م"

            val title = "تقرير الوردية"
            val text = if (rep.invoices == 0) "لا مبيعات في آخر 12 ساعة"
                       else "المبيعات ${fmt(rep.sales)} $cur · الربح ${fmt(rep.profit)} $cur"
            // The tax line is added only when rep.tax is above zero; ShiftReport derives tax as
            // sales minus net, floored at 0.
            val big = text + "\n" + "الفواتير: ${rep.invoices} · الخصومات: ${fmt(rep.discount)} $cur" +
                if (rep.tax > 0) "\nالضريبة المحصلة: ${fmt(rep.tax)} $cur" else ""

            val open = PendingIntent.getActivity(
                ctx, 8, Intent(ctx, MainActivity::class.java).putExtra("open_shift", true),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            val notif = NotificationCompat.Builder(ctx, "shift_reports")
                .setSmallIcon(R.drawable.ic_stat_app)
                .setLargeIcon(BitmapFactory.decodeResource(ctx.resources, R.drawable.ic_app))
                .setColor(0xFF007AFF.toInt())
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(NotificationCompat.BigTextStyle().bigText(big))
                .setContentIntent(open)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .build()
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Reusing one id makes each report replace the previous notification rather than
            // stack.
            nm.notify(42, notif)
        } catch (_: Exception) {
            // never crash the alarm loop — just re-arm below
        } finally {
            ShiftAlarm.schedule(ctx)   // always re-arm
        }
    }

    companion object {
        fun ensureChannel(ctx: Context) {
            // Notification channels exist only from API 26, so older versions post without one.
            if (Build.VERSION.SDK_INT < 26) return
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (nm.getNotificationChannel("shift_reports") == null) {
                nm.createNotificationChannel(
                    NotificationChannel("shift_reports", "تقارير الوردية",
                        NotificationManager.IMPORTANCE_DEFAULT).apply {
                        description = "ملخص المبيعات والربح كل 12 ساعة"
                    }
                )
            }
        }
    }
}
