package com.sydevia.cashier

import android.content.Context
import android.provider.Settings

import java.util.UUID

object DeviceCode {

    // Hashes the Android ID (or a random UUID when there is none) down to
    // four base-36 characters.
    fun of(ctx: Context): String {
        // Without an ANDROID_ID, a random UUID makes the code differ on every call.
        val anchor = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)
            ?: UUID.randomUUID().toString()
        val hashed = kotlin.math.abs(anchor.hashCode().toLong())
        // 1_679_616 is 36^4, so the result is at most four characters. For example, 35 gives "Z",
        // which is padded to "000Z".
        return (hashed % 1_679_616L).toString(36).uppercase().padStart(4, '0')
    }
}
