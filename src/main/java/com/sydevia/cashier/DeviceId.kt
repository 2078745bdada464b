package com.sydevia.cashier

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings
import java.security.MessageDigest
import java.util.Locale

/**
 * Identifies this install as a dash-joined token built from the signed-in
 * email and a short hardware fingerprint, e.g. "user-example-com-<fingerprint>".
 */
object DeviceId {
    /** Hardware device id (ANDROID_ID). Best-effort; empty when unavailable. */
    @SuppressLint("HardwareIds")
    fun hardwareSerial(ctx: Context): String = try {
        Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
    } catch (_: Exception) { "" }

    /** 24-hex-char fingerprint (first 12 bytes of SHA-256) of a device id —
     *  stable short token that can't be reversed to the raw identifier. */
    fun shortFp(v: String): String {
        // A blank id falls back to the model name, so the hash input is never empty.
        val basis = v.trim().ifBlank { Build.MODEL ?: "android" }.lowercase(Locale.ROOT)
        return MessageDigest.getInstance("SHA-256").digest(basis.toByteArray())
            .take(12).joinToString("") { "%02x".format(it) }
    }

    fun key(email: String, hwSerial: String): String {
        val raw = "$email-${shortFp(hwSerial)}".lowercase(Locale.ROOT)
        val clean = raw.map { if (it.isLetterOrDigit() || it == '-' || it == '_') it else '-' }
            .joinToString("")
        var k = clean
        while (k.contains("--")) k = k.replace("--", "-")
        k = k.trim('-')
        if (k.isBlank()) k = "device-${shortFp(Build.MODEL ?: "")}"
        // Past 140 characters a long email can cut the fingerprint short.
        if (k.length > 140) k = k.substring(0, 140)
        return k
    }

    fun emailKey(email: String): String =
        email.trim().lowercase(Locale.ROOT).replace('.', '_')
}
