/*
 * Labels a draft line with its name, an Arabic count word and suggestedQty.
 */
package com.sydevia.assistant

private object PurchaseOrderLineLabel : (DraftPO.PoLine) -> CharSequence {
    override fun invoke(it: DraftPO.PoLine): CharSequence = "${it.name} عدد ${it.suggestedQty}"
}
