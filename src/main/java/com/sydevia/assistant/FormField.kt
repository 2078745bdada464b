/*
 * Describes one form input by id, label, value kind, and whether it is required.
 */
package com.sydevia.assistant

data class FormField(
    val id: String,
    val label: String,            // Arabic label
    val kind: Kind,
    val required: Boolean = true
) {
    enum class Kind { TEXT, CODE, NUMBER, MONEY, DATE }
}
