package com.sydevia.cashier

/** The legacy per-user flags (same names as the PC app's user record; 1 = on). Sm/Cz hide profit. */
val FLAG_NAMES: List<String> = listOf("ShowBtnReturn", "ShowBtnAdminPage", "Sm", "Cz")

/** Permission keys granted by the legacy flags. */
object LegacyPerms {
    /** The admin page (managers) opens stock, reports and customer work. */
    private val ADMIN = setOf(
        "inventory.edit", "inventory.stock",
        "reports.daily", "reports.stock", "reports.expenses",
        "customers.add", "customers.settleDebt",
    )

    fun of(u: AppUser): Set<String> {
        val out = HashSet<String>()
        if (u.flag("ShowBtnReturn")) out += "ShowBtnReturn"
        if (u.flag("ShowBtnAdminPage")) { out += "ShowBtnAdminPage"; out += ADMIN }
        return out
    }
}
