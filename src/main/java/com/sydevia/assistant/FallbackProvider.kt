package com.sydevia.assistant

/**
 * Composes an optional remote provider with the on-device rule engine.
 * Any failure or blank result from the remote falls back to the rules.
 */
class FallbackProvider(
    private val remote: AssistantModelProvider?,
    private val rules: RuleBasedProvider = RuleBasedProvider()
) : AssistantModelProvider {

    /**
     * A null remote, a thrown exception or a blank reply all become null here, so the rule engine
     * answers instead.
     */
    override fun offerCopy(product: Product, discountPct: Int): String =
        runCatching { remote?.offerCopy(product, discountPct)?.takeIf(String::isNotBlank) }
            .getOrNull()
            ?: rules.offerCopy(product, discountPct)

    override fun summaryIntro(topSeller: String?, deadCount: Int): String =
        runCatching { remote?.summaryIntro(topSeller, deadCount)?.takeIf(String::isNotBlank) }
            .getOrNull()
            ?: rules.summaryIntro(topSeller, deadCount)
}
