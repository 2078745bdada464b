/*
 * Prints a test page through the activity when invoked.
 */
package com.sydevia.cashier

// طباعة صفحة تجريبية.
internal class PrinterTestAction(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() { activity.printTestPage() }
}
