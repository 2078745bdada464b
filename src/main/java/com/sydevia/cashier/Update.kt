package com.sydevia.cashier

import android.app.AlertDialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit

// ═════════════════ تحديث التطبيق ═════════════════
// No update server exists: an update is announced by a push message (type=update, PushService)
// whose data carries versionCode, versionName, url (the APK) and notes. UpdState keeps the last one;
// the APK is downloaded on the user's tap and installed through PackageInstaller (InstallReceiver).

/** An announced app version. */
data class UpdInfo(val versionCode: Long, val versionName: String, val url: String, val notes: String = "") {
    companion object {
        /** From a push message's data; null when it names no version or no APK. */
        fun from(d: Map<String, String>): UpdInfo? {
            val vc = d["versionCode"]?.trim()?.toLongOrNull() ?: return null
            val url = d["url"]?.trim().orEmpty(); if (url.isBlank()) return null
            return UpdInfo(vc, d["versionName"]?.trim().orEmpty().ifBlank { vc.toString() }, url, d["notes"].orEmpty())
        }
    }
}

/** The last announced update (SharedPreferences "update"). */
class UpdState(ctx: Context) {
    private val p = ctx.getSharedPreferences("update", Context.MODE_PRIVATE)

    fun save(u: UpdInfo) = p.edit().putLong("vc", u.versionCode).putString("name", u.versionName)
        .putString("url", u.url).putString("notes", u.notes).apply()

    fun saved(): UpdInfo? {
        val vc = p.getLong("vc", 0L); val url = p.getString("url", "").orEmpty()
        return if (vc <= 0L || url.isBlank()) null
        else UpdInfo(vc, p.getString("name", "").orEmpty(), url, p.getString("notes", "").orEmpty())
    }

    fun clear() = p.edit().clear().apply()

    /** The stored update when it is newer than [installed]. */
    fun knownUpdate(installed: Long): UpdInfo? = saved()?.takeIf { it.versionCode > installed }
}

/** Download progress of the update APK, drawn by the ring on the home update button. */
object UpdProgress {
    @Volatile var active = false; private set
    @Volatile var fraction = 0f; private set
    private var listener: (() -> Unit)? = null

    fun setListener(f: () -> Unit) { listener = f }

    fun set(active: Boolean, fraction: Float) { this.active = active; this.fraction = fraction; listener?.invoke() }
}

/** This app's installed versionCode (0 when it cannot be read). */
fun installedVersionCode(ctx: Context): Long = try {
    val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
    if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode else @Suppress("DEPRECATION") pi.versionCode.toLong()
} catch (_: Exception) { 0L }

/** Keeps an update named in push [data] and returns the stored update if it is newer than this app. */
fun backgroundCheck(ctx: Context, data: Map<String, String> = emptyMap()): UpdInfo? {
    val st = UpdState(ctx)
    UpdInfo.from(data)?.let { st.save(it) }
    return st.knownUpdate(installedVersionCode(ctx))
}

/** From home: with no update server there is nothing to fetch; an update already installed is forgotten. */
fun maybeUpdateCheck(a: MainActivity) {
    val st = UpdState(a); val u = st.saved() ?: return
    if (u.versionCode <= installedVersionCode(a)) { st.clear(); updateApk(a, u).delete() }
}

/** The update check home schedules (showHome): with no update server it finds the update the last push announced,
 *  while that is still newer than this app, and notifies it. */
class UpdateWorker(ctx: Context, p: WorkerParameters) : Worker(ctx, p) {
    override fun doWork(): Result {
        backgroundCheck(applicationContext)?.let { notifyUpdate(applicationContext, it) }
        return Result.success()
    }

    companion object {
        const val UNIQUE = "update-check"

        fun schedule(ctx: Context) {
            val req = PeriodicWorkRequestBuilder<UpdateWorker>(24, TimeUnit.HOURS).addTag(UNIQUE).build()
            // An uninitialized WorkManager throws IllegalStateException, as in AutoBackup.
            try { WorkManager.getInstance(ctx)
                .enqueueUniquePeriodicWork(UNIQUE, ExistingPeriodicWorkPolicy.KEEP, req) } catch (_: IllegalStateException) {}
        }

        /** Posts "تحديث جديد" on channel "updates"; a tap opens home with the update dialog (showUpdate). */
        fun notifyUpdate(ctx: Context, u: UpdInfo) {
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel("updates") == null)
                nm.createNotificationChannel(NotificationChannel("updates", "تحديثات التطبيق", NotificationManager.IMPORTANCE_DEFAULT))
            val open = PendingIntent.getActivity(ctx, 10,
                Intent(ctx, MainActivity::class.java).putExtra("showUpdate", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            nm.notify(43, NotificationCompat.Builder(ctx, "updates")
                .setSmallIcon(R.drawable.ic_stat_app)
                .setContentTitle("تحديث جديد متاح")
                .setContentText("النسخة ${u.versionName}" + if (u.notes.isNotBlank()) " · ${u.notes}" else "")
                .setContentIntent(open)
                .setAutoCancel(true)
                .build())
        }
    }
}

/** Where the APK of [u] is downloaded. */
fun updateApk(ctx: Context, u: UpdInfo): File = File(File(ctx.cacheDir, "update"), "cashier-${u.versionCode}.apk")

/** How [apk] can be installed now. */
fun installRoute(ctx: Context, apk: File): InstallRoute = when {
    !apk.isFile -> InstallRoute.MISSING
    Build.VERSION.SDK_INT >= 26 && !ctx.packageManager.canRequestPackageInstalls() -> InstallRoute.NEED_PERMISSION
    else -> InstallRoute.INSTALLER
}

/** The update dialog: version and notes, "تحديث" downloads (if needed) and installs. */
fun MainActivity.updateDialog(u: UpdInfo, l: Licence) {
    AlertDialog.Builder(this).setTitle("تحديث جديد: ${u.versionName}")
        .setMessage(u.notes.ifBlank { "فيه نسخة أحدث من التطبيق." })
        .setPositiveButton("تحديث") { _, _ -> installUpdate(u, l) }
        .setNegativeButton("لاحقًا", null).show()
}

private fun MainActivity.installUpdate(u: UpdInfo, l: Licence) {
    val apk = updateApk(this, u)
    when (installRoute(this, apk)) {
        InstallRoute.MISSING -> downloadUpdate(u, l)
        InstallRoute.NEED_PERMISSION -> {
            toast("اسمح للتطبيق بتثبيت التحديثات، وبعدين اضغط تحديث تاني")
            startActivity(Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName")))
        }
        InstallRoute.INSTALLER -> Thread {
            val err = try { commitInstall(this, apk); null } catch (e: Exception) { e.message ?: e.javaClass.simpleName }
            if (err != null) runOnUiThread { toast("تعذر تثبيت التحديث: ${err.take(80)}") }
        }.apply { isDaemon = true }.start()
    }
}

/** Downloads the APK with UpdProgress, then installs it. */
private fun MainActivity.downloadUpdate(u: UpdInfo, l: Licence) {
    if (UpdProgress.active) { toast("التحديث بيتنزل…"); return }
    UpdProgress.set(true, 0f)
    Thread {
        val apk = updateApk(this, u)
        val ok = try {
            apk.parentFile?.mkdirs()
            val tmp = File(apk.path + ".part")
            val c = URL(u.url).openConnection() as HttpURLConnection
            c.connectTimeout = 15_000; c.readTimeout = 30_000
            try {
                if (c.responseCode !in 200..299) throw java.io.IOException("HTTP ${c.responseCode}")
                val total = c.contentLengthLong
                c.inputStream.use { ins -> tmp.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024); var done = 0L
                    while (true) {
                        val n = ins.read(buf); if (n < 0) break
                        out.write(buf, 0, n); done += n
                        if (total > 0) UpdProgress.set(true, done.toFloat() / total)
                    }
                } }
            } finally { c.disconnect() }
            tmp.renameTo(apk)
        } catch (_: Exception) { false }
        UpdProgress.set(false, if (ok) 1f else 0f)
        runOnUiThread { if (ok) installUpdate(u, l) else toast("تعذر تنزيل التحديث. جرّب تاني بعد شوية.") }
    }.apply { isDaemon = true }.start()
}

/** Writes [apk] into a PackageInstaller session and commits it; the result goes to InstallReceiver. */
private fun commitInstall(ctx: Context, apk: File) {
    val installer = ctx.packageManager.packageInstaller
    val id = installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
    installer.openSession(id).use { s ->
        s.openWrite("cashier.apk", 0, apk.length()).use { out -> apk.inputStream().use { it.copyTo(out) }; s.fsync(out) }
        // The installer fills in the status extras, so the intent must be mutable from Android 12.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0)
        val status = PendingIntent.getBroadcast(ctx, id, Intent(ctx, InstallReceiver::class.java), flags)
        s.commit(status.intentSender)
    }
}
