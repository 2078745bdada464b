package com.sydevia.salepush

import java.math.BigDecimal
import java.math.RoundingMode

/** Half-up money rounding to 2 decimal places. */
fun roundMoney(v: BigDecimal): BigDecimal = v.setScale(2, RoundingMode.HALF_UP)
