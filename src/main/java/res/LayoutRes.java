/*
 * Layout ids that the code inflates, gathered behind one class instead of the generated R class.
 * Field names copy the resource names, so camelCase and snake_case both appear.
 */
package res;

import de.selvavel.mgmt.android.ui.R;

/**
 * Ids of the layouts that the code inflates.
 */
public abstract class LayoutRes {
    public static int activityMain = R.layout.activity_main;
    /**
     * The date dialog's layout; TimePickerDialogFragment extends that dialog's fragment.
     */
    public static int datePickerDialog = R.layout.date_picker_dialog;
    public static int eventDetail = R.layout.event_detail;
    public static int eventListItem = R.layout.event_list_item;
    public static int fragmentEventSearch = R.layout.fragment_event_search;
    public static int fragment_filter = R.layout.fragment_filter;
    public static int fragment_object_details = R.layout.fragment_object_details;
    public static int fragment_object_list = R.layout.fragment_object_list;
    public static int information_group = R.layout.information_group;
    public static int information_group_detail = R.layout.information_group_detail;
    public static int login = R.layout.login;
    public static int nodeListGroup = R.layout.node_list_group;
    public static int nodeListItem = R.layout.node_list_item;
    public static int node_log_entry = R.layout.node_log_entry;
    public static int node_tree_row = R.layout.node_tree_row;
    public static int overviewLegendItem = R.layout.overview_legend_item;
    public static int overviewListItem = R.layout.overview_list_item;
    /**
     * Inflated by TimePickerDialogFragment, which needs the ids timePicker, cancelButton, okButton
     * and resetButton inside it.
     */
    public static int timePickerDialog = R.layout.time_picker_dialog;
}
