package com.galvonia.app

/**
 * Pure decisions for error recovery.
 */
object StreamRetry {

    /** How many times to re-prepare the SAME variant for a given error code. */
    fun sameVariantRetries(errorCode: Int): Int = when (errorCode) {
        in 2000..2999 -> 3
        in 3000..3999 -> 1
        else -> 0
    }

    /** Backoff before the Nth same-variant retry (1-based). */
    fun delayMs(retryNumber: Int): Long = when (retryNumber) {
        // Retries from the third on all wait 4000 ms, so a 2000-range error waits 1200, 2500, then
        // 4000 ms.
        1 -> 1200L
        2 -> 2500L
        else -> 4000L
    }
}
