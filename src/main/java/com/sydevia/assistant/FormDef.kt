package com.sydevia.assistant

/**
 * Describes a form of a target application: its fields, where it is saved
 * and how the assistant may use it.
 */
data class FormDef(
    val id: String,
    val app: String,          // target application
    val title: String,        // Arabic title
    val fields: List<FormField>,
    val savePath: String,
    val mode: Mode
) {
    /**
     * How far the assistant may go with this form, as the class doc states.
     */
    enum class Mode { OPEN_ONLY, PREFILL, WRITE_CONFIRM }
}
