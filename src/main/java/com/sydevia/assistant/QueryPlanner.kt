package com.sydevia.assistant

/**
 * مخطط استعلامات: يستقبل system prompt ورسالة المستخدم ويرجع الناتج كنص.
 */
interface QueryPlanner {
    /**
     * Returns the output as one plain string; this interface fixes no structure for it.
     */
    fun plan(system: String, user: String): String
}
