package com.sydevia.assistant

/**
 * Comandos con los que responde el asistente.
 */

sealed class AssistantCommand {

    /** Prellena un formulario del sistema con datos dados por el usuario. */
    data class PrefillForm(
        val form: FormDef,
        val values: Map<String, Any>,
        val note: String
    ) : AssistantCommand()

    /** Abre un formulario vacío del sistema (sin datos). */
    data class OpenForm(val form: FormDef) : AssistantCommand()

    /** Muestra una tarjeta de información en pantalla. */
    data class ShowCard(
        val card: Card
    ) : AssistantCommand()

    /** Respuesta informativa libre cuando el asistente es consultado. */
    data class Answer(
        val text: String,
        val unknown: Boolean = false
    ) : AssistantCommand()

    /**
     * Propone una escritura que el asistente registrará tras confirmarla.
     * @param why motivo (línea "por qué")
     * @param undoHint contra-acción en lenguaje natural
     * @param before/after impacto antes → después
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
