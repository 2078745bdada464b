package com.sydevia.assistant

class AssistantEngine {
    /** Ids of the cards that have been executed. */
    private val executedCards = HashSet<String>()
    /** Offered prices by product code; an undone product save drops its entry. */
    private val offerPrices: MutableMap<String, Double?> = HashMap()
    /** Executed cards → the remote reference (e.g. the held invoice id),
     *  so undo can reverse the external side effect, not just forget local state. */
    private val writeRefs: MutableMap<String, String> = HashMap()

    /**
     * Forget an executed card and return the write that undoes it, or null when
     * the card is not an executed confirm-write card or nothing can undo it.
     */
    fun undoExecuted(card: Card): Write? {
        // Cards that are not confirm-writes return null before any state is read or changed.
        val a = card.action as? Card.Action.ConfirmWrite ?: return null
        val id = cardId(card)
        if (!executedCards.contains(id)) return null
        // An executed HOLD is undone by reversing the external side effect (unhold
        // that same invoice). Missing anything that knows how to reverse it →
        // report failure and keep the memory.
        val undo = when (a.write) {
            is Write.HoldInvoice -> writeRefs[id]?.let { Write.UnholdInvoice(it) }
            else -> a.undo
        } ?: return null
        // Clearing runs only once an undo write exists; a null undo returns earlier, so the card
        // stays marked executed with its reference and can be undone later.
        executedCards.remove(id)
        writeRefs.remove(id)
        (a.write as? Write.SaveProduct)?.let { offerPrices.remove(it.product.code) }
        // Saved once, after all three maps reflect the undo.
        persistState()
        return undo
    }

    /**
     * runCatching catches any Throwable, so one failing source drops the daily summary too, not
     * only its own cards.
     */
    fun backgroundRun(): List<Card> = runCatching {
        // The daily summary, dead-stock offers and purchase-order drafts; any
        // failure yields no cards.
        listOf(dailySummary()) + deadStockOffers() + purchaseOrderDrafts()
    }.getOrDefault(emptyList())

    fun onSaleClosed(sale: List<CartLine>) {
        // Intentionally does nothing.
    }

    /**
     * Catalog facts across branches: the cheapest branch and price, their quantity,
     * the price gap and percentage, a stamp with its staleness, and the rows.
     */
    data class BranchFacts(
        val catalogs: Int,
        val cheapestBranch: String?,
        val cheapestPrice: Double?,
        val theirQty: Int,
        val gap: Double,
        val pct: Double,
        val stamp: String,
        val stale: Boolean,
        val rows: List<String>,
    )
}
