/*
 * Signs a store owner in by posting a Google ID token and device details as JSON to the backend's
 * sign-in endpoint through a BackupTransport, then folds the reply into a single Outcome. signIn
 * checks its inputs first, normalizes the fingerprint with the companion's fingerprint function,
 * and then maps transport exceptions, parsed error codes and HTTP status in that order. Each
 * Outcome case supplies its own user-facing Arabic text through messageAr, so callers can show a
 * message without inspecting the case.
 */
package com.sydevia.cashier

import java.io.IOException
import java.security.MessageDigest

import org.json.JSONObject

/**
 * Exchanges a store-owner Google ID token for a backend session token, sending
 * this device's fingerprint, name and type along with it.
 *
 * Every non-success maps to an explicit [Outcome] with its own Arabic message.
 */
class StoreSessionClient(
    private val baseUrl: String,
    private val transport: BackupTransport = JavaNetBackupTransport()
) {

    /**
     * Callers branch on the case for control flow and call messageAr for display; only SignedIn
     * carries a token.
     */
    sealed class Outcome {
        abstract fun messageAr(): String

        data class SignedIn(val accessToken: String) : Outcome() {
            override fun messageAr(): String = "تم الدخول بحساب صاحب المحل"
        }

        /** 401 or 403 from the backend. */
        data class Refused(val status: Int, val error: String?) : Outcome() {
            /**
             * Only 403 gets the wrong-account text; any other status, which from signIn means 401,
             * gets the generic refusal text.
             */
            override fun messageAr(): String = if (status == 403)
                "الحساب ده مش صاحب المحل على الموقع. ادخل بحساب صاحب المحل، ومفيش حاجة اتغيرت."
            else
                "الموقع رفض الدخول بحساب صاحب المحل. اتأكد إن التليفون ده جهاز مسجّل على الحساب، ومفيش حاجة اتغيرت."
        }

        /** The backend reported device_limit_reached. */
        object DeviceLimit : Outcome() {
            override fun messageAr(): String =
                "الموقع رفض يسجّل التليفون ده كجهاز جديد على الفرع، لأن عدد الأجهزة وصل الحد. اقفل جهاز قديم من الكمبيوتر وجرّب تاني، ومفيش حاجة اتغيرت."
        }

        object DeviceRevoked : Outcome() {
            override fun messageAr(): String =
                "التليفون ده اتشال من أجهزة الحساب. رجّعه من الكمبيوتر الأول، ومفيش حاجة اتغيرت."
        }

        data class Offline(val detail: String) : Outcome() {
            override fun messageAr(): String = "مفيش اتصال بالموقع، ومفيش حاجة اتغيرت."
        }

        /** No usable server address configured. */
        object NoServer : Outcome() {
            override fun messageAr(): String = "التليفون ده مش مربوط بالموقع، مفيش حاجة تتشال من هناك."
        }

        /** No Google ID token was supplied. */
        object NoGoogleToken : Outcome() {
            override fun messageAr(): String =
                "محتاج تكون داخل بحساب صاحب المحل على جوجل، ومفيش حاجة اتغيرت."
        }

        /**
         * Used for any reply that matches no earlier branch, such as a 2xx with no token, a 5xx,
         * or text that is not JSON; error is empty when the body had none.
         */
        data class Unexpected(val status: Int, val error: String) : Outcome() {
            override fun messageAr(): String =
                "الموقع ردّ ردّ مش مفهوم ومفيش حاجة اتأكدت. متكمّلش الحذف، وكلّم الدعم."
        }
    }

    /**
     * Exchanges the store-owner [googleIdToken] for a session token.
     *
     * [deviceFingerprint] is normalized through [fingerprint] before being sent.
     */
    fun signIn(
        email: String,
        googleIdToken: String,
        deviceFingerprint: String,
        deviceName: String,
        deviceType: String
    ): Outcome {
        // Both checks run before any network call, so a blank address or token never reaches the
        // transport.
        if (baseUrl.isBlank()) return Outcome.NoServer
        if (googleIdToken.isBlank()) return Outcome.NoGoogleToken

        // A trimmed value such as abc12345 passes through unchanged, while one containing a space
        // is replaced by its hash.
        val fingerprintNorm = fingerprint(deviceFingerprint)

        // A base address ending in one or more slashes still yields exactly one slash before api.
        val url = "${baseUrl.trim().trimEnd('/')}/api/v1/auth/sign-in"
        val body = JSONObject()
            .put("email", email.trim())
            .put("googleIdToken", googleIdToken)
            .put("deviceFingerprint", fingerprintNorm)
            .put("deviceName", deviceName)
            .put("deviceType", deviceType)

        val reply = try {
            transport.call(
                method = "POST",
                url = url,
                headers = mapOf(
                    "Accept" to "application/json",
                    "Content-Type" to "application/json; charset=utf-8"
                ),
                body = body.toString()
            )
        } catch (e: IOException) {
            // Falls back to the exception's class name when it has no message, so Offline.detail
            // is never null.
            return Outcome.Offline(e.message ?: e.javaClass.simpleName)
        } catch (e: IllegalArgumentException) {
            // An IllegalArgumentException from the call is treated as an unusable address, the
            // same as a blank baseUrl.
            return Outcome.NoServer
        }

        // A body that is not JSON gives a null json, which leaves error and access empty and
        // routes the reply by status alone.
        val json = runCatching { JSONObject(reply.text) }.getOrNull()
        val error = json?.optString("error").orEmpty()
        // accessToken is preferred; token is read only when accessToken is missing or blank.
        val access = json?.optString("accessToken").orEmpty().ifBlank {
            json?.optString("token").orEmpty()
        }

        // Device-specific error codes take precedence over the HTTP status.
        return when {
            // These codes are checked before the status, so they win even on a 2xx reply that also
            // carries a token.
            error == "device_limit_reached" -> Outcome.DeviceLimit
            error == "device_revoked" -> Outcome.DeviceRevoked
            reply.status in 200..299 && access.isNotBlank() -> Outcome.SignedIn(access)
            // A 401 or 403 lands here even with a token, because the success branch requires a 2xx
            // status.
            reply.status == 403 || reply.status == 401 -> Outcome.Refused(reply.status, error)
            else -> Outcome.Unexpected(reply.status, error)
        }
    }

    companion object {
        /**
         * Accepts 8 to 256 characters drawn from letters, digits and . _ : + / = -, with the
         * hyphen placed last so it is literal.
         */
        private val FINGERPRINT_OK = Regex("^[A-Za-z0-9._:+/=-]{8,256}$")

        /** Returns the trimmed value if it is a clean token, otherwise "fp-" plus its SHA-256 hex. */
        fun fingerprint(raw: String): String {
            val trimmed = raw.trim()
            if (FINGERPRINT_OK.matches(trimmed)) return trimmed
            val digest = MessageDigest.getInstance("SHA-256")
                .digest(trimmed.toByteArray(Charsets.UTF_8))
            // Each digest byte becomes two lowercase hex digits, so a hashed fingerprint is fp-
            // followed by 64 characters.
            return "fp-" + digest.joinToString("") { "%02x".format(it) }
        }
    }
}
