package com.sydevia.assistant

/**
 * Stateless helpers for splitting spoken store text into item lines and the
 * pieces a line names. Callers treat null (and empty) as "not recognised".
 */
object StoreSpeech {
    // The units a line may name.
    private val UNITS = Regex(
        "(كرتونه|كرتونة|كراتين|دسته|دستة|كيلو|كيلوه|جرام|علبه|علبة|ازازه|إزازة|باكو|شيكاره|شيكارة|صنيه|صينية|كرتون)",
    )

    /**
     * Split on newlines, on و as a joiner (preceded by whitespace, followed by
     * whitespace or a digit, so a word that starts with و is kept) and on
     * commas, semicolons and plus signs. Empty pieces are dropped.
     */
    fun splitItems(s: String): List<String> =
        Regex("""\s+و(?=\s|\d)|\s*[،,+؛;]\s*|\s*\n\s*""")
            .split(s)
            .map { it.trim() }
            .filter { it.isNotEmpty() }

    /** The unit a line names, if the words contain one. */
    fun unitIn(seg: String): String? = UNITS.find(seg)?.value

    /**
     * An item line: quantity digits first, the name after. Leading zeros are
     * dropped by the integer parse. A zero quantity or an empty name gives null.
     */
    fun qtyAndName(seg: String): Pair<Int, String>? {
        // At most six digits always fit an Int. "012 علبة" gives 12.
        val m = Regex("""^(\d{1,6})\s*(.+)$""").find(seg.trim()) ?: return null
        val qty = m.groupValues[1].toIntOrNull() ?: return null
        // Separators between the count and the name are dropped: "3 - سكر" gives "سكر".
        val name = m.groupValues[2].trim().trim(':', '-').trim()
        return if (qty > 0 && name.isNotEmpty()) qty to name else null
    }

    /**
     * Cut an Arabic debt or payment clause ("على الحساب", "بالاجل", "كاش", "مدفوع")
     * out of the words.
     */
    fun stripDebtClause(s: String): String =
        Regex("""\s*(?:(?:علي|على)\s+الحساب|بالاجل|كاش|مدفوع)\s*""").replace(s, " ").trim()

    /** Cut a trailing "من [مورد] <who>" clause: the supplier (or null) and the rest. */
    fun splitSupplier(rest: String): Pair<String?, String> {
        // The first " من " in the text starts the clause, so everything after it becomes the
        // supplier.
        val m = Regex("""\s+من\s+(?:مورد\s+|المورد\s+)?(.+)$""").find(rest) ?: return null to rest
        val who = m.groupValues[1].trim()
        val head = rest.substring(0, m.range.first).trim()
        // With nothing on one side, the text is kept whole and no supplier is returned.
        return if (who.isEmpty() || head.isEmpty()) null to rest else who to head
    }

    /**
     * Split a line into the customer name and the items, by a colon or by the
     * whitespace before the first digit. The name is null when neither applies.
     */
    fun splitCustomer(rest: String): Pair<String?, String> {
        val colon = rest.indexOf(':')
        // A colon at position 0 does not split off a name.
        if (colon > 0) {
            val who = rest.substring(0, colon).trim()
            val items = rest.substring(colon + 1).trim()
            if (who.isNotEmpty() && items.isNotEmpty()) return who to items
        }
        val m = Regex("""\s+(?=\d)""").find(rest) ?: return null to rest
        // Whitespace at the very start before a digit leaves no name.
        if (m.range.first <= 0) return null to rest
        val who = rest.substring(0, m.range.first).trim()
        val items = rest.substring(m.range.first).trim()
        if (who.isEmpty() || items.isEmpty()) return null to rest
        return who to items
    }

    /**
     * The forms of a spoken customer name: as given, and with a leading
     * باسم, للعميل, لـ or ل removed.
     */
    fun customerVariants(spoken: String): List<String> {
        val full = spoken.trim()
        // Longer prefixes come first so that للعميل is cut whole rather than only its leading ل.
        val stripped = full.replace(Regex("""^(?:باسم|للعميل|لـ|ل)\s*"""), "").trim()
        // The full form comes first, and a duplicate is dropped when nothing was stripped.
        return listOf(full, stripped).filter { it.isNotEmpty() }.distinct()
    }
}
