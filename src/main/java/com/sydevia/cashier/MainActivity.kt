package com.sydevia.cashier

/**
 * Top-level, so it outlives activity recreation and resets only with a new process.
 */
private var askedNotifThisRun=false
