/*
 * Exercises the event list, the event detail and the event search form against the test server
 * after logIn. openEvents waits until the title counts the six events of the default view; title,
 * list and row read the action bar and the list fragment tagged "evtlist" through the shared
 * activity field. The search tests open the fragment tagged "evtsearch" from the options menu, use
 * touch to open the date and time pickers and find those dialogs by the tag "dialog". serverEvents
 * asks the server directly with the stored session to see or change its data.
 */
package app.events.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.ListFragment;

import app.ServerTest;

import de.selvavel.mgmt.android.ui.EventActivity;
import de.selvavel.mgmt.android.ui.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import res.ViewIds;

public class EventsTest extends ServerTest {
    /**
     * Set by openEvents or by the recreation test, and read by all helpers.
     */
    private EventActivity activity;

    private String title() {
        return activity.getActionBar().getTitle().toString();
    }

    private EventActivity openEvents() throws Exception {
        logIn();
        activity = Robolectric.buildActivity(EventActivity.class).setup().get();
        waitUntil(() -> title().equals("Events (6)"));
        return activity;
    }

    private ListView list() {
        return ((ListFragment) activity.getSupportFragmentManager().findFragmentByTag("evtlist")).getListView();
    }

    private View row(int position) throws Exception {
        // Rows exist only after the list has been filled and laid out, so the wait needs a child
        // beyond the position.
        waitUntil(() -> list().getChildCount() > position);
        return list().getChildAt(position);
    }

    private static int icon(View view) {
        // Icons are compared by the resource id their drawable was created from.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    private String serverEvents(String query) throws Exception {
        return askServer("events?sessionId=" + storedSessionId() + query);
    }

    @Test
    public void listShowsCorrelatedEventsAndOpensChildrenAndDetails() throws Exception {
        openEvents();
        assertEquals("Correlated", activity.getActionBar().getSubtitle());
        View first = row(0);
        assertEquals("Interface ge-0/0/1 down", ((TextView) first.findViewById(ViewIds.title)).getText());
        // The row subtitle is the source and the timestamp, separated by a comma.
        assertEquals("core-router, 2026-12-15 08:30:00", ((TextView) first.findViewById(ViewIds.subtitle)).getText());
        assertEquals(R.drawable.status_critical, icon(first.findViewById(ViewIds.eventIcon)));
        // An acknowledged event uses the _ack variant of its status icon.
        assertEquals(R.drawable.status_minor_ack, icon(row(2).findViewById(ViewIds.eventIcon)));
        assertEquals(View.GONE, row(1).findViewById(ViewIds.expandIcon).getVisibility());

        // Expanding the first event lists its two children, and the search menu item is absent in
        // that view.
        first.findViewById(ViewIds.expandIcon).performClick();
        waitUntil(() -> title().equals("Events (2)"));
        assertNull(shadowOf(activity).getOptionsMenu().findItem(ViewIds.menuEventSearch));

        row(0).performClick();
        idleFor(0);
        // A row click opens the detail fragment tagged "evtdet".
        View detail = activity.getSupportFragmentManager().findFragmentByTag("evtdet").getView();
        assertEquals("Packet loss above 30%", ((TextView) detail.findViewById(ViewIds.title)).getText());
    }

    private View openDetailOfFirstEvent() throws Exception {
        openEvents();
        row(0).performClick();
        idleFor(0);
        return activity.getSupportFragmentManager().findFragmentByTag("evtdet").getView();
    }

    @Test
    public void detailShowsTheEventAndTheSwitchAcknowledgesIt() throws Exception {
        View detail = openDetailOfFirstEvent();
        TextView severity = detail.findViewById(ViewIds.severity);
        assertEquals("Critical", severity.getText());
        assertEquals("Network", ((TextView) detail.findViewById(ViewIds.category)).getText());
        assertEquals("core-router", ((TextView) detail.findViewById(ViewIds.source)).getText());
        assertEquals("2026-12-15 08:30:00", ((TextView) detail.findViewById(ViewIds.timestamp)).getText());
        assertEquals("101", ((TextView) detail.findViewById(ViewIds.eventId)).getText());
        // The status icon is the severity text's left compound drawable.
        assertEquals(R.drawable.status_critical,
                shadowOf(severity.getCompoundDrawables()[0]).getCreatedFromResId());

        Switch acknowledged = detail.findViewById(ViewIds.acknowledged);
        acknowledged.performClick();
        // The switch is disabled while the request runs, so waiting for isEnabled waits for the
        // answer.
        waitUntil(acknowledged::isEnabled);

        assertTrue(acknowledged.isChecked());
        assertEquals(R.drawable.status_critical_ack,
                shadowOf(severity.getCompoundDrawables()[0]).getCreatedFromResId());
        // After acknowledging, the server reports both event 101 and event 102 as acknowledged.
        String stored = serverEvents("&acknowledged=true");
        assertTrue(stored.contains("\"eventId\":101") && stored.contains("\"eventId\":102"));
    }

    @Test
    public void refusedAcknowledgeShowsTheAnswerAndTurnsTheSwitchBack() throws Exception {
        View detail = openDetailOfFirstEvent();
        Switch acknowledged = detail.findViewById(ViewIds.acknowledged);
        // Ends the session on the server behind the app's back, so the next request is refused.
        askServer("logout?sessionId=" + storedSessionId());

        acknowledged.performClick();
        waitUntil(acknowledged::isEnabled);
        // The refused answer's raw body is shown as the toast and the switch turns back off.
        assertEquals("[{\"responseCode\":\"INVALID_SESSION\"}]", ShadowToast.getTextOfLatestToast());
        assertFalse(acknowledged.isChecked());

        // A stopped server gives the generic connection message instead of a body.
        server.stop();
        acknowledged.performClick();
        waitUntil(acknowledged::isEnabled);
        assertEquals("Unable to connect.", ShadowToast.getTextOfLatestToast());
        assertFalse(acknowledged.isChecked());
    }

    /**
     * Only a touch down is dispatched, which is enough for the fields to open their picker;
     * idleFor(0) lets the dialog show.
     */
    private static void touch(View field) {
        long now = SystemClock.uptimeMillis();
        field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        idleFor(0);
    }

    private View dialogView(EventSearchFragment search) {
        return search.getParentFragmentManager().findFragmentByTag("dialog").getView();
    }

    private EventSearchFragment openSearch() throws Exception {
        openEvents();
        activity.onOptionsItemSelected(new RoboMenuItem(ViewIds.menuEventSearch));
        idleFor(0);
        return (EventSearchFragment) activity.getSupportFragmentManager().findFragmentByTag("evtsearch");
    }

    @Test
    public void searchFiltersTheListWithThePickedBoundsAndRefreshRepeatsIt() throws Exception {
        EventSearchFragment search = openSearch();
        View form = search.getView();
        Spinner servers = form.findViewById(ViewIds.serverSelection);
        // Three entries: "All servers" first, then the server names from the test server.
        waitUntil(() -> servers.getCount() == 3);
        assertEquals("All servers", servers.getItemAtPosition(0));
        assertEquals("localhost", servers.getItemAtPosition(1));
        assertEquals("branch-office", servers.getItemAtPosition(2));

        ((CheckBox) form.findViewById(ViewIds.severityMajor)).setChecked(true);
        ((Switch) form.findViewById(ViewIds.correlated)).setChecked(false);
        ((Spinner) form.findViewById(ViewIds.eventState)).setSelection(2);
        ((CheckBox) form.findViewById(ViewIds.fromDateEnabled)).setChecked(true);
        touch(form.findViewById(ViewIds.fromDate));
        ((DatePicker) dialogView(search).findViewById(ViewIds.datePicker)).updateDate(2026, Calendar.DECEMBER, 15);
        // A positive height shows the dialog was laid out with its OK button on screen.
        assertTrue(dialogView(search).findViewById(ViewIds.okButton).getHeight() > 0);
        dialogView(search).findViewById(ViewIds.okButton).performClick();
        touch(form.findViewById(ViewIds.fromTime));
        TimePicker time = dialogView(search).findViewById(ViewIds.timePicker);
        time.setHour(7);
        time.setMinute(0);
        dialogView(search).findViewById(ViewIds.okButton).performClick();
        idleFor(0);
        // Both pickers write into fromCalendar: the picked date is kept and the time becomes 07:00
        // on 15 December 2026.
        assertEquals(new GregorianCalendar(2026, Calendar.DECEMBER, 15, 7, 0).getTime(), search.fromCalendar.getTime());

        form.findViewById(ViewIds.searchButton).performClick();
        // The search narrows the list to two events and the subtitle becomes "Filtered".
        waitUntil(() -> title().equals("Events (2)"));
        assertEquals("Filtered", activity.getActionBar().getSubtitle());

        // Changes event 102 on the server so that the same search then matches one event, which
        // shows the refresh repeats the search arguments.
        serverEvents("&eventId=102&ack=true&hierarchical=false");
        pullToRefresh(activity.getSupportFragmentManager().findFragmentByTag("evtlist"));
        waitUntil(() -> title().equals("Events (1)"));
    }

    @Test
    public void resetRestoresTheDefaults() throws Exception {
        EventSearchFragment search = openSearch();
        View form = search.getView();
        touch(form.findViewById(ViewIds.fromDate));
        ((DatePicker) dialogView(search).findViewById(ViewIds.datePicker)).updateDate(2026, Calendar.DECEMBER, 11);
        dialogView(search).findViewById(ViewIds.okButton).performClick();
        CheckBox critical = form.findViewById(ViewIds.severityCritical);
        Switch correlated = form.findViewById(ViewIds.correlated);
        Spinner state = form.findViewById(ViewIds.eventState);
        EditText text = form.findViewById(ViewIds.textSearch);
        critical.setChecked(true);
        correlated.setChecked(false);
        state.setSelection(1);
        text.setText("link");

        // Reset unchecks severities, turns correlation back on, selects the first state, clears
        // the text and moves the from bound back to one day before now.
        form.findViewById(ViewIds.resetButton).performClick();
        assertFalse(critical.isChecked());
        assertTrue(correlated.isChecked());
        assertEquals(0, state.getSelectedItemPosition());
        assertEquals("", text.getText().toString());
        // 24 * 3600 * 1000 is 86,400,000 ms and fits in an int; a one-minute tolerance absorbs the
        // time the test takes.
        long dayAgo = System.currentTimeMillis() - 24 * 3600 * 1000;
        assertTrue(Math.abs(search.fromCalendar.getTimeInMillis() - dayAgo) < 60_000);
    }

    @Test
    public void searchFormWithoutArgumentsKeepsItsBoundsOffAcrossARecreation() throws Exception {
        logIn();
        // The search form is added without arguments and its state saved, then a new activity is
        // built from that state.
        ActivityController<EventActivity> controller = Robolectric.buildActivity(EventActivity.class).setup();
        controller.get().getSupportFragmentManager().beginTransaction()
                .replace(ViewIds.contentFrame, new EventSearchFragment(), "evtsearch").commitNow();
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);

        activity = Robolectric.buildActivity(EventActivity.class).setup(saved).get();
        View form = activity.getSupportFragmentManager().findFragmentByTag("evtsearch").getView();
        // After recreation both date bounds stay switched off.
        assertFalse(((CheckBox) form.findViewById(ViewIds.fromDateEnabled)).isChecked());
        assertFalse(((CheckBox) form.findViewById(ViewIds.toDateEnabled)).isChecked());
    }
}
