package com.sydevia.cashier

/** Percentage tax with cents rounding. The receipt shows the stored tax
 *  amount rather than a re-derived rate. Pure, no Android calls. */
object Tax {
    /** The money tax on a (pre-tax, discounted) net amount at ratePct%, rounded
     *  to cents — this rounded value is what gets stored. */
    fun on(net: Double, ratePct: Double): Double =
        Money.round(Money.round(net) * (ratePct / 100.0))

    /** Grand total: rounded net times (1 + rate), rounded to cents. */
    fun total(net: Double, ratePct: Double): Double =
        Money.round(Money.round(net) * (1.0 + ratePct / 100.0))

    /** The effective percentage to display next to a stored tax amount, derived
     *  by inverting the forward computation; null when no rate round-trips to
     *  the amount. */
    fun rateCharged(net: Double, tax: Double): Double? {
        // Non-positive amounts have no rate, and this check also keeps net out of the division.
        if (tax <= 0.0 || net <= 0.0) return null
        val raw = tax / net * 100.0
        // Try whole, one-decimal and two-decimal rates near the raw ratio.
        for (i in 0 until 3) {
            val step = Math.pow(10.0, -i.toDouble())
            val r = Math.round(raw / step) * step
            // Candidates are tried nearest first: r, then r plus or minus one step, then two. With
            // net 100 and tax 15, raw is 15 and 15 matches at once.
            for (d in intArrayOf(0, 1, -1, 2, -2)) {
                val cand = Money.round(d * step + r)
                if (cand > 0 && on(net, cand) == Money.round(tax)) return cand
            }
        }
        return null
    }
}
