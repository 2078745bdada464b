package com.sydevia.cashier

/** Result of a download attempt. */
sealed class DownloadOutcome {
    /**
     * ByteArray uses reference equality, so equals and hashCode here don't compare contents.
     */
    data class Ok(val bytes: ByteArray, val sha256Header: String) : DownloadOutcome()
    /** Server refused the request with a status and error. */
    data class Refused(val status: Int, val error: String) : DownloadOutcome()
    /** No usable response from the server. */
    data class Offline(val detail: String) : DownloadOutcome()
}
