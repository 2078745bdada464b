package com.sydevia.cashier

import kotlin.math.max

/** The numbers behind the shift screen + receipt, computed for a time range. */
class ShiftReport(
    val fromIso: String,
    val toIso: String,
    val invoices: Int,
    val sales: Double,        // total invoiced (incl. VAT if used)
    val paid: Double,         // cash actually collected this shift
    val discount: Double,
    val cost: Double,         // total cost of the lines sold
    val lines: List<Line>,    // qty*price, qty*cost per product
    val priceEdits: List<PriceEdit>,
    val linesNoCost: Double,  // lines sold whose cost wasn't known
    val creditGiven: Double = 0.0,
    val creditUsed: Double = 0.0,
    val creditOwed: Double = 0.0,
) {
    /** Money that should be in the drawer = cash collected + credit given (opening not known) */
    val cashDrawer: Double get() = paid + creditGiven
    /**
     * Accepts any Number; whole and fractional quantities alike become Double.
     */
    class Line(val name: String, qty: Number, val amount: Double, val cost: Double) { val qty = qty.toDouble() }
    class PriceEdit(val time: String, val name: String, val details: String, val actor: String)

    /** pre-tax total of what was sold = sum of line amounts − discounts */
    val net: Double get() = lines.sumOf { it.amount } - discount
    /** taxes actually collected = sales − net, never negative (0 if VAT off) */
    val tax: Double get() = max(0.0, Money.round(sales - net))
    /**
     * Based on net, so discounts lower profit and collected tax never counts as profit.
     */
    val profit: Double get() = net - cost
}
