/*
 * Transform that turns a customer into just its name, as a CharSequence.
 */
package com.sydevia.assistant

private object CustomerBalanceName : (CustomerInfo) -> CharSequence {
    override fun invoke(it: CustomerInfo): CharSequence = it.name
}
