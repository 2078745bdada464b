package com.sydevia.cashier

import android.content.Context
import android.os.Build
import java.net.HttpURLConnection
import java.net.URL
import java.util.Date
import org.json.JSONObject

/** Fetches the device record and account, applies merge/ban rules, caches, and returns a Licence. */
class LicenceService(private val ctx: Context, s: Settings, fb: Firebase) {

    private val settings = s
    private val firebase = fb

    private val hardwareSerial = DeviceId.hardwareSerial(ctx)

    /** Per-device key derived from the account email and the hardware serial. */
    val deviceKey: String get() = DeviceId.key(settings.email, hardwareSerial)
    /** Key material for the access and licence caches (hardware id + account email). */
    internal val secret: String get() = (hardwareSerial.ifBlank { DeviceId.key(settings.email, hardwareSerial) }) + "|" + settings.email

    /** Resolved account email (the merge target when merged); falls back to settings.email when blank. */
    private var accountEmail: String = ""
    private fun acctEmail(): String = if (accountEmail.isBlank()) settings.email else accountEmail

    /** The device-record fields written when a device record is first created. `now` = effective time. */
    private fun commonFields(now: Date, rec: JSONObject): JSONObject = rec
        .put("deviceKey", deviceKey)
        .put("deviceName", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
        .put("deviceType", "هاتف أندرويد")
        .put("deviceModel", Build.MODEL ?: "")
        .put("serialNumber", hardwareSerial)
        .put("hardwareSerial", hardwareSerial)
        .put("deviceFingerprint", hardwareSerial)
        .put("lastSeenAtUtc", Fmt.iso(now))
        .put("appVersion", "android-0.1.0")
        .put("identityVersion", "hardware-v2")
        .put("registeredAccount", acctEmail())
        .put("accountId", acctEmail())
        .put("primaryEmail", acctEmail())
        .put("email", acctEmail())
        .put("userDisplayName", settings.name.ifBlank { settings.email })

    /**
     * Always checks live, even with a cache: auth-expired → refresh & retry; expired session → refresh
     * & retry, else cache; Firebase-Denied → NO_ACCESS; network errors → cache.
     */
    fun check(): Licence {
        // Captured once, before any live call, so every cache fallback below judges against the
        // same moment even when a retry takes time. Live retries take a fresh Date instead.
        val nowDevice = Date()
        return try {
            checkOnline(nowDevice)
        } catch (_: Firebase.AuthExpired) {
            retryAfterAuthExpiry(nowDevice)
        } catch (_: Firebase.SessionExpired) {
            // A missing refresher, or one that returns false or throws, goes straight to the cache
            // path with reason "session". No live retry is made in that case.
            try { if (tokenRefresher?.invoke() != true) return offline(nowDevice, "session") }
            catch (_: Exception) { return offline(nowDevice, "session") }
            // Only one retry. A second session expiry falls back to the cache rather than looping.
            try { checkOnline(Date()) } catch (_: Firebase.SessionExpired) { offline(nowDevice, "session") }
            catch (_: Firebase.Denied) { Licence(LState.NO_ACCESS, null, null, false, "denied") }
            catch (_: Exception) { offline(nowDevice, "network") }
        } catch (_: Firebase.Denied) {
            Licence(LState.NO_ACCESS, null, null, false, "denied")
        } catch (_: Exception) {
            offline(nowDevice, "network")
        }
    }

    /** Auth expired: refresh the token once and retry live; if that fails too, fall back to the cache. */
    private fun retryAfterAuthExpiry(nowDevice: Date): Licence {
        try { if (tokenRefresher?.invoke() != true) return offline(nowDevice, "session") }
        catch (_: Exception) { return offline(nowDevice, "session") }
        return try { checkOnline(Date()) } catch (_: Firebase.AuthExpired) { offline(nowDevice, "session") }
            catch (_: Firebase.SessionExpired) { offline(nowDevice, "session") }
            catch (_: Firebase.Denied) { Licence(LState.NO_ACCESS, null, null, false, "denied") }
            catch (_: Exception) { offline(nowDevice, "network") }
    }

    /**
     * Shared by every instance. While it is null, an expired token or session can never be retried
     * live.
     */
    companion object { var tokenRefresher: (() -> Boolean)? = null }

    private fun checkOnline(nowDevice: Date): Licence {
        val path = "controlPanel/devices/$deviceKey"
        var rec = firebase.get(path)
        // Use the server time as the effective "now" when available, not the device clock.
        // Each server read refreshes the trusted baseline.
        val serverMs = firebase.lastServerDateMs
        // A positive serverMs means the read carried a server time. That time becomes the new
        // baseline. Otherwise the guarded effective time is used.
        val now = if (serverMs > 0) { ClockGuard.noteServerTime(settings, serverMs); Date(serverMs) }
                  else              { ClockGuard.effectiveNow(settings).first }
        ClockGuard.noteOnline(settings, now.time)
        // Resolve the account (following a merge target), starting from the sign-in email.
        val acct0 = try { firebase.get("registeredAccounts/${DeviceId.emailKey(settings.email)}") } catch (_: Firebase.Denied) { null }
        val (resolvedEmail, acct) = resolveAccount(acct0) { firebase.get("registeredAccounts/${DeviceId.emailKey(it)}") }
        // Set before commonFields and syncAccount run, because both read acctEmail().
        accountEmail = resolvedEmail
        // Computed before the record exists. It is recomputed once the pending record has been
        // created.
        var access = Access.merge(acct, rec)

        if (rec == null) {
            // Auto-create the device record as pending.
            if (firebase.uid().isBlank()) return Licence(LState.NO_ACCESS, null, null, false, "noUid")
            val obj = JSONObject()
            commonFields(now, obj)
            obj.put("status", "pending").put("accessEnabled", false).put("disableReason", "")
                .put("requestedAtUtc", Fmt.iso(now))
            // Bind the record to the creating user's uid when known.
            firebase.uid().ifBlank { null }?.let { obj.put("ownerUid", it) }
            // If the write throws, no notification is sent and check() falls back to the cache as
            // a network error.
            firebase.put(path, obj)
            // Notify the admin of the new pending request (fire-and-forget).
            notifyAdminOfRequest(obj.optString("deviceName"))
            rec = obj
            access = Access.merge(acct, rec)
        } else if (!access.featureBlocked("firebaseSync")) {
            // Heartbeat the existing record and set ownerUid on records that lack one. A separate
            // PATCH, so a failure can never block the access decision.
            val patch = JSONObject().put("lastSeenAtUtc", Fmt.iso(now))
            // An existing owner is never overwritten. Only a blank ownerUid gets filled.
            if (rec.optString("ownerUid").isBlank()) {
                firebase.uid().ifBlank { null }?.let { patch.put("ownerUid", it) }
            }
            try { firebase.patch(path, patch) } catch (_: Exception) {}
        }

        // Cache the merged access on each live read.
        AccessCtl.current = access
        // Saved before the ban and disable checks, so a later offline check still sees the block.
        AccessCache.save(settings, secret, acct, rec)
        // Keep the account roster in sync, unless firebaseSync is blocked.
        if (!access.featureBlocked("firebaseSync")) try { syncAccount(rec, now) } catch (_: Exception) {}

        // Blocked is the strongest gate, checked before the activation status.
        if (access.banned) { settings.cache = ""; return Licence(LState.BLOCKED, null, null, false, access.reason) }
        if (access.disabled) { settings.cache = ""; return Licence(LState.DISABLED, null, null, false, access.reason) }

        // Lower-cased, so "Approved" and "approved" both count.
        val status = rec.optString("status").lowercase()
        // Only an approved, enabled record is cached; anything else wipes the cache.
        if (status == "approved" && rec.optBoolean("accessEnabled")) {
            LicenceCache.save(settings, secret, deviceKey, rec)
        } else {
            settings.cache = ""
        }
        val lic = LicenceRules.evaluate(rec, now)
        lic.needsOnline = ClockGuard.needsOnline(settings, now.time)
        // Flag a device clock more than a day off the server time; only when a server Date anchored this read.
        if (serverMs > 0) {
            // 86_400_000 ms is 24 h. The check uses abs(), so a device 25 h ahead is flagged just
            // like one 25 h behind.
            lic.clockBehind = kotlin.math.abs(System.currentTimeMillis() - serverMs) > 86_400_000L
        }
        return lic
    }

    /**
     * Resolve the effective account for the sign-in email. Returns the (email, acct) pair access should
     * read against. A merged account switches to its non-empty mergedInto target when that can be
     * fetched (persisting settings.mergedInto). A non-merged account clears settings.mergedInto. A
     * missing account continues to the remembered target when that can be fetched.
     */
    internal fun resolveAccount(
        acct: JSONObject?,
        fetch: (String) -> JSONObject?
    ): Pair<String, JSONObject?> {
        // An account whose status is "merged" but whose target is blank or cannot be fetched stays
        // on the sign-in email with the merged record.
        if (acct != null && acct.optString("status").lowercase() == "merged") {
            val mergedNow = acct.optString("mergedInto").trim().lowercase()
            if (mergedNow.isNotBlank()) {
                val live = try { fetch(mergedNow) } catch (_: Exception) { null }
                if (live != null) { settings.mergedInto = mergedNow; return mergedNow to live }
            }
            return settings.email to acct
        }
        // Non-merged account: clear a possibly stale mergedInto.
        if (acct != null && settings.mergedInto.isNotBlank()) settings.mergedInto = ""
        // No account record but a remembered merge target: continue to that account if it exists.
        val remembered = settings.mergedInto
        if (acct == null && remembered.isNotBlank()) {
            val r = try { fetch(remembered) } catch (_: Exception) { null }
            if (r != null) return remembered to r
        }
        return settings.email to acct
    }

    /** Fire-and-forget admin push notification (bearer = stored Google token). */
    private fun notifyAdminOfRequest(deviceName: String) {
        // Runs off the caller's thread and swallows every error, so the licence result never waits
        // on it. Each timeout is 8 s.
        Thread {
            try {
                val payload = JSONObject()
                    .put("topic", "admin")
                    .put("title", "طلب تفعيل جديد")
                    .put("body", "$deviceName · ${settings.email}")
                    .put("data", JSONObject().put("type", "req").put("key", deviceKey))
                val conn = (URL(firebase.at("https://notify-relay.example/send")).openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"; setRequestProperty("content-type", "application/json")
                    setRequestProperty("authorization", "Bearer ${settings.gToken}"); doOutput = true
                    connectTimeout = 8000; readTimeout = 8000
                }
                conn.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
                // Reading the response makes the request complete. An HTTP error status surfaces
                // here as an exception.
                conn.inputStream.use { it.readBytes() }
            } catch (_: Exception) { /* best-effort */ }
        }.start()
    }

    /** Upsert the registeredAccounts profile and this device's slot. */
    private fun syncAccount(rec: JSONObject, now: Date) {
        val emailKey = DeviceId.emailKey(acctEmail())
        // Only the sign-in account's own profile is written, never a merge target's.
        if (acctEmail() == settings.email) {
            val profile = JSONObject()
                .put("email", settings.email)
                .put("displayName", settings.name.ifBlank { settings.email })
                .put("providerId", "google.com")
                .put("localId", settings.localId)
                .put("lastSeenAtUtc", Fmt.iso(now))
            firebase.patch("registeredAccounts/$emailKey", profile)
        }
        // Always write this device's slot under the resolved account.
        val slot = JSONObject()
            .put("deviceKey", deviceKey)
            .put("deviceName", rec.optString("deviceName"))
            .put("deviceType", rec.optString("deviceType"))
            .put("deviceModel", rec.optString("deviceModel"))
            .put("serialNumber", hardwareSerial)
            .put("hardwareSerial", hardwareSerial)
            .put("deviceFingerprint", hardwareSerial)
            .put("status", rec.optString("status"))
            .put("requestedAtUtc", rec.optString("requestedAtUtc"))
            .put("lastSeenAtUtc", Fmt.iso(now))
            .put("subscriptionEndUtc", rec.optString("subscriptionEndUtc"))
        // Keyed under the resolved account, so a merged device appears in the target's device
        // list.
        firebase.patch("registeredAccounts/$emailKey/devices/$deviceKey", slot)
    }

    internal fun offline(now: Date, why: String): Licence {
        // A revoked session gets no cached access.
        if (why == "session" && settings.gRevoked) return Licence(LState.NO_ACCESS, null, null, false, "revoked")
        return cached(now) ?: Licence(LState.NO_ACCESS, null, null, true, why)
    }

    internal fun cached(nowDevice: Date): Licence? {
        // A cached BLOCK is the strongest gate and applies even with no cached device record.
        AccessCtl.current = AccessCache.load(settings, secret)
        // Applies even when no licence record is cached, because the access cache is loaded first.
        if (AccessCtl.current.banned) return Licence(LState.BLOCKED, null, null, true, AccessCtl.current.reason)
        // A cached disable blocks too, before the record below is read.
        if (AccessCtl.current.disabled) return Licence(LState.DISABLED, null, null, true, AccessCtl.current.reason)
        // A cache that fails to load counts as absent. offline() then returns NO_ACCESS with its
        // reason.
        val rec = try { LicenceCache.load(settings, secret, deviceKey) } catch (_: Exception) { null } ?: return null
        val (now, behind) = ClockGuard.effectiveNow(settings)
        // Evaluate the cached record against the trusted effective time.
        val lic = LicenceRules.evaluate(rec, now, true)
        lic.clockBehind = behind
        lic.needsOnline = ClockGuard.needsOnline(settings, now.time)
        return lic
    }
}
