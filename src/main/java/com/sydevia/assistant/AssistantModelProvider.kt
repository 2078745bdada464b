/*
 * Contract for generating assistant text: promotional copy for a product at a given discount, and
 * an intro for a summary.
 */
package com.sydevia.assistant

interface AssistantModelProvider {

    fun offerCopy(product: Product, discountPct: Int): String

    fun summaryIntro(topSeller: String?, deadCount: Int): String
}
