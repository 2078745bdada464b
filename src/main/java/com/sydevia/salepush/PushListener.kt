package com.sydevia.salepush

/**
 * Has a single abstract method, so a Kotlin lambda can serve as a listener.
 */
fun interface PushListener {
    /** Called with the outcome of a sale. */
    fun onOutcome(clientSaleId: String, outcome: PushOutcome)
}
