package com.sydevia.assistant

import java.util.Locale

/** Price after a [pct] percent discount, rounded to 2 decimals. */
fun discounted(price: Double, pct: Int): Double {
    // Example: 19.99 at 15% gives 16.9915, rounded to 16.99.
    val v = price * (100 - pct) / 100.0
    return Math.round(v * 100) / 100.0
}

fun suggestedDiscountPct(p: Product): Int = DeadStock.suggestedDiscountPct(p, null)

/** Historical charge for one line: the stored line_total wins, then qty x unit price. */
fun SaleRecord.charged(): Double? = lineTotal ?: unitPrice?.let { it * qty }

/** Sum [l] at historical prices, and report how many records carried no price. */
fun valued(l: List<SaleRecord>): Valued {
    var sum = 0.0
    var unpriced = 0
    for (r in l) {
        val amt = r.charged()
        // Unpriced records add nothing to the sum but are still counted in the total size.
        if (amt == null) {
            unpriced++
            continue
        }
        sum += amt
    }
    return Valued(sum, unpriced, l.size)
}

/**
 * Lowers [pct] until the discounted price no longer falls below the stored cost.
 * Returns [pct] unchanged when there is no positive cost or no positive sale price.
 */
fun clampToCostFloor(p: Product, pct: Int): Int {
    val cost = p.cost?.takeIf { it > 0 } ?: return pct
    if (p.salePrice <= 0) return pct
    var pct = pct
    // Discount 0 leaves the price untouched, so the loop always ends.
    while (pct > 0 && discounted(p.salePrice, pct) < cost) pct--
    return pct
}

/**
 * Explains why a product gets no usable discount: no positive cost recorded,
 * a sale price at or below cost, or a cost floor that leaves no worthwhile discount.
 */
fun costFloorReason(p: Product): String {
    val cost = p.cost
    return when {
        // Null is checked first, so the later branches can compare cost directly. A zero or
        // negative cost is handled like a missing one, matching the cost > 0 check in clampToCostFloor.
        cost == null || cost <= 0.0 ->
            "مفيش سعر شراء مسجل لـ«${p.name}» - سجّله الأول، ومش هحسب خصم من غيره."
        cost >= p.salePrice ->
            "سعر بيع «${p.name}» (${money(p.salePrice)} ج) على التكلفة أو تحتها - أي خصم هيبقى بخسارة."
        else ->
            "أقصى خصم لـ«${p.name}» من غير ما ينزل تحت التكلفة (${money(cost)} ج) مش خصم يستاهل كارت."
    }
}

/**
 * Parse a leading "YYYY-MM-DD[ T]HH:MM[:SS]" as seconds since the epoch.
 * null on any other shape or an out-of-range field. Trailing text is ignored.
 */
fun isoToEpochSeconds(iso: String): Long? {
    val m = Regex("""^(\d{4})-(\d{2})-(\d{2})[T ](\d{2}):(\d{2})(?::(\d{2}))?""")
        .find(iso.trim()) ?: return null
    val y = m.groupValues[1].toInt()
    val mo = m.groupValues[2].toInt()
    val d = m.groupValues[3].toInt()
    val h = m.groupValues[4].toInt()
    val mi = m.groupValues[5].toInt()
    val s = m.groupValues[6].ifBlank { "0" }.toInt()
    val validClock = mo in 1..12 && d in 1..31 && h in 0..23 && mi in 0..59 && s in 0..60
    if (!validClock) return null
    // Fields are taken as UTC. Any offset in the trailing text is ignored.
    return civilDays(y, mo, d) * 86_400L + h * 3_600L + mi * 60L + s
}

// Days since 1970-01-01 for a proleptic Gregorian date (days_from_civil).
fun civilDays(y0: Int, m: Int, d: Int): Long {
    // January and February count in the previous year, so a leap day falls last in the shifted
    // year. civilDays(1970, 1, 1) is 0.
    val y = if (m <= 2) y0 - 1 else y0
    // Integer division truncates toward zero, so negative years subtract 399 to get floor
    // division.
    val era = (if (y >= 0) y else y - 399) / 400
    val yoe = y - era * 400                              // [0, 399]
    val doy = (153 * (if (m > 2) m - 3 else m + 9) + 2) / 5 + d - 1 // [0, 365]
    val doe = yoe * 365L + yoe / 4 - yoe / 100 + doy     // [0, 146096]
    return era * 146_097L + doe - 719_468L
}

/** Display-friendly "YYYY-MM-DD HH:MM" from an ISO prefix (no parsing, just slice). */
fun dateAr(iso: String): String = iso.trim().replace('T', ' ').take(16)

// Age of a moment at [asOfSeconds], measured at [nowEpochSeconds], as an Arabic phrase.
// Negative elapsed (clock skew) clamps to "دلوقتي".
fun ageAr(asOfSeconds: Long, nowEpochSeconds: Long): String {
    val elapsed = (nowEpochSeconds - asOfSeconds).coerceAtLeast(0L)
    val minutes = elapsed / 60
    val hours = elapsed / 3_600
    val days = elapsed / 86_400
    return when {
        // Under 90 seconds reads as now, so the minute branch starts at 1 (90 to 119 seconds).
        elapsed < 90L -> "دلوقتي"
        elapsed < 3_600L -> when (minutes) {
            1L -> "من دقيقة"
            2L -> "من دقيقتين"
            in 3L..10L -> "من $minutes دقايق"
            else -> "من $minutes دقيقة"
        }
        elapsed < 86_400L -> when (hours) {
            1L -> "من ساعة"
            2L -> "من ساعتين"
            in 3L..10L -> "من $hours ساعات"
            else -> "من $hours ساعة"
        }
        // 24 to 47 hours reads as one day. From 48 hours the day count is used.
        elapsed < 172_800L -> "من يوم"
        days == 2L -> "من يومين"
        days in 3L..10L -> "من $days أيام"
        days < 30L -> "من $days يوم"
        else -> "من أكتر من شهر"
    }
}

// Two decimals, US locale so the separator is always '.'.
fun money(amount: Double): String = String.format(Locale.US, "%.2f", amount)

// Whole values print without decimals; others are truncated to two decimals.
fun fmt(value: Double): String = if (value % 1.0 == 0.0) {
    value.toLong().toString()
} else {
    // Truncates toward zero: 2.567 prints 2.56 and -2.567 prints -2.56.
    val truncatedHundredths = value.toBigDecimal().movePointRight(2).toLong()
    (truncatedHundredths / 100.0).toString()
}

/** The product's cost when it is positive, otherwise null. */
fun costFloor(p: Product): Double? = p.cost.takeIf { it != null && it > 0 }
