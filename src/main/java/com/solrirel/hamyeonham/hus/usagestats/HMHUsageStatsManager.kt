/*
 * Holds one shared UsageStatsDataSource built from the application context, and init must run
 * first or both queries throw NotInitializedException. getUsageStats checks the usage-access
 * permission and sums per-package foreground time on the IO dispatcher, yielding an empty list
 * when permission is missing, while getForegroundAppPackageName runs on the caller's thread.
 */
package com.solrirel.hamyeonham.hus.usagestats

import app.usage.NotInitializedException
import app.usage.UsageStatsDataSource
import android.content.Context
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object HMHUsageStatsManager {
    private var hmhUsageStatsDataSource: UsageStatsDataSource? = null

    fun init(context: Context) {
        val applicationContext = context.applicationContext
        hmhUsageStatsDataSource = UsageStatsDataSource(applicationContext)
    }

    suspend fun getUsageStats(
        startTime: Long,
        endTime: Long
    ): List<AppUsageInfo> {
        // Copied to a local because the mutable property cannot be smart-cast.
        val target = hmhUsageStatsDataSource
            ?: throw NotInitializedException()
        return withContext(Dispatchers.IO) {
            if (!target.hasUsagePermission()) {
                Log.e("HMHUsageStatsDataSource", "UsageStats permission is not granted")
                return@withContext emptyList()
            }
            target.queryUsageStats(startTime, endTime)
        }
    }

    fun getForegroundAppPackageName(): String? {
        val target = hmhUsageStatsDataSource
            ?: throw NotInitializedException()
        return target.getForegroundAppPackageName()
    }
}
