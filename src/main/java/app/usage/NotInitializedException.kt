/*
 * Signals a usage call on HMHUsageStatsManager made before its init ran.
 */
package app.usage

internal class NotInitializedException : IllegalStateException("HMHUsageStatsManager is not initialized")
