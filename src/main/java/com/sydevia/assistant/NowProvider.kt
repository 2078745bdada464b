package com.sydevia.assistant

/** الوقت الحالي بالثواني. */
private val NowProvider: () -> Long = { System.currentTimeMillis() / 1000 }
