/*
 * Labels a product with its name and how many units remain.
 */
package com.sydevia.assistant

private object RunningOutLabel : (Product) -> CharSequence {
    override fun invoke(it: Product): CharSequence = "${it.name} - فاضل ${it.qty}"
}
