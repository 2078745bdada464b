package com.sydevia.cashier

/** .NET DateTime.Ticks of epoch-ms. */
fun ticksOf(epochMs: Long): Long = (epochMs + 62_135_596_800_000L) * 10_000L
