package com.sydevia.assistant

/**
 * One chat "card": a titled block of text with optional severity, before/after values,
 * detail lines and an optional [action] button.
 */
data class Card(
    val kind: Kind,
    val title: String,
    val body: String,
    val actionLabel: String? = null,
    val action: Action? = null,
    val big: Boolean = false,
    /** "why this?" line shown with the card. */
    val why: String? = null,
    val severity: String = "info",
    val before: String? = null, val after: String? = null,
    val detail: List<String> = emptyList(),
    val source: String? = null,
    val opinion: String? = null,
    val footnote: String? = null,
    val nonce: String? = null,
) {
    /**
     * Nothing in Card ties a kind to an action, so any kind may carry any Action or none.
     */
    enum class Kind { SUGGESTION, CUSTOMER_PICK, OFFER, DRAFT_PO, DRAFT_INVOICE, ALERT, SUMMARY }

    /**
     * Sealed, so a `when` over Action can cover every subclass without an else branch; adding a
     * subclass then stops such `when` expressions from compiling until they handle it.
     */
    sealed class Action {
        /** Put a product line in the cart. */
        data class AddToCart(val code: String, val qty: Int) : Action()
        /** Apply the given offer. */
        data class ApplyOffer(val offer: Offer) : Action()
        /** A write to confirm, with an optional inverse write for undo. */
        data class ConfirmWrite(val write: Write, val undo: Write? = null) : Action()
        /** Open a form by id. */
        data class OpenForm(val formId: String) : Action()
        /** Open a form by id with pre-filled values. */
        data class PrefillForm(val formId: String, val values: Map<String, Any?>) : Action()
    }
}
