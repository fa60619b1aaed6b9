/*
 * Robolectric tests of how HMHUsageStatsManager turns usage events into per-package foreground
 * time and picks the current foreground app. Each test sets the usage-stats app-op mode through
 * the shadow AppOpsManager, calls init, then adds events to the shadow UsageStatsManager before
 * querying. Later tests call init again on the same shared object.
 */
package com.solrirel.hamyeonham.hus.usagestats

import android.app.AppOpsManager
import android.app.usage.UsageEvents.Event
import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.Process
import app.usage.NotInitializedException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowUsageStatsManager

// HMHUsageStatsManager is one object for the whole JVM, so the test of calls before init must run
// first: the methods run in name order, and it sorts first.
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class HMHUsageStatsManagerTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Sets the app-op mode for this app's uid and package before init, then returns the shadow so
     * the caller can add events.
     */
    private fun initWithMode(mode: Int): ShadowUsageStatsManager {
        val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        shadowOf(appOps).setMode(
            AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName, mode
        )
        HMHUsageStatsManager.init(context)
        return shadowOf(context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager)
    }

    /**
     * Wraps the query in runBlocking so tests stay synchronous. Because associate keeps the last
     * pair for a key, duplicate package entries would collapse to one.
     */
    private fun usage(start: Long, end: Long) = runBlocking {
        HMHUsageStatsManager.getUsageStats(start, end)
            .associate { it.packageName to it.timeInForeground }
    }

    @Test
    fun callsBeforeInit_throwNotInitializedException() {
        // Both entry points must throw until init has run.
        assertThrows(NotInitializedException::class.java) { usage(0, 1000) }
        assertThrows(NotInitializedException::class.java) {
            HMHUsageStatsManager.getForegroundAppPackageName()
        }
    }

    @Test
    fun getUsageStats_sumsForegroundTimePerPackage() {
        initWithMode(AppOpsManager.MODE_ALLOWED).apply {
            addEvent("a", 1000, Event.MOVE_TO_FOREGROUND)
            addEvent("b", 3000, Event.MOVE_TO_FOREGROUND)
            addEvent("a", 3000, Event.MOVE_TO_BACKGROUND)
            addEvent("b", 3500, Event.ACTIVITY_STOPPED)
            addEvent("a", 4000, Event.MOVE_TO_FOREGROUND)
            addEvent("a", 4500, Event.MOVE_TO_BACKGROUND)
        }
        // a counts 1000 to 3000 (2000) plus 4000 to 4500 (500), giving 2500. b runs from 3000
        // until ACTIVITY_STOPPED at 3500, giving 500.
        assertEquals(mapOf("a" to 2500L, "b" to 500L), usage(0, 10000))
    }

    @Test
    fun getUsageStats_stopAfterBackgroundAndOpenForeground_otherEventsIgnored() {
        initWithMode(AppOpsManager.MODE_ALLOWED).apply {
            addEvent("a", 1000, Event.MOVE_TO_FOREGROUND)
            addEvent("a", 1500, Event.USER_INTERACTION)
            addEvent("a", 2000, Event.MOVE_TO_BACKGROUND)
            addEvent("a", 2200, Event.ACTIVITY_STOPPED)
            addEvent("b", 9000, Event.MOVE_TO_FOREGROUND)
            addEvent("c", 5000, Event.CONFIGURATION_CHANGE)
        }
        // a's stop at 2200 adds nothing after its background at 2000, and USER_INTERACTION has no
        // effect. b is still open at 9000, so it counts up to the end at 10000. c has only a
        // configuration change and gets no entry.
        assertEquals(mapOf("a" to 1000L, "b" to 1000L), usage(0, 10000))
    }

    @Test
    fun getUsageStats_appInForegroundBeforeStart_isCountedFromStart() {
        initWithMode(AppOpsManager.MODE_ALLOWED).apply {
            addEvent("a", 2000, Event.MOVE_TO_FOREGROUND)
            addEvent("a", 5000, Event.MOVE_TO_BACKGROUND)
        }
        // a entered the foreground at 2000, before the range began, so it counts only from 3000 to
        // 5000.
        assertEquals(mapOf("a" to 2000L), usage(3000, 7000))
    }

    @Test
    fun getUsageStats_withoutUsageAccess_isEmpty() {
        initWithMode(AppOpsManager.MODE_DEFAULT).apply {
            addEvent("a", 1000, Event.MOVE_TO_FOREGROUND)
            addEvent("a", 2000, Event.MOVE_TO_BACKGROUND)
        }
        // Events exist, but MODE_DEFAULT yields no stats at all.
        assertTrue(usage(0, 10000).isEmpty())
    }

    @Test
    fun getForegroundAppPackageName_isLatestForegroundInLastTenSeconds() {
        val usageStats = initWithMode(AppOpsManager.MODE_ALLOWED)
        val now = System.currentTimeMillis()
        usageStats.addEvent("old", now - 20000, Event.MOVE_TO_FOREGROUND)
        // An event 20 seconds old falls outside the ten-second window, so no app is reported.
        assertNull(HMHUsageStatsManager.getForegroundAppPackageName())

        usageStats.addEvent("first", now - 6000, Event.MOVE_TO_FOREGROUND)
        usageStats.addEvent("latest", now - 4000, Event.MOVE_TO_FOREGROUND)
        usageStats.addEvent("first", now - 2000, Event.MOVE_TO_BACKGROUND)
        // first going to the background at now-2000 does not outrank latest, the most recent
        // foreground event.
        assertEquals("latest", HMHUsageStatsManager.getForegroundAppPackageName())
    }
}
