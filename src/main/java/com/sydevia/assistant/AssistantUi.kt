/*
 * Lets the assistant open a form by id and fill it with named values.
 */
package com.sydevia.assistant

interface AssistantUi {

    fun openForm(formId: String)

    fun prefillForm(formId: String, values: Map<String, Any?>)
}
