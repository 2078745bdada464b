/*
 * Persists the executed key set and per-key offer prices between runs; write refs are optional,
 * since the default save does nothing and the default load returns an empty map.
 */
package com.sydevia.assistant

interface AssistantStateStore {
    fun loadExecuted(): MutableSet<String>
    fun saveExecuted(keys: Set<String>)

    fun loadOfferPrices(): MutableMap<String, Double>
    fun saveOfferPrices(prices: Map<String, Double>)

    fun saveWriteRefs(refs: Map<String, String>) {}

    fun loadWriteRefs(): Map<String, String> = emptyMap()
}
