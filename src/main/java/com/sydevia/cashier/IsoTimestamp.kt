/*
 * Gives the current moment through Fmt.iso on each call, with the same body as IsoStamp.
 */
package com.sydevia.cashier

import java.util.Date

object IsoTimestamp : () -> String { override fun invoke(): String = Fmt.iso(Date()) }
