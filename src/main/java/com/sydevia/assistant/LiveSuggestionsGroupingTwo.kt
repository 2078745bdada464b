/*
 * Kotlin Grouping of sale records keyed by product code, so eachCount or fold gives one result per
 * code.
 */
package com.sydevia.assistant

private class LiveSuggestionsGroupingTwo(private val source: Iterable<SaleRecord>) : Grouping<SaleRecord, String> {
    override fun sourceIterator(): Iterator<SaleRecord> = source.iterator()
    override fun keyOf(element: SaleRecord): String = element.code
}
