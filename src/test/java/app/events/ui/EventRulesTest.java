/*
 * Covers single rules of the event screens: EventItem's parcel round trip, how EventListFragment
 * chooses the action bar subtitle from its arguments, how the date and time picker dialogs merge
 * the picked part into a start time and report to a target fragment, and how EventListLoader turns
 * server answers into results. The subtitle and loader tests log in to the test server first, and
 * the picker tests run without a session.
 */
package app.events.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.widget.DatePicker;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;

import app.ServerTest;
import app.loader.EventListLoader;
import app.net.SessionManager;

import com.google.gson.Gson;

import de.selvavel.mgmt.android.models.EventItem;
import de.selvavel.mgmt.android.models.LoaderResult;
import de.selvavel.mgmt.android.ui.EventActivity;

import exception.ApiException;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import res.ViewIds;

public class EventRulesTest extends ServerTest {
    @Test
    public void eventSurvivesAParcel() {
        // Gson's lenient parsing accepts the unquoted keys and single quotes, and every field is
        // set so the round trip covers all of them.
        EventItem event = new Gson().fromJson("{timestamp: '2026-12-15 08:30:00', statusint: 6, message: 'down',"
                + " category: 'Network', sourceObject: 'Network:r1', eventId: 101, source: 'r1', status: 'Critical',"
                + " acknowledged: true, children: 2, severity: 'Critical'}", EventItem.class);
        Parcel parcel = Parcel.obtain();
        event.writeToParcel(parcel, 0);
        // The parcel must be rewound before reading, or createFromParcel would start at its end.
        parcel.setDataPosition(0);

        EventItem copy = EventItem.CREATOR.createFromParcel(parcel);
        // Comparing the Gson output compares every serialized field without needing an equals
        // method.
        assertEquals(new Gson().toJson(event), new Gson().toJson(copy));
    }

    /**
     * The subtitle is first set to "stale" so the wait can tell when reload has set a new one;
     * this also works for a null result, since null differs from "stale".
     */
    private static void assertSubtitle(EventActivity activity, EventListFragment list, Bundle args, String expected)
            throws Exception {
        activity.getActionBar().setSubtitle("stale");
        list.reload(args);
        waitUntil(() -> !"stale".equals(activity.getActionBar().getSubtitle()));
        assertEquals(expected, activity.getActionBar().getSubtitle());
    }

    @Test
    public void subtitleTakesTheGivenOneThenFiltersThenCorrelation() throws Exception {
        logIn();
        EventActivity activity = Robolectric.buildActivity(EventActivity.class).setup().get();
        EventListFragment list = (EventListFragment) activity.getSupportFragmentManager().findFragmentByTag("evtlist");

        Bundle given = new Bundle();
        given.putString("subtitle", "Mine");
        given.putBoolean("sevCritical", true);
        // A given subtitle wins even though a severity filter is also set.
        assertSubtitle(activity, list, given, "Mine");
        Bundle state = new Bundle();
        state.putInt("evtState", 1);
        state.putBoolean("evtCorrelated", true);
        // An event state together with correlation gives "Filtered".
        assertSubtitle(activity, list, state, "Filtered");
        Bundle otherSeverities = new Bundle();
        otherSeverities.putBoolean("sevUnknown", true);
        otherSeverities.putBoolean("evtCorrelated", true);
        // A single severity flag also counts as a filter.
        assertSubtitle(activity, list, otherSeverities, "Filtered");
        Bundle unsetDate = new Bundle();
        unsetDate.putLong("evtFromDate", 0);
        unsetDate.putBoolean("evtCorrelated", true);
        // A from date of 0 counts as unset, so only correlation remains and the subtitle is
        // "Correlated".
        assertSubtitle(activity, list, unsetDate, "Correlated");
        Bundle plain = new Bundle();
        plain.putString("server2server", "");
        // Without filters or correlation the subtitle is cleared to null; an empty server2server
        // value does not count as a filter.
        assertSubtitle(activity, list, plain, null);
    }

    /** Receives the picker's answer as EventSearchFragment does. */
    public static class Target extends Fragment {
        /**
         * -1 marks that no result has come in yet; the pickers report 0 for OK and 1 for cancel,
         * as the assertions below show.
         */
        int resultCode = -1;
        long millis;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            this.resultCode = resultCode;
            // -1 is kept when the answer carries no time.
            millis = data.getLongExtra("timemillis", -1);
        }
    }

    /**
     * show needs a started and resumed activity; the start time goes in under "timemillis" and the
     * answer reaches the target with request code 1.
     */
    private static Target pick(DatePickerDialogFragment picker, long start) {
        EventActivity activity = Robolectric.buildActivity(EventActivity.class).create().start().resume().get();
        Target target = new Target();
        activity.getSupportFragmentManager().beginTransaction().add(target, "target").commitNow();
        Bundle args = new Bundle();
        args.putLong("timemillis", start);
        picker.setArguments(args);
        picker.setTargetFragment(target, 1);
        picker.show(activity.getSupportFragmentManager(), "dialog");
        idleFor(0);
        return target;
    }

    @Test
    public void pickersReplaceTheirPartAndKeepTheOther() {
        // Example start: 4 March 2026, 14:30:45.
        long start = new GregorianCalendar(2026, Calendar.MARCH, 4, 14, 30, 45).getTimeInMillis();
        DatePickerDialogFragment date = new DatePickerDialogFragment();
        Target dateTarget = pick(date, start);
        DatePicker datePicker = date.getView().findViewById(ViewIds.datePicker);
        datePicker.updateDate(2025, Calendar.JULY, 9);
        // Reset puts the picker back to the start date, so the day returns to 4.
        date.getView().findViewById(ViewIds.resetButton).performClick();
        assertEquals(4, datePicker.getDayOfMonth());
        datePicker.updateDate(2025, Calendar.JULY, 9);
        date.getView().findViewById(ViewIds.okButton).performClick();
        assertEquals(0, dateTarget.resultCode);
        // Picking 9 July 2025 replaces only the date and keeps 14:30:45 from the start.
        assertEquals(new GregorianCalendar(2025, Calendar.JULY, 9, 14, 30, 45).getTimeInMillis(), dateTarget.millis);

        TimePickerDialogFragment time = new TimePickerDialogFragment();
        Target timeTarget = pick(time, start);
        TimePicker timePicker = time.getView().findViewById(ViewIds.timePicker);
        timePicker.setHour(8);
        time.getView().findViewById(ViewIds.resetButton).performClick();
        assertEquals(14, (int) timePicker.getHour());
        timePicker.setHour(8);
        timePicker.setMinute(5);
        time.getView().findViewById(ViewIds.okButton).performClick();
        assertEquals(0, timeTarget.resultCode);
        // Picking 08:05 keeps 4 March 2026 but sets the seconds to 0, not the starting 45.
        assertEquals(new GregorianCalendar(2026, Calendar.MARCH, 4, 8, 5, 0).getTimeInMillis(), timeTarget.millis);

        TimePickerDialogFragment cancelled = new TimePickerDialogFragment();
        Target cancelTarget = pick(cancelled, start);
        cancelled.getView().findViewById(ViewIds.cancelButton).performClick();
        assertEquals(1, cancelTarget.resultCode);
    }

    @Test
    public void listLoaderTurnsAResponseCodeIntoAnApiException() throws Exception {
        logIn();
        Bundle none = new Bundle();
        none.putString("evtTextSearch", "no such event");
        // A search that matches nothing gives an empty list rather than null data, and no
        // exception.
        LoaderResult empty = new EventListLoader(context(), none).loadInBackground();
        assertEquals(0, ((List) empty.getData()).size());
        assertNull(empty.getException());

        // The loader reads the session id from the SessionManager singleton, so an id the server
        // refuses yields null data and an ApiException carrying the server's code.
        SessionManager.getInstance(context()).setSessionId("refused");
        LoaderResult refused = new EventListLoader(context(), null).loadInBackground();
        assertNull(refused.getData());
        assertTrue(refused.getException() instanceof ApiException);
        assertEquals("INVALID_SESSION", refused.getException().getMessage());
    }
}
