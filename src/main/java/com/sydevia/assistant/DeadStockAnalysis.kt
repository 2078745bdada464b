package com.sydevia.assistant

/** Result of a [DeadStock.analyze] scan. */
data class DeadStockAnalysis(
    val windowDays: Int,
    /** Days since the earliest recorded sale; null when no sales exist at all. */
    val storeHistoryDays: Long?,
    /** non-null = no candidate list should be shown; this is the calm Arabic message. */
    val thinReason: String?,
    val candidates: List<DeadStockCandidate>,
    /** products skipped because they were first added after the window opened. */
    val skippedNew: Int,
    /**
     * Items with capital on the shelf and no sale in the window BUT no usable discount:
     * no recorded cost, cost at/above sale price, or too little room above cost.
     * Surfaced as guidance instead of dropping them silently.
     */
    val noOffer: List<DeadStockCandidate>,
)
