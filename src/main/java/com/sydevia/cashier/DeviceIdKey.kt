/*
 * Sort key function that orders events by their deviceId value.
 */
package com.sydevia.cashier

internal object DeviceIdKey : (Ev) -> Comparable<*> {
    override fun invoke(e: Ev): Comparable<*> = e.deviceId
}
