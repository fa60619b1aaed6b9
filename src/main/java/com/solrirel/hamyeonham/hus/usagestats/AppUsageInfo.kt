/*
 * One package's foreground time in milliseconds, a var so sums accumulate in place.
 */
package com.solrirel.hamyeonham.hus.usagestats

data class AppUsageInfo(val packageName: String, var timeInForeground: Long = 0L)
