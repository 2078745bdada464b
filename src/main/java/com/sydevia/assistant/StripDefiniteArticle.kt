/*
 * Drops a leading ال only when more text follows, so ال on its own is returned as is.
 */
package com.sydevia.assistant

internal object StripDefiniteArticle : (String) -> CharSequence {
    override fun invoke(it: String): CharSequence = if (it.startsWith("ال") && it.length > 2) it.substring(2) else it
}
