package com.sydevia.salepush

/**
 * pending() returns only PENDING. all() still lists the other two.
 */
enum class OutboxState {
    /** Waiting to be sent. */
    PENDING,
    /** Terminal: sent. */
    SENT,
    /** Terminal: rejected. */
    REJECTED,
}
