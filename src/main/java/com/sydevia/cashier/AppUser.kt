/*
 * A user with a role and numeric flags. OWNER passes every can() check, and other roles are
 * checked against LegacyPerms.
 */
package com.sydevia.cashier

class AppUser(
    val id: Long,
    val username: String,
    val role: Role,
    val flags: Map<String, Int> = emptyMap(),
    val hidden: Set<String> = emptySet(),
    val photo: ByteArray? = null,
    val updatedUtc: String = "",
) {
    fun can(p: String): Boolean {
        if (role == Role.OWNER) return true
        val perms = LegacyPerms.of(this)
        return perms.contains(p)
    }
    /**
     * True only when the flag's value is exactly 1; a missing key gives false.
     */
    fun flag(n: String) = flags[n] == 1
}
