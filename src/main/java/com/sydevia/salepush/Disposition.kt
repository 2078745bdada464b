package com.sydevia.salepush

/** What the pusher does with a sale after one attempt. */
enum class Disposition {
    /** Terminal: the server has the sale. */
    DONE,
    /** Terminal: parked for the operator; the queue moves on. */
    REJECTED,
    /** Transient: back off and try again later. */
    RETRY,
    /** Stop the queue until the configuration is fixed. */
    BLOCKED,
}
