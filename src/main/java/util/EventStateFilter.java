/*
 * Filter for acknowledged events. Ordinals 0, 1 and 2 are the stored evtState values, so
 * reordering the constants changes what stored values mean.
 */
package util;

/**
 * The acknowledged states of the event search. The ordinal is the evtState value in the search
 * bundle and the position in the state spinner.
 */
public enum EventStateFilter {
    ALL_EVENTS,
    ACKNOWLEDGED,
    UNACKNOWLEDGED
}
