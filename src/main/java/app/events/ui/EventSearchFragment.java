/*
 * Collects event filter criteria and hands them to the hosting activity as a Bundle: severities,
 * correlation, text, optional from and to bounds, state and server. onActivityCreated finds the
 * widgets and fills them from the fragment arguments, or else the saved state. It also starts a
 * loader whose node list fills the server spinner, and wires up the pickers and buttons. The two
 * calendars hold the bound instants, and the date and time pickers opened with this fragment as
 * target write back through onActivityResult. Pressing search reads the widgets and calendars into
 * a Bundle, pops the back stack and calls Navigator.showEventList, so the host activity must
 * implement Navigator.
 */
package app.events.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.loader.ObjectListLoader;
import app.net.SessionManager;
import de.selvavel.mgmt.android.models.LoaderResult;
import de.selvavel.mgmt.android.models.NodeItem;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import res.LayoutRes;
import res.StringRes;
import res.ViewIds;

import util.EventStateFilter;

/**
 * Displays the fields for event filtering
 *
 */
public class EventSearchFragment extends Fragment implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<LoaderResult> {
    /**
     * Default-locale formatters shared by all instances; they turn the calendars' instants into
     * the text shown in the date and time fields.
     */
    private static DateFormat dateFormat = DateFormat.getDateInstance();
    private static DateFormat timeFormat = DateFormat.getTimeInstance();
    CheckBox criticalBox;
    CheckBox warningBox;
    CheckBox normalBox;
    CheckBox majorBox;
    CheckBox minorBox;
    CheckBox otherSeverityBox;
    Switch correlatedSwitch;
    Spinner stateSpinner;
    EditText textSearchField;
    EditText fromDateField;
    EditText fromTimeField;
    EditText toDateField;
    EditText toTimeField;
    CheckBox toDateChecked;
    CheckBox fromDateChecked;
    Spinner serverSpinner;
    /**
     * Backs the server spinner; it is created in onActivityCreated before the loader starts,
     * because fillServerList writes into it.
     */
    ArrayAdapter<String> serverAdapter;


    /**
     * The current from and to bounds. The four date and time fields only display these values:
     * onClick and onSaveInstanceState read the calendars, not the field text, and each picker
     * result replaces a calendar's whole instant.
     */
    GregorianCalendar fromCalendar = new GregorianCalendar();
    GregorianCalendar toCalendar = new GregorianCalendar();

    /**
     * Resets all input fields
     */
    private void resetFilters() {
        // Restores the defaults: no severity, correlated on, empty text, from one day before now,
        // to now, both bounds off and the first state entry. For example, at 10:00 the from fields
        // show yesterday 10:00 and the to fields show today 10:00. The server spinner keeps its
        // selection.
        criticalBox.setChecked(false);
        majorBox.setChecked(false);
        minorBox.setChecked(false);
        otherSeverityBox.setChecked(false);
        warningBox.setChecked(false);
        normalBox.setChecked(false);
        correlatedSwitch.setChecked(true);
        textSearchField.setText("");
        fromCalendar.setTimeInMillis(new Date().getTime() - DateUtils.DAY_IN_MILLIS);
        fromDateField.setText(dateFormat.format(fromCalendar.getTime()));
        fromTimeField.setText(timeFormat.format(fromCalendar.getTime()));
        toCalendar.setTimeInMillis(new Date().getTime());
        toDateField.setText(dateFormat.format(toCalendar.getTime()));
        toTimeField.setText(timeFormat.format(toCalendar.getTime()));
        // Unchecking the bounds fires the checked-change listeners, which disable the date and
        // time fields when the state actually changes.
        fromDateChecked.setChecked(false);
        toDateChecked.setChecked(false);
        stateSpinner.setSelection(0);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stored under the same keys onActivityCreated reads. Unlike onClick, both calendar values
        // and both checked flags are always stored, and the other-severity box goes under
        // searchSevOthers instead of the six expanded keys.
        outState.putBoolean("sevCritical", criticalBox.isChecked());
        outState.putBoolean("sevNormal", normalBox.isChecked());
        outState.putBoolean("sevMajar", majorBox.isChecked());
        outState.putBoolean("sevWarning", warningBox.isChecked());
        outState.putBoolean("sevMinor", minorBox.isChecked());
        outState.putBoolean("searchSevOthers", otherSeverityBox.isChecked());
        outState.putBoolean("evtCorrelated", correlatedSwitch.isChecked());
        outState.putString("evtTextSearch", textSearchField.getText().toString());
        outState.putLong("evtFromDate", fromCalendar.getTimeInMillis());
        outState.putLong("evtToDate", toCalendar.getTimeInMillis());
        outState.putInt("evtState", stateSpinner.getSelectedItemPosition());
        outState.putBoolean("evtToChecked", toDateChecked.isChecked());
        outState.putBoolean("evtFromChecked", fromDateChecked.isChecked());
        super.onSaveInstanceState(outState);
    }

    /**
     * Rebuilds the server choices from a loader result whose data is a list of nodes. Position 0
     * is the all-servers label and position 1 the session's own server, followed by each distinct
     * non-null server2server value in set order. A result with null data leaves the adapter as it
     * was. onClick maps the first two entries back to filter values.
     */
    public void fillServerList(Loader<LoaderResult> loader, LoaderResult result) {
        if (result.getData() != null) {
            @SuppressWarnings("unchecked")
            List<NodeItem> items = (List<NodeItem>) result.getData();
            Set<String> servers = items.stream()
                .map(NodeItem::getServer2Server)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
            // Clearing first keeps repeated load results from piling up duplicate entries.
            serverAdapter.clear();

            serverAdapter.add(getContext().getString(StringRes.allServers));
            serverAdapter.add(SessionManager.getInstance(getContext()).getServer());
            serverAdapter.addAll(servers);
        }
    }

    @Override
    public void onLoaderReset(Loader<LoaderResult> loader) {
        // nothing to reset
    }

    @Override
    public Loader<LoaderResult> onCreateLoader(int id, Bundle args) {
        // Called for loader id 0 from onActivityCreated, which passes null args, so the loader is
        // built with null arguments.
        return new ObjectListLoader(getActivity(), args);
    }

    @Override
    public void onLoadFinished(Loader<LoaderResult> loader, LoaderResult result) {
        // Every finished load refreshes the server list.
        fillServerList(loader, result);
    }

    @Override
    public void onClick(View v) {
        // Builds the Bundle the event list receives. The keys match those onActivityCreated reads
        // back, so when MainActivity passes this bundle as arguments to a later search fragment,
        // that fragment opens prefilled.
        Bundle bundle = new Bundle();
        bundle.putBoolean("sevCritical", criticalBox.isChecked());
        bundle.putBoolean("sevMajar", majorBox.isChecked());
        bundle.putBoolean("sevMinor", minorBox.isChecked());
        bundle.putBoolean("sevWarning", warningBox.isChecked());
        bundle.putBoolean("sevNormal", normalBox.isChecked());
        // The single other-severity box is expanded into six severity keys, all with the same
        // value; on restore, only sevUnknown is read back to recheck the box.
        bundle.putBoolean("sevDisabled", otherSeverityBox.isChecked());
        bundle.putBoolean("sevRestricted", otherSeverityBox.isChecked());
        bundle.putBoolean("sevTesting", otherSeverityBox.isChecked());
        bundle.putBoolean("sevUnknown", otherSeverityBox.isChecked());
        bundle.putBoolean("sevUnmanaged", otherSeverityBox.isChecked());
        bundle.putBoolean("sevUnset", otherSeverityBox.isChecked());
        bundle.putBoolean("evtCorrelated", correlatedSwitch.isChecked());
        bundle.putString("evtTextSearch", textSearchField.getText().toString());

        // A bound is written only when its box is checked, so a missing key means no bound;
        // onActivityCreated relies on this to recheck the boxes.
        if (fromDateChecked.isChecked()) {
            bundle.putLong("evtFromDate", fromCalendar.getTimeInMillis());
        }

        if (toDateChecked.isChecked()) {
            bundle.putLong("evtToDate", toCalendar.getTimeInMillis());
        }
        // The state filter is sent as the spinner position. On restore the default is the
        // ALL_EVENTS ordinal, so positions and EventStateFilter ordinals are used interchangeably.
        bundle.putInt("evtState", stateSpinner.getSelectedItemPosition());

        // Maps the spinner label to a filter value. Example: with session server A selected, the
        // bundle gets local. The all-servers label, or no selection before the list loads, gives
        // an empty string, and any other entry is sent as its own name.
        String server = (String)serverSpinner.getSelectedItem();
        if (server == null) {
            // the server list has not been loaded yet
            server = "";
        } else if (server.equals(SessionManager.getInstance(getContext()).getServer())) {
            server = "local";
        } else if (server.equals(getContext().getString(StringRes.allServers))) {
            server = "";
        }
        bundle.putString("server2server", server);

        // Removes this search fragment, which MainActivity adds to the back stack, before the list
        // is shown or reloaded. The cast below throws if the activity does not implement
        // Navigator.
        getActivity().getSupportFragmentManager().popBackStack();
        Navigator navigator = (Navigator) getActivity();
        navigator.showEventList(bundle);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter must exist before initLoader, because a finished load can call
        // fillServerList, which writes into it.
        serverAdapter = new ArrayAdapter<String>(this.getContext(),
                android.R.layout.simple_spinner_item,
                new ArrayList<>());

        // Loader id 0 with no arguments. An existing loader with the same id is reused rather than
        // restarted, and if it already has a result, that result is delivered again.
        this.getLoaderManager()
            .initLoader(0, null, this);

        // Uses the framework action bar, so the activity must have one.
        getActivity().getActionBar().setTitle(StringRes.eventSearchTitle);
        getActivity().getActionBar().setSubtitle(null);

        getActivity().setProgressBarIndeterminateVisibility(false);
        Button searchButton = (Button) this.getView().findViewById(ViewIds.searchButton);
        Button resetButton = (Button) this.getView().findViewById(ViewIds.resetButton);

        criticalBox = (CheckBox) this.getView().findViewById(ViewIds.severityCritical);
        majorBox = (CheckBox) this.getView().findViewById(ViewIds.severityMajor);
        minorBox = (CheckBox) this.getView().findViewById(ViewIds.severityMinor);
        warningBox = (CheckBox) this.getView().findViewById(ViewIds.severityWarning);
        normalBox = (CheckBox) this.getView().findViewById(ViewIds.severityNormal);
        otherSeverityBox = (CheckBox) this.getView().findViewById(ViewIds.severityOthers);
        textSearchField = (EditText) this.getView().findViewById(ViewIds.textSearch);
        fromDateField = (EditText) this.getView().findViewById(ViewIds.fromDate);
        fromTimeField = (EditText) this.getView().findViewById(ViewIds.fromTime);
        toDateField = (EditText) this.getView().findViewById(ViewIds.toDate);
        toTimeField = (EditText) this.getView().findViewById(ViewIds.toTime);
        toDateChecked = (CheckBox) this.getView().findViewById(ViewIds.toDateEnabled);
        fromDateChecked = (CheckBox) this.getView().findViewById(ViewIds.fromDateEnabled);
        correlatedSwitch = (Switch) this.getView().findViewById(ViewIds.correlated);
        stateSpinner = (Spinner) this.getView().findViewById(ViewIds.eventState);
        serverSpinner = (Spinner) this.getView().findViewById(ViewIds.serverSelection);
        this.serverSpinner.setAdapter(serverAdapter);

        // the fragment arguments take precedence over the saved state
        Bundle bundle = getArguments();
        if (bundle == null) {
            bundle = savedInstanceState;
        }

        // Without either bundle, the widgets keep their layout state and the date fields stay
        // unfilled. Missing keys fall back to the reset defaults: correlated on, from one day ago,
        // to now, state ALL_EVENTS.
        if (bundle != null) {
            criticalBox.setChecked(bundle.getBoolean("sevCritical", false));
            majorBox.setChecked(bundle.getBoolean("sevMajar", false));
            minorBox.setChecked(bundle.getBoolean("sevMinor", false));
            warningBox.setChecked(bundle.getBoolean("sevWarning", false));
            normalBox.setChecked(bundle.getBoolean("sevNormal", false));
            // Arguments built by onClick carry sevUnknown, while saved state carries
            // searchSevOthers; either one rechecks the box.
            otherSeverityBox.
            setChecked(bundle.getBoolean("searchSevOthers", false)
                        || bundle.getBoolean("sevUnknown", false));
            correlatedSwitch.setChecked(bundle.getBoolean("evtCorrelated", true));
            textSearchField.setText(bundle.getString("evtTextSearch", ""));
            fromCalendar.setTimeInMillis(
                    bundle.getLong("evtFromDate", new Date().getTime() - DateUtils.DAY_IN_MILLIS));
            fromDateField.setText(dateFormat.format(fromCalendar.getTime()));
            fromTimeField.setText(timeFormat.format(fromCalendar.getTime()));
            toCalendar.setTimeInMillis(bundle.getLong("evtToDate", new Date().getTime()));
            toDateField.setText(dateFormat.format(toCalendar.getTime()));
            toTimeField.setText(timeFormat.format(toCalendar.getTime()));
            // These setChecked calls run before the checked-change listeners are attached below,
            // so they leave the enabled state of the date and time fields unchanged.
            toDateChecked.setChecked(bundle.getBoolean("evtToChecked"));
            fromDateChecked.setChecked(bundle.getBoolean("evtFromChecked"));
            stateSpinner.setSelection(bundle.getInt("evtState",
                    EventStateFilter.ALL_EVENTS.ordinal()));
        }

        // Search builds the filter and navigates in onClick; reset only clears the widgets and
        // keeps this fragment shown.
        searchButton.setOnClickListener(this);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetFilters();
            }
        });
        // Opens a date picker on touch-down in the from date field. The request code chosen here
        // (1 from date, 3 to date, 0 from time, 2 to time) is how onActivityResult knows which
        // calendar and field to update. ACTION_DOWN is consumed, and other actions are passed on.
        fromDateField.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    DatePickerDialogFragment dateDialog = new DatePickerDialogFragment();
                    Bundle arg = new Bundle();
                    // The picker starts from the current from instant and is expected to return a
                    // millisecond value under the same key.
                    arg.putLong("timemillis", fromCalendar.getTimeInMillis());
                    arg.putInt("titlekey", StringRes.fromTitle);
                    dateDialog.setArguments(arg);
                    dateDialog.setTargetFragment(EventSearchFragment.
                            this,
                            1);
                    dateDialog.show(getParentFragmentManager(), "dialog");

                    return true;
                }

                return false;
            }

        });

        toDateField.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    DatePickerDialogFragment df = new DatePickerDialogFragment();
                    Bundle args = new Bundle();
                    args.putInt("titlekey", StringRes.toTitle);
                    args.putLong("timemillis", toCalendar.getTimeInMillis());
                    df.setArguments(args);
                    df.setTargetFragment(EventSearchFragment.this,
                            3);
                    df.show(getParentFragmentManager(), "dialog");
                    return true;

                }
                return false;
            }

        });

        fromTimeField.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    TimePickerDialogFragment df = new TimePickerDialogFragment();
                    Bundle args = new Bundle();
                    args.putInt("titlekey", StringRes.fromTitle);
                    args.putLong("timemillis", fromCalendar.getTimeInMillis());
                    df.setArguments(args);
                    df.setTargetFragment(EventSearchFragment.this,
                            0);
                    df.show(getParentFragmentManager(), "dialog");
                    return true;

                }
                return false;
            }

        });

        toTimeField.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    TimePickerDialogFragment df = new TimePickerDialogFragment();
                    Bundle args = new Bundle();
                    args.putInt("titlekey", StringRes.toTitle);
                    args.putLong("timemillis", toCalendar.getTimeInMillis());
                    df.setArguments(args);
                    df.setTargetFragment(EventSearchFragment.this,
                            2);
                    df.show(getParentFragmentManager(), "dialog");
                    return true;

                }
                return false;
            }

        });

        // Checking a bound enables its date and time fields and unchecking disables them. onClick
        // reads the checkbox, not the field state, to decide whether the bound is sent.
        fromDateChecked.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                fromDateField.setEnabled(isChecked);
                fromTimeField.setEnabled(isChecked);
            }
        });
        toDateChecked.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                toDateField.setEnabled(isChecked);
                toTimeField.setEnabled(isChecked);
            }
        });

        // Turns a bound on when the arguments carry its date key, which onClick writes only for
        // enabled bounds. Saved state always holds both keys, so it keeps its own checked flags.
        if (getArguments() != null && getArguments().containsKey("evtFromDate")) {
            // The listener is already attached here, so a state change also enables the from
            // fields; the same holds for the to bound below.
            fromDateChecked.setChecked(true);
        }

        if (getArguments() != null && getArguments().containsKey("evtToDate")) {
            toDateChecked.setChecked(true);
        }

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result from one of the pickers; only result code 0 is handled. The returned instant
        // replaces the whole calendar, but only the field for that picker is refreshed. For
        // example, a from date result updates fromDateField and leaves the fromTimeField text as
        // it was. A missing extra sets the calendar to 0 ms.
        if (requestCode == 1
                && resultCode == 0) {
            Long milliseconds = data.getLongExtra("timemillis", 0L);
            fromCalendar.setTimeInMillis(milliseconds);
            fromDateField.setText(dateFormat.format(fromCalendar.getTime()));
        } else if (requestCode == 3
                && resultCode == 0) {
            Long milliseconds = data.getLongExtra("timemillis", 0L);
            toCalendar.setTimeInMillis(milliseconds);
            toDateField.setText(dateFormat.format(toCalendar.getTime()));
        } else if (requestCode == 0
                && resultCode == 0) {
            Long milliseconds = data.getLongExtra("timemillis", 0L);
            fromCalendar.setTimeInMillis(milliseconds);
            fromTimeField.setText(timeFormat.format(fromCalendar.getTime()));
        } else if (requestCode == 2
                && resultCode == 0) {
            Long milliseconds = data.getLongExtra("timemillis", 0L);
            toCalendar.setTimeInMillis(milliseconds);
            toTimeField.setText(timeFormat.format(toCalendar.getTime()));
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated without attaching to the container; the fragment manager adds the view itself.
        return inflater.inflate(LayoutRes.fragmentEventSearch,
                container, false);
    }
}
