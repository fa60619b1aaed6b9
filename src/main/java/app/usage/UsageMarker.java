/*
 * Declares an empty interface with no methods or constants.
 */
package app.usage;

public interface UsageMarker {
}
