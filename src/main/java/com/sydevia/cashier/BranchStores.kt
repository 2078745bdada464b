package com.sydevia.cashier

import org.json.JSONObject

/**
 * Knows which public store key belongs to which branch of the signed-in account.
 *
 * Storefront record: `branches: { BRANCH: { publicStoreKey, ... } }`, plus the
 * legacy `publicStoreKey` and `settings.publicStoreKey` fields.
 */
object BranchStores {

    /** Path of a branch's key. */
    fun path(uid: String, branchId: String): String =
        "storefronts/$uid/branches/$branchId/publicStoreKey"

    /** Which of THIS account's keys (if any) equals [store]. */
    fun owner(keys: List<Pair<String, String>>, store: String?): Pair<String, String>? {
        // A null or blank [store] matches nothing, so an unset key is never attributed to any
        // branch.
        val s = store?.trim().orEmpty()
        if (s.isEmpty()) return null
        // Only [store] is trimmed, while stored keys are compared as they are. Blank stored keys
        // are skipped, so they never match.
        return keys.firstOrNull { (_, k) -> k.isNotBlank() && k == s }
    }

    /**
     * What a storefront record resolves to, for branch [branchId] of account [uid]:
     *  - [key]: the key to use,
     *  - [repairSettings]: the stored `settings.publicStoreKey` differs from a key
     *    that [uid] was confirmed to own.
     */
    class Resolved(val key: String, val repairSettings: Boolean)

    /**
     * Collects the branch's own key and, when [legacyOk], the legacy
     * `publicStoreKey` / `settings.publicStoreKey` fields. [ownerOf] is asked who
     * owns each candidate; a throwing lookup confirms nothing.
     */
    fun resolve(
        uid: String,
        rec: JSONObject?,
        branchId: String,
        legacyOk: Boolean,
        ownerOf: (key: String) -> String?,
    ): Resolved? {
        if (rec == null) return null

        val candidates = mutableListOf<String>()
        /**
         * optString yields "" for a missing field, so absent keys enter as empty strings and are
         * dropped below.
         */
        rec.optJSONObject("branches")?.optJSONObject(branchId)
            ?.optString("publicStoreKey")?.let { candidates.add(it) }

        if (legacyOk) {
            candidates.add(rec.optString("publicStoreKey"))
            candidates.add(rec.optJSONObject("settings")?.optString("publicStoreKey").orEmpty())
        }

        /**
         * Order is kept (branch key, then legacy, then settings) and duplicates collapse to their
         * first occurrence, so a branch key wins a tie.
         */
        val distinct = candidates.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        if (distinct.isEmpty()) return null

        // Prefer the first candidate the lookup confirms [uid] owns. A failed
        // lookup (throw) just doesn't confirm that candidate.
        val confirmed = distinct.firstOrNull { key ->
            try {
                // Keys are tried in order until one is confirmed, so a later candidate can still
                // win when an earlier lookup fails.
                ownerOf(key) == uid
            } catch (e: Exception) {
                false
            }
        }
        /**
         * An unconfirmed fallback still returns a key, but never triggers a settings repair.
         */
        val key = confirmed ?: distinct.first()

        /**
         * Both sides are trimmed, so " K1 " in settings equals a resolved "K1" and needs no
         * repair.
         */
        val settingsKey = (rec.optJSONObject("settings")?.optString("publicStoreKey").orEmpty()).trim()
        // Only repair the settings key when ownership was actually confirmed.
        val repair = legacyOk && confirmed != null && settingsKey != key
        return Resolved(key = key, repairSettings = repair)
    }

    /** Legacy fallbacks are allowed for a single-branch account or the main branch. */
    fun mayUseLegacy(branchId: String, all: List<String>): Boolean = all.size <= 1 || branchId == "main"
}
