/*
 * Picks one of two parallel drawable arrays, plain or acknowledged, and indexes it with
 * StatusHelper.index, so an out-of-range code gets the Unknown icon.
 */
package util;

import de.selvavel.mgmt.android.ui.R;

/**
 * Event icons by status code: a filled mark in the status colour, and a ring in that colour once
 * the event is acknowledged.
 */
public abstract class StatusIconMapper {
    private static final int[] ICONS = {R.drawable.status_unmanaged, R.drawable.status_unknown,
            R.drawable.status_normal, R.drawable.status_warning, R.drawable.status_minor, R.drawable.status_major,
            R.drawable.status_critical, R.drawable.status_testing, R.drawable.status_unset,
            R.drawable.status_disabled, R.drawable.status_restricted};

    private static final int[] ACKNOWLEDGED_ICONS = {R.drawable.status_unmanaged_ack, R.drawable.status_unknown_ack,
            R.drawable.status_normal_ack, R.drawable.status_warning_ack, R.drawable.status_minor_ack,
            R.drawable.status_major_ack, R.drawable.status_critical_ack, R.drawable.status_testing_ack,
            R.drawable.status_unset_ack, R.drawable.status_disabled_ack, R.drawable.status_restricted_ack};

    /**
     * Both arrays need eleven entries in StatusHelper's order. For example, status 6 acknowledged
     * gives status_critical_ack, and status 20 unacknowledged gives status_unknown.
     */
    public static int getEventIconId(int status, boolean acknowledged) {
        int index = StatusHelper.index(status);
        return acknowledged ? ACKNOWLEDGED_ICONS[index] : ICONS[index];
    }
}
