package com.sydevia.cashier

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * النسخة التلقائية للسحابة — شغل دوري كل 12 ساعة عن طريق WorkManager، بيستنى لحد ما النت يبقى متاح.
 */
object AutoBackup {
    /**
     * Serves as both the unique work name and the tag, so schedule and cancel reach the same job.
     */
    const val UNIQUE = "cloud-catalogue-12h"
    /**
     * Same key the worker writes after each run.
     */
    const val NEEDS_SIGN_IN = "backup.cloud.needsignin"
    const val EVERY_HOURS = 12L

    fun isOn(ctx: Context): Boolean = Settings(ctx).autoBackup

    /** فعّل = جدولة شغل كل 12 ساعة. طفّى = إلغاء. بيتحفظ في الإعداد. */
    fun set(ctx: Context, on: Boolean) {
        Settings(ctx).autoBackup = on
        if (on) schedule(ctx) else cancel(ctx)
    }

    fun schedule(ctx: Context) {
        // Runs only with a network connection; failed runs back off exponentially from 30 minutes.
        val req = PeriodicWorkRequestBuilder<AutoBackupWorker>(EVERY_HOURS, TimeUnit.HOURS)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.MINUTES)
            .addTag(UNIQUE)
            .build()
        // UPDATE replaces the request under the same name without starting a second job; an
        // uninitialized WorkManager throws IllegalStateException, which is ignored here.
        try { WorkManager.getInstance(ctx)
            .enqueueUniquePeriodicWork(UNIQUE, ExistingPeriodicWorkPolicy.UPDATE, req) } catch (_: IllegalStateException) {}
    }

    /**
     * Returns the cancel Operation, or Unit when WorkManager is unavailable.
     */
    fun cancel(ctx: Context): Any =
        try { WorkManager.getInstance(ctx).cancelUniqueWork(UNIQUE) } catch (_: IllegalStateException) { Unit }

    /** اتجدول لو متفعّل. */
    fun ensureScheduled(ctx: Context) { if (isOn(ctx)) schedule(ctx) }

    /** هل فيه جلسة دخول محفوظة (توكن أو refresh token)؟ */
    fun hasSession(cfg: Settings): Boolean =
        cfg.signedIn && (cfg.gRefresh.isNotBlank() || cfg.gToken.isNotBlank())

    /** نتيجة محاولة النسخ: خلصت، تتعاد، أو محتاجة حد يدخل بنفسه. */
    enum class Verdict { DONE, RETRY, NEEDS_PERSON }

    /**
     * Order matters: success wins even if auth flags are set, and auth or session trouble never
     * leads to a retry.
     */
    fun verdict(ok: Boolean, authFailed: Boolean, noSession: Boolean): Verdict = when {
        ok            -> Verdict.DONE
        authFailed || noSession -> Verdict.NEEDS_PERSON
        else          -> Verdict.RETRY
    }

    /** الإعادة بس لو الفشل مش بسبب الدخول. */
    fun shouldRetry(ok: Boolean, authFailed: Boolean): Boolean =
        !ok && !authFailed
}
