package com.sydevia.assistant

/** مزوّد ثابت يعيد القيمة 60. */
private val DayProvider: () -> Long = { 60L }
