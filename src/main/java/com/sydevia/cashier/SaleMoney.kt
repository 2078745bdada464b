package com.sydevia.cashier

/** How a sale's payment splits into drawer money, change handed back
 *  and customer credit. When `toCredit` is set, anything paid above
 *  the total is booked as credit instead of being given back as change. */
object SaleMoney {
    /** What lands in the drawer: the collected part plus any
     *  over-payment booked as credit. */
    fun drawer(paid: Double, total: Double, toCredit: Boolean): Double =
        collected(paid, total) + creditGiven(paid, total, toCredit)

    /** Cash handed back: only when the over-payment is not booked as credit. */
    fun change(paid: Double, total: Double, toCredit: Boolean = false): Double =
        if (paid > total && !toCredit) paid - total else 0.0

    /** The part of the payment that covers the sale, capped at the total. */
    fun collected(paid: Double, total: Double): Double =
        if (paid >= total) total else paid

    /** The part of an over-payment booked as customer credit; zero
     *  when the over-payment is given back as change. */
    fun creditGiven(paid: Double, total: Double, toCredit: Boolean): Double =
        if (paid > total && toCredit) paid - total else 0.0
}
