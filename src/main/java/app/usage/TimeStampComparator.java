/*
 * Compares Android usage events by their long timestamps and hands the boxed values to Kotlin's
 * compareValues.
 */
package app.usage;

import android.app.usage.UsageEvents;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

// Orders usage events by their timestamp, oldest first.
public final class TimeStampComparator implements Comparator {
    @Override
    public final int compare(Object a, Object b) {
        // Non-Event arguments make the cast throw ClassCastException.
        return ComparisonsKt.compareValues(((UsageEvents.Event) a).getTimeStamp(),
                ((UsageEvents.Event) b).getTimeStamp());
    }
}
