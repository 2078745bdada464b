/*
 * Combines an account record and a device record, both JSON, into one immutable Access value.
 * merge ranks each record's status and keeps the stricter one. It also unions every feature block,
 * feature reason and per-user UI block from both records. Callers then query the result through
 * featureBlocked, featureReason and uiBlocked, and OPEN stands for no restrictions.
 */
package com.sydevia.cashier

import org.json.JSONObject

/**
 * Access state merged from the account and device records.
 *
 *  - features[k]     = blocked means that feature is off
 *  - blockedUi[u][p] = that screen / control is off for this user (* ⇒ all users)
 */
class Access(
    val status: String,
    val reason: String,
    val features: Map<String, String>,
    val featureReasons: Map<String, String>,
    val blockedAll: Set<String>,
    val blockedPerUser: Map<String, Set<String>>,
) {
    val banned: Boolean get() = status == "banned"
    val disabled: Boolean get() = status == "disabled"
    fun featureBlocked(f: String) = features[f] == "blocked"
    /**
     * A missing reason and a whitespace-only reason both come back as the empty string.
     */
    fun featureReason(f: String) = featureReasons[f].orEmpty().ifBlank { "" }

    /** Is the [key] screen/control off for [userKey]? */
    fun uiBlocked(userKey: String, key: String): Boolean =
        blockedAll.contains(key) || (blockedPerUser[userKey]?.contains(key) == true)

    companion object {
        // Status active with no feature or UI blocks, so every feature and UI check on it returns
        // false.
        val OPEN = Access("active", "", emptyMap(), emptyMap(), emptySet(), emptyMap())

        /** Lowercases the username and turns each of the characters . $ # [ ] / into '_'. */
        fun userKey(username: String): String = buildString {
            // Trims before lowercasing, e.g. " Ann.Lee " becomes "ann_lee".
            for (ch in username.trim().lowercase()) {
                append(if (ch == '.' || ch == '$' || ch == '#' || ch == '[' || ch == ']' || ch == '/') '_' else ch)
            }
        }

        // Turns a record into its normalised status and a severity: banned is 3 (the banned flag
        // alone is enough), disabled is 2, and active or approved is 1. Anything else, or null, is
        // 0, with the raw lowercased status kept.
        private fun rank(o: JSONObject?): Pair<String, Int> {
            if (o == null) return "" to 0
            val st = o.optString("status", "").lowercase()
            if (o.optBoolean("banned", false) || st == "banned") return "banned" to 3
            if (st == "disabled") return "disabled" to 2
            if (st == "active" || st == "approved") return "active" to 1
            return st to 0
        }

        /** account + device → one access decision. The most restrictive status wins. */
        fun merge(account: JSONObject?, device: JSONObject?): Access {
            val (status, sr) = rank(account)
            val (devSt, dr) = rank(device)
            // Ties go to the account. For example, an account and a device both disabled (2, 2)
            // keep the account's status, while account active (1) with device banned (3) gives
            // banned.
            val strictest = if (sr >= dr) status else devSt
            // The stricter record's non-blank statusReason comes first. If it is blank, the other
            // record's reason is used, and that may itself be empty.
            val reason = listOfNotNull(
                (if (sr >= dr) account else device)?.optString("statusReason", "")?.ifBlank { null },
                (if (sr < dr) account else device)?.optString("statusReason", ""),
            ).firstOrNull().orEmpty()

            val features = HashMap<String, String>()
            val featReasons = HashMap<String, String>()
            val blockedAll = HashSet<String>()
            val blockedPer = HashMap<String, HashSet<String>>()
            // The account is read before the device, so under the same key the device's
            // featureReasons value overwrites the account's. Blocks are only ever added, so
            // neither record can unblock what the other blocked.
            for (o in listOfNotNull(account, device)) {
                o.optJSONObject("features")?.let { f ->
                    f.keys().forEach { k -> if (f.optString(k) == "blocked") features[k] = "blocked" }
                }
                o.optJSONObject("featureReasons")?.let { f ->
                    f.keys().forEach { k -> f.optString(k).ifBlank { null }?.let { featReasons[k] = it } }
                }
                o.optJSONObject("blockedUi")?.let { bu ->
                    bu.keys().forEach { user ->
                        val arr = bu.optJSONArray(user) ?: return@forEach
                        // The user key * feeds blockedAll, and every other key gets its own set.
                        // Non-array entries and blank control names are skipped.
                        val set = if (user == "*") blockedAll else blockedPer.getOrPut(user) { HashSet() }
                        for (i in 0 until arr.length()) arr.optString(i).ifBlank { null }?.let(set::add)
                    }
                }
            }
            return Access(strictest, reason, features, featReasons, blockedAll, blockedPer)
        }
    }
}
