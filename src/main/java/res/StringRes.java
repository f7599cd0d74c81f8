/*
 * String resource ids for the text and titles the code shows, gathered in one class. Field names
 * copy the resource names, which mixes camelCase and snake_case. Renaming a resource means
 * renaming its matching field here.
 */
package res;

import de.selvavel.mgmt.android.ui.R;

/**
 * Ids of the strings that the code shows.
 */
public abstract class StringRes {
    /**
     * Each field holds an int id, not the text itself. The words come from getString on a Context
     * at run time, so they follow the device locale.
     */
    public static int allServers = R.string.allServers;
    public static int buildLabel = R.string.buildLabel;
    public static int certificateChooserTitle = R.string.certificateChooserTitle;
    public static int certificateDetailsTitle = R.string.certificateDetailsTitle;
    public static int correlatedSubtitle = R.string.correlatedSubtitle;
    public static int crashToastText = R.string.crashToastText;
    public static int errorTitle = R.string.errorTitle;
    public static int eventCountTitle = R.string.eventCountTitle;
    public static int eventDetailTitle = R.string.eventDetailTitle;
    public static int eventListTitle = R.string.eventListTitle;
    public static int eventSearchTitle = R.string.eventSearchTitle;
    public static int eventSubtitle = R.string.eventSubtitle;
    public static int event_info_format = R.string.event_info_format;
    public static int filteredSubtitle = R.string.filteredSubtitle;
    public static int fromTitle = R.string.fromTitle;
    public static int invalidPortMessage = R.string.invalidPortMessage;
    public static int invalidTimeoutMessage = R.string.invalidTimeoutMessage;
    public static int licensesTitle = R.string.licensesTitle;
    public static int loading = R.string.loading;
    public static int loadingMessage = R.string.loadingMessage;
    public static int loginProgress = R.string.loginProgress;
    public static int no_data = R.string.no_data;
    public static int no_objects = R.string.no_objects;
    /**
     * Resolves to text like any other string here; what is done with it is left to the caller.
     */
    public static int privacyPolicyUrl = R.string.privacyPolicyUrl;
    public static int removeLabel = R.string.removeLabel;
    public static int subtitle_filtered = R.string.subtitle_filtered;
    public static int subtitle_user_scope = R.string.subtitle_user_scope;
    public static int title_filter = R.string.title_filter;
    public static int title_objects = R.string.title_objects;
    public static int title_overview = R.string.title_overview;
    public static int toTitle = R.string.toTitle;
    public static int versionTitle = R.string.versionTitle;
}
