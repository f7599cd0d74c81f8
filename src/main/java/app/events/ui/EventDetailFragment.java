/*
 * Shows one event passed in the arguments and lets the user acknowledge it, or take the
 * acknowledgement back, with a switch. onActivityCreated binds the views inflated by onCreateView
 * and fills them from the event. Each switch change disables the switch and runs an acknowledge
 * task from the session manager for that event. On success the callback flips the event's
 * acknowledged flag; on failure it shows the error and puts the switch back. In both cases it
 * touches the views that need the activity only while the fragment is still added.
 */
package app.events.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.net.SessionManager;

import common.AcknowledgeCallback;

import de.selvavel.mgmt.android.models.EventItem;

import res.LayoutRes;
import res.StringRes;
import res.ViewIds;

import util.StatusIconMapper;

public class EventDetailFragment extends Fragment {

    private TextView titleView;
    private TextView severityView;
    private TextView categoryView;
    private TextView sourceView;
    private TextView timestampView;
    private TextView eventIdView;
    private Switch acknowledgedSwitch;

    private SessionManager sessionManager;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(StringRes.eventDetailTitle);
        setHasOptionsMenu(true);
        sessionManager = SessionManager.getInstance(getActivity());

        titleView = (TextView) getView().findViewById(ViewIds.title);
        severityView = (TextView) getView().findViewById(ViewIds.severity);
        categoryView = (TextView) getView().findViewById(ViewIds.category);
        sourceView = (TextView) getView().findViewById(ViewIds.source);
        timestampView = (TextView) getView().findViewById(ViewIds.timestamp);
        eventIdView = (TextView) getView().findViewById(ViewIds.eventId);
        acknowledgedSwitch = (Switch) getView().findViewById(ViewIds.acknowledged);


        Bundle args = getArguments();
        if (args != null && args.containsKey("eventItem")) {
            // Declared final so the switch listener and the task callback can both use it; on
            // success this same object is changed in place.
            final EventItem eventItem = (EventItem) args.get("eventItem");
            titleView.setText(eventItem.getMessage());
            severityView.setText(eventItem.getSeverity());
            // The icon depends on both status and acknowledged state, so it is set again after a
            // successful toggle; the zeros leave the top, right and bottom drawables empty.
            severityView.setCompoundDrawablesWithIntrinsicBounds(
                    StatusIconMapper.getEventIconId(eventItem.getStatusint(), eventItem.isAcknowledged()), 0, 0, 0);
            categoryView.setText(eventItem.getCategory());
            sourceView.setText(eventItem.getSource());
            timestampView.setText(eventItem.getTimestamp());
            // setText has no overload that shows a number as text, and an int would be read as a
            // string resource id.
            eventIdView.setText(String.valueOf(eventItem.getEventId()));
            // The checked state is set before the listener is attached, so filling the switch does
            // not start a request.
            acknowledgedSwitch.setChecked(eventItem.isAcknowledged());
            acknowledgedSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean checkState) {
                    // Kept so handleError can reattach this listener, because inside the callback
                    // class this refers to the callback.
                    final CompoundButton.OnCheckedChangeListener listener = this;
                    // The switch stays disabled until the task answers, so the user cannot start a
                    // second request for the same event.
                    acknowledgedSwitch.setEnabled(false);
                    getActivity().setProgressBarIndeterminateVisibility(true);
                    // The task is an inner class of SessionManager, so it is created through the
                    // sessionManager instance; the callback's result is cast to String on both
                    // paths.
                    sessionManager.new AcknowledgeTask(new AcknowledgeCallback() {

                        @Override
                        public void onSuccess(Object result) {
                            handleSuccess((String) result);
                        }

                        @Override
                        public void onError(Object result) {
                            handleError((String) result);
                        }

                        public void handleSuccess(String message) {
                            acknowledgedSwitch.setEnabled(true);
                            // The flag is flipped rather than set from checkState. Since the
                            // switch has already moved, the setChecked below finds it in the same
                            // state, and the listener does not fire again. For example, with an
                            // unacknowledged event the user turns the switch on; success sets the
                            // flag to true, and setChecked(true) changes nothing.
                            eventItem.setAcknowledged(!eventItem.isAcknowledged());

                            // The item is updated even when isAdded() is false, and the views only when
                            // it is true.
                            if (isAdded()) {
                                acknowledgedSwitch.setChecked(eventItem.isAcknowledged());
                                severityView.setCompoundDrawablesWithIntrinsicBounds(
                                        StatusIconMapper.getEventIconId(eventItem.getStatusint(), eventItem.isAcknowledged()), 0, 0, 0);
                                getActivity().setProgressBarIndeterminateVisibility(false);
                            }
                        }

                        public void handleError(String message) {
                            // The switch is re-enabled and the toast shown before the isAdded()
                            // check, so both happen even when the rest is skipped; the toast takes
                            // the switch's context, which stays set after the fragment is detached.
                            acknowledgedSwitch.setEnabled(true);
                            Toast.makeText(acknowledgedSwitch.getContext(),
                                    message,
                                    Toast.LENGTH_LONG)
                                    .show();

                            if (isAdded()) {
                                getActivity().setProgressBarIndeterminateVisibility(false);
                                // revert the switch without sending another request
                                acknowledgedSwitch.setOnCheckedChangeListener(null);
                                // Returns the switch to the event's unchanged flag, undoing the
                                // user's move.
                                acknowledgedSwitch.setChecked(eventItem.isAcknowledged());
                                acknowledgedSwitch.setOnCheckedChangeListener(listener);
                            }

                        }
                    })
                            .execute(eventItem);

                }
            });
        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                     Bundle savedInstanceState) {
        // The child views are looked up later through getView() in onActivityCreated, not here.
        return inflater.inflate(LayoutRes.eventDetail, container, false);

     }


}
