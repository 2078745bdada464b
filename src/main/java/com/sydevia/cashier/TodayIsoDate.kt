package com.sydevia.cashier

import java.util.Date

/**
 * TodayIsoDate
 *
 * Returns the current date and time formatted by Fmt.iso.
 */
val TodayIsoDate: () -> String = { Fmt.iso(Date()) }
