/*
 * Holds renewal prices with defaults; price picks one by month-count string, and any unmatched
 * string gets the one-month rate.
 */
package com.galvonia.app

// Renewal prices for 1/3/6/12 months.
data class Rates(
    val m1: Int = 250,
    val m3: Int = 700,
    val m6: Int = 1250,
    val m12: Int = 2000
) {
    fun price(months: String): Int = when (months) {
        "3" -> m3
        "6" -> m6
        "12" -> m12
        else -> m1
    }

    companion object {
        val DEFAULT = Rates()
    }
}
