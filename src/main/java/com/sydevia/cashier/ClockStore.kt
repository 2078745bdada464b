/*
 * Mutable mark, elapsed and last-online times that ClockGuard reads and updates.
 */
package com.sydevia.cashier

interface ClockStore { var markMs: Long; var markElapsedMs: Long; var lastOnlineMs: Long }
