/*
 * Gives the current moment as a Fmt.iso string, computed again on each call.
 */
package com.sydevia.cashier

import java.util.Date

object IsoStamp : () -> String { override fun invoke(): String = Fmt.iso(Date()) }
