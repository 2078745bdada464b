package com.sydevia.assistant

/**
 * Commands the assistant answers with.
 */

sealed class AssistantCommand {

    /** Pre-fills a system form with data given by the user. */
    data class PrefillForm(
        val form: FormDef,
        val values: Map<String, Any>,
        val note: String
    ) : AssistantCommand()

    /** Opens an empty system form (no data). */
    data class OpenForm(val form: FormDef) : AssistantCommand()

    /** Shows an information card on screen. */
    data class ShowCard(
        val card: Card
    ) : AssistantCommand()

    /** Free-form informational answer when the assistant is asked something. */
    data class Answer(
        val text: String,
        val unknown: Boolean = false
    ) : AssistantCommand()

    /**
     * Proposes a write that the assistant records once it is confirmed.
     * @param why reason (the "why" line)
     * @param undoHint counter-action in natural language
     * @param before/after impact before → after
     */
    data class PendingWrite(
        val form: FormDef,
        val write: Write,
        val summary: String,
        val undoHint: String?,
        val undo: Write? = null,
        val why: String? = null,
        val before: String? = null,
        val after: String? = null,
        val title: String? = null,
        val detail: List<String> = emptyList(),
        val source: String? = null,
        val kind: Card.Kind = Card.Kind.ALERT
    ) : AssistantCommand()
}
