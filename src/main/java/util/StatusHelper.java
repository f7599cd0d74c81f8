/*
 * Maps a numeric status to its name, its search bundle key and its colour resource through three
 * parallel arrays indexed by index(status). The arrays must keep the same length and order,
 * because index checks only NAMES.length.
 */
package util;

import de.selvavel.mgmt.android.ui.R;

/**
 * Names, search bundle keys and colours of the status codes 0 to 10. Any other code is treated as
 * Unknown (1).
 */
public abstract class StatusHelper {
    private static final String[] NAMES = {"Unmanaged", "Unknown", "Normal", "Warning", "Minor", "Major",
            "Critical", "Testing", "Unset", "Disabled", "Restricted"};

    /**
     * Each string is the exact boolean key set in search bundles. OverviewTest expects sevMajar
     * for status 5, so changing a string breaks the bundles that use it.
     */
    private static final String[] KEYS = {"sevUnmanaged", "sevUnknown", "sevNormal", "sevWarning", "sevMinor",
            "sevMajar", "sevCritical", "sevTesting", "sevUnset", "sevDisabled", "sevRestricted"};

    private static final int[] COLORS = {R.color.statusUnmanaged, R.color.statusUnknown, R.color.statusNormal,
            R.color.statusWarning, R.color.statusMinor, R.color.statusMajor, R.color.statusCritical,
            R.color.statusTesting, R.color.statusUnset, R.color.statusDisabled, R.color.statusRestricted};

    /**
     * Package-private so StatusIconMapper shares the same bounds. Status 5 gives 5, while -1 or 11
     * fall back to 1, so getStatusName(11) is Unknown.
     */
    static int index(int status) {
        return status >= 0 && status < NAMES.length ? status : 1;
    }

    public static String getStatusName(int status) {
        return NAMES[index(status)];
    }

    public static String getStatusKey(int status) {
        return KEYS[index(status)];
    }

    public static int getStatusColorRes(int status) {
        return COLORS[index(status)];
    }
}
