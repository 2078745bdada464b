/*
 * Renders a dead-stock candidate as its product name wrapped in «» quotes.
 */
package com.sydevia.assistant

private object DeadStockName : (DeadStockCandidate) -> CharSequence {
    override fun invoke(it: DeadStockCandidate): CharSequence = "«${it.product.name}»"
}
