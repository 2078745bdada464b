/*
 * Builds an Arabic line that names the product for the entry's code and its count over the last 7
 * days; getValue throws if byCode lacks that code.
 */
package com.sydevia.assistant

private class DailySummaryLine(private val byCode: Map<String, Product>) : (Map.Entry<String, Int>) -> CharSequence {
    override fun invoke(it: Map.Entry<String, Int>): CharSequence =
        "أسرع صنف بيتحرك: ${byCode.getValue(it.key).name}، اتباع منه ${it.value} في آخر 7 أيام."
}
