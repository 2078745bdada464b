package com.sydevia.cashier

import android.content.Context

// The Context-only version of CloudHost. Nothing depends on an Activity — only
// Db + Settings + device code + package version.
class HeadlessCloudHost(private val ctx: Context) : CloudHost {
    /**
     * The database opens on first use and falls back to "main" when there is no active branch.
     */
    override val db: Db by lazy { Db(ctx, Branches.ensureActive(ctx) ?: "main") }
    override val cfg: Settings = Settings(ctx)
    override val deviceCode: String by lazy { DeviceCode.of(ctx) }
    /**
     * A missing version name or a failed lookup gives an empty string.
     */
    override fun appVersion(): String = try {
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: ""
    } catch (e: Exception) { "" }
    override fun databaseEmpty(): Boolean = false
    override fun backupAllowed(): Boolean = true
}
