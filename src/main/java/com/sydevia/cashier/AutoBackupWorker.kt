/*
 * Runs one scheduled cloud backup. It returns success without doing anything when auto backup is
 * off or no branch is active. Otherwise it pushes, then stores the time, success and message as
 * meta entries.
 */
package com.sydevia.cashier

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

/** The 12-hour launcher skeleton: read settings, build a host, call the core. */
class AutoBackupWorker(ctx: Context, p: WorkerParameters) : Worker(ctx, p) {
    override fun doWork(): Result {
        val ctx = applicationContext
        if (!AutoBackup.isOn(ctx)) return Result.success()
        if (Branches.ensureActive(ctx) == null) return Result.success()
        val host = HeadlessCloudHost(ctx)
        // Checked before the push so that, with no session, the stored message explains the
        // missing login.
        val noSession = !AutoBackup.hasSession(host.cfg)
        val r = CloudBackup(host, Firebase(host.cfg)).pushResult()
        host.db.setMeta("backup.cloud.auto.at", System.currentTimeMillis().toString())
        host.db.setMeta("backup.cloud.auto.ok", if (r.ok) "1" else "0")
        host.db.setMeta("backup.cloud.auto.said",
            if (noSession) "مفيش جلسة دخول على التليفون، فالنسخة مش بتترفع." else r.message)
        val verdict = AutoBackup.verdict(r.ok, r.authFailed, noSession)
        // This key matches AutoBackup.NEEDS_SIGN_IN. It is set to 1 only for an auth failure or a
        // missing session.
        host.db.setMeta("backup.cloud.needsignin", if (verdict == AutoBackup.Verdict.NEEDS_PERSON) "1" else "0")
        // Sign-in problems return failure rather than retry. Only other failures use the
        // exponential backoff set in schedule.
        return when (verdict) {
            AutoBackup.Verdict.DONE -> Result.success()
            AutoBackup.Verdict.NEEDS_PERSON -> Result.failure()
            AutoBackup.Verdict.RETRY -> Result.retry()
        }
    }
}
