package com.sydevia.cashier

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.widget.Toast

/**
 * Receives the result of a package install. STATUS_PENDING_USER_ACTION carries an intent
 * that asks the user to confirm the install; it is started here. Failures are shown in a toast.
 */
class InstallReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, i: Intent) {
        // With -1 as the default, a missing status falls to the else branch and nothing happens.
        when (i.getIntExtra(PackageInstaller.EXTRA_STATUS, -1)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val confirm = i.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                if (confirm != null) {
                    // NEW_TASK is needed because a receiver's context is not an activity.
                    confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // If the confirm screen cannot be started, the failure is dropped without
                    // notice.
                    runCatching { ctx.startActivity(confirm) }
                }
            }
            PackageInstaller.STATUS_FAILURE,
            PackageInstaller.STATUS_FAILURE_BLOCKED,
            PackageInstaller.STATUS_FAILURE_ABORTED,
            PackageInstaller.STATUS_FAILURE_INVALID,
            PackageInstaller.STATUS_FAILURE_CONFLICT,
            PackageInstaller.STATUS_FAILURE_STORAGE,
            PackageInstaller.STATUS_FAILURE_INCOMPATIBLE -> {
                val msg = i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE).orEmpty()
                // The platform message is cut to 80 characters to keep the toast short.
                Toast.makeText(ctx, "تعذر تثبيت التحديث" + (if (msg.isNotBlank()) ": ${msg.take(80)}" else ""), Toast.LENGTH_LONG).show()
            }
            else -> {}
        }
    }
}
