/*
 * Sends one authenticated DELETE for the store to the configured server and turns the reply into
 * an Outcome, and each Outcome carries its own Arabic message for the user. delete rejects a blank
 * server URL or token before any network call. It then builds the URL with the encoded confirm
 * value and calls the transport. Finally it maps the HTTP status, and for 409 the JSON "error"
 * field, onto one Outcome case.
 */
package com.sydevia.cashier

import java.io.IOException
import java.net.URLEncoder

import org.json.JSONObject

class DeleteStoreClient(
    private val baseUrl: String,
    private val transport: BackupTransport = JavaNetBackupTransport()
) {

    sealed class Outcome {
        abstract fun messageAr(): String

        /**
         * Only produced when a 200 reply carries a non-blank preDeleteBackupId, so a Deleted value
         * always holds a usable id.
         */
        data class Deleted(val preDeleteBackupId: String) : Outcome() {
            override fun messageAr() =
                "المتجر اتشال من الموقع. الموقع خد نسخة كاملة قبل الحذف."
        }
        data class Offline(val detail: String) : Outcome() {
            override fun messageAr() = "مفيش اتصال بالموقع، ومفيش حاجة اتغيرت."
        }
        data class SessionRefused(val status: Int) : Outcome() {
            override fun messageAr() =
                "الموقع رفض جلسة صاحب المحل. ادخل تاني بنفس الحساب، ومفيش حاجة اتغيرت."
        }
        data class OpenOrders(val code: String) : Outcome() {
            override fun messageAr() =
                "في طلبات من العملاء لسه مفتوحة على الموقع. خلّصها أو الغيها الأول، ومفيش حاجة اتغيرت."
        }
        object TillActive : Outcome() {
            override fun messageAr() =
                "في جهاز تاني لسه شغال على الموقع. اقفله وجرّب بعد 10 دقايق، ومفيش حاجة اتغيرت."
        }
        object NameMismatch : Outcome() {
            override fun messageAr() =
                "اسم المتجر مش مطابق للي على الموقع، ومفيش حاجة اتغيرت."
        }
        object RouteMissing : Outcome() {
            override fun messageAr() =
                "الموقع عندك لسه نسخته قديمة ومعندوش الحذف. حدّثه الأول، ومفيش حاجة اتغيرت."
        }
        object NoServer : Outcome() {
            override fun messageAr() =
                "التليفون ده مش مربوط بالموقع، مفيش حاجة تتشال من هناك."
        }
        object NoSession : Outcome() {
            override fun messageAr() =
                "الحذف محتاج تدخل بحساب صاحب المحل الأول، ومفيش حاجة اتغيرت."
        }
        data class Unexpected(val status: Int, val error: String) : Outcome() {
            override fun messageAr() =
                "الموقع ردّ ردّ مش مفهوم ومفيش حاجة اتأكدت. متكمّلش الحذف، وكلّم الدعم."
        }
    }

    /**
     * A blank baseUrl returns NoServer before a blank token returns NoSession, so an unconfigured
     * device never reports a session problem.
     */
    fun delete(confirm: String, accessToken: String): Outcome {
        if (baseUrl.isBlank()) return Outcome.NoServer
        if (accessToken.isBlank()) return Outcome.NoSession

        val base = baseUrl.trim().trimEnd('/')
        // Form-style encoding: a space in confirm becomes "+" and non-ASCII characters become
        // UTF-8 percent escapes.
        val encoded = URLEncoder.encode(confirm, "UTF-8")
        val url = "$base/api/v1/admin/store?confirm=$encoded"
        val headers = mapOf(
            "Accept" to "application/json",
            "Authorization" to "Bearer ${accessToken.trim()}"
        )

        val reply = try {
            transport.call("DELETE", url, headers, null)
        } catch (e: IOException) {
            // Falls back to the exception's class name when it has no message, so detail is never
            // null.
            return Outcome.Offline(e.message ?: e.javaClass.simpleName)
        } catch (e: IllegalArgumentException) {
            // An IllegalArgumentException from the transport is reported like a missing server
            // rather than thrown.
            return Outcome.NoServer
        }

        // A non-JSON or empty body yields "", so the 409 checks below just fail to match and fall
        // through.
        val error = runCatching { JSONObject(reply.text).optString("error") }.getOrDefault("")
        return when {
            reply.status == 200 -> {
                val backupId = runCatching {
                    JSONObject(reply.text).optString("preDeleteBackupId")
                }.getOrDefault("")
                // A 200 reply without an id is not treated as success; it becomes Unexpected(200,
                // "no_backup_id").
                if (backupId.isBlank()) {
                    Outcome.Unexpected(200, "no_backup_id")
                } else {
                    Outcome.Deleted(backupId)
                }
            }
            // A 409 whose error matches none of these three codes reaches the else branch as
            // Unexpected(409, error).
            reply.status == 409 && error == "open_orders" -> Outcome.OpenOrders(error)
            reply.status == 409 && error == "till_active" -> Outcome.TillActive
            reply.status == 409 && error == "confirm_required" -> Outcome.NameMismatch
            reply.status == 401 || reply.status == 403 -> Outcome.SessionRefused(reply.status)
            // The server doesn't know the delete route.
            reply.status == 404 || reply.status == 405 -> Outcome.RouteMissing
            else -> Outcome.Unexpected(reply.status, error)
        }
    }
}
