package com.sydevia.cashier

import android.content.Context

// The logged-in user's permissions. The owner bypasses every check.
object Permissions {
    /** The logged-in user. */
    @Volatile var user: AppUser? = null

    /** True when the UI element with this key must be hidden. */
    fun isHidden(key: String): Boolean {
        // With no session every element is hidden, while can() and canSeeActivity() deny.
        val user = this.user ?: return true // no session → hide
        if (user.role == Role.OWNER) return false
        // The per-user access control list is checked before the user's own hidden list.
        if (AccessCtl.current.uiBlocked(Access.userKey(user.username), key)) return true
        if (user.hidden.contains(key)) return true
        return false
    }

    /** True when the user holds the flag directly or through the legacy permission map. */
    fun can(flag: String): Boolean {
        val user = this.user ?: return false
        // Owner bypasses everything (same rule as isHidden).
        if (user.role == Role.OWNER) return true
        // Either source grants the flag.
        return user.flag(flag) || LegacyPerms.of(user).contains(flag)
    }

    /** ShowBtnReturn and the returns menu entry not hidden. */
    fun canReturn(): Boolean = can("ShowBtnReturn") && !isHidden("shell.menu.returns")

    /** Owner or ShowBtnAdminPage. */
    fun canSeeActivity(): Boolean {
        val user = this.user ?: return false
        // Checks only the direct flag, not LegacyPerms as can() does.
        return user.role == Role.OWNER || user.flag("ShowBtnAdminPage")
    }

    /** True (hide) when there is no user, or a non-owner holds Sm or Cz. */
    fun hideProfit(): Boolean {
        val user = this.user ?: return true
        if (user.role == Role.OWNER) return false
        // Holding either flag hides profit; owners always see it.
        return user.flag("Sm") || user.flag("Cz")
    }

    /** Parses the ui_permission_keys.csv asset into triples of its first three
     *  columns, skipping the header row. */
    fun allKeys(ctx: Context): List<Triple<String, String, String>> = try {
        ctx.assets.open("ui_permission_keys.csv")
            .bufferedReader()
            .readLines()
            .drop(1) // header row
            .mapNotNull { line ->
                val parts = line.split(",")
                // Plain comma split. Rows with fewer than three fields, blank lines included, are
                // dropped, and columns past the third are ignored.
                if (parts.size >= 3) Triple(parts[0], parts[1], parts[2]) else null
            }
    } catch (e: Exception) {
        // A missing or unreadable asset yields an empty list.
        emptyList()
    }
}
