package app.usage

import android.app.AppOpsManager
import android.app.usage.UsageEvents.Event
import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.Build
import com.solrirel.hamyeonham.hus.usagestats.AppUsageInfo

/**
 * Reads app foreground time from usage events; the caller must check hasUsagePermission first,
 * since this class does not enforce it.
 */
internal class UsageStatsDataSource(internal val context: Context) : UsageMarker {
    private val usageStatsManager by lazy {
        context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
    }

    @SuppressWarnings("WrongConstant")
    fun hasUsagePermission(): Boolean {
        val appOpsManager = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        // From Q on, checkOpNoThrow is deprecated in favour of unsafeCheckOpNoThrow; both return
        // the op mode without throwing.
        val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            appOpsManager.unsafeCheckOpNoThrow(
                "android:get_usage_stats", android.os.Process.myUid(), context.packageName
            )
        } else {
            appOpsManager.checkOpNoThrow(
                "android:get_usage_stats", android.os.Process.myUid(), context.packageName
            )
        }
        // Any mode other than MODE_ALLOWED, including MODE_DEFAULT, counts as not granted.
        return mode == AppOpsManager.MODE_ALLOWED
    }

    fun queryUsageStats(start: Long, end: Long): List<AppUsageInfo> {
        val events = mutableListOf<Event>()
        usageStatsManager.queryEvents(start, end).apply {
            while (hasNextEvent()) {
                val event = Event()
                getNextEvent(event)
                // Store the indispensable event information
                if (event.eventType == Event.MOVE_TO_FOREGROUND
                    || event.eventType == Event.MOVE_TO_BACKGROUND
                    || event.eventType == Event.ACTIVITY_STOPPED
                ) events.add(event)
            }
        }
        // Events must be in time order so each background event pairs with the foreground event
        // just before it.
        events.sortWith(TimeStampComparator())

        // Group events by package name
        val eventsByPackage = events.groupBy { it.packageName }

        // Calculate time in foreground for each package
        val appUsageInfoMap = mutableMapOf<String, AppUsageInfo>()
        eventsByPackage.forEach { (packageName, events) ->
            val appUsageInfo = appUsageInfoMap.getOrPut(packageName) { AppUsageInfo(packageName) }
            // A package whose first kept event is a background or stop event was already in the
            // foreground at start, so it is counted from start.
            var lastForegroundEventTime = start
            // Starts as foreground so that a first background or stop event is counted from start.
            var lastEventType = Event.MOVE_TO_FOREGROUND
            events.forEach { event ->
                when (event.eventType) {
                    Event.MOVE_TO_FOREGROUND -> {
                        lastForegroundEventTime = event.timeStamp
                        lastEventType = event.eventType
                    }

                    Event.MOVE_TO_BACKGROUND, Event.ACTIVITY_STOPPED -> {
                        // A stop right after a background event adds nothing: the app was not in
                        // the foreground in between.
                        if (lastEventType == Event.MOVE_TO_FOREGROUND) {
                            appUsageInfo.timeInForeground += event.timeStamp - lastForegroundEventTime
                        }
                        lastForegroundEventTime = event.timeStamp
                        lastEventType = event.eventType
                    }
                }
            }
            // An app still in the foreground at the end is counted up to end, e.g. foreground at
            // 9000 with end 10000 adds 1000.
            if (lastEventType == Event.MOVE_TO_FOREGROUND) {
                // 유저가 사용이 중단된 시점을 잘 몰라서 UsageEvents의 endTime을 사용
                appUsageInfo.timeInForeground += end - lastForegroundEventTime
            }
        }

        // Packages with no kept events get no entry at all, not a zero entry.
        return appUsageInfoMap.values.toList()
    }

    fun getForegroundAppPackageName(): String? {
        var foregroundApp: Event? = null
        val queryEndTime = System.currentTimeMillis()
        // Looks back only 10 seconds (10000 ms); returns null if no app came to the foreground in
        // that window.
        val queryStartTime = queryEndTime - 1000 * 10
        usageStatsManager.queryEvents(queryStartTime, queryEndTime)?.apply {
            while (hasNextEvent()) {
                val event = Event()
                getNextEvent(event)
                if (event.eventType == Event.MOVE_TO_FOREGROUND) {
                    // Keeps overwriting so the latest foreground event in the window wins.
                    foregroundApp = event
                }
            }
        }
        return foregroundApp?.packageName
    }
}
