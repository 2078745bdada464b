package com.sydevia.cashier

import java.util.Date

/**
 * The device licence as evaluated by LicenceRules (or built directly for NO_ACCESS / BLOCKED /
 * DISABLED). needsOnline and clockBehind are banner flags set by LicenceService.
 */
data class Licence(
    val state: LState,
    val endUtc: Date?,
    val graceEndUtc: Date?,
    val offline: Boolean,
    val reason: String,
) {
    var needsOnline: Boolean = false
    var clockBehind: Boolean = false

    /** Selling is allowed while the subscription runs and during the sell-only grace. */
    val canSell: Boolean get() = state == LState.APPROVED || state == LState.GRACE
    /** Every feature: only an approved, unexpired subscription. */
    val fullAccess: Boolean get() = state == LState.APPROVED
}
