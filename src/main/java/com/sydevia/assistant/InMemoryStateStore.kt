/*
 * Holds executed keys, offer prices and write references only for this object's lifetime; each
 * save replaces the whole stored value.
 */
package com.sydevia.assistant

/** Keeps the assistant state in memory only. */
class InMemoryStateStore : AssistantStateStore {
    private var executed = emptySet<String>()
    private var prices = emptyMap<String, Double>()
    private var refs = emptyMap<String, String>()
    /**
     * Returns a new mutable copy, so edits reach the store only through saveExecuted.
     */
    override fun loadExecuted() = executed.toMutableSet()
    override fun saveExecuted(keys: Set<String>) { executed = keys }
    override fun loadOfferPrices() = prices.toMutableMap()
    override fun saveOfferPrices(prices: Map<String, Double>) { this.prices = prices }
    override fun loadWriteRefs() = refs
    override fun saveWriteRefs(refs: Map<String, String>) { this.refs = refs }
}
