/*
 * Drives OverviewActivity against the local server after logging in, through the overview
 * ListFragment, which has one row per chart. Tapping a legend entry opens the object or event list
 * for that status. A touched pie slice clears itself, a pull reloads the data, and a failed load
 * logs out. The last test builds rows from JSON directly through OverviewAdapter, without the
 * server, to check legend text, shares and the tagged list arguments.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.google.gson.Gson;

import de.selvavel.mgmt.android.models.OverviewItem;
import de.selvavel.mgmt.android.ui.LoginActivity;
import de.selvavel.mgmt.android.ui.OverviewActivity;

import java.util.Arrays;

import lecho.lib.hellocharts.model.SelectedValue;
import lecho.lib.hellocharts.view.PieChartView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import res.ViewIds;

import ui.adapter.OverviewAdapter;

public class OverviewTest extends ServerTest {
    private OverviewActivity overview;

    /**
     * Logs in first so the activity finds a stored session. Then it waits until both charts are
     * laid out: objects in row 0, events in row 1.
     */
    private ListView openOverview() throws Exception {
        logIn();
        overview = Robolectric.buildActivity(OverviewActivity.class).setup().get();
        ListView list = ((ListFragment) overview.getSupportFragmentManager().findFragmentByTag("overview")).getListView();
        // Loading runs in the background, so the child count reaches 2 only after waitUntil has
        // let the main looper deliver the result.
        waitUntil(() -> list.getChildCount() == 2);
        return list;
    }

    private static LinearLayout legend(ListView list, int row) {
        return (LinearLayout) list.getChildAt(row).findViewById(ViewIds.overviewLegend);
    }

    /**
     * Matches the name followed by a space, since entries read like Major (3, 60%). A bare prefix
     * test could also hit a longer name that starts the same way.
     */
    private static TextView legendEntry(ListView list, int row, String name) {
        LinearLayout legend = legend(list, row);
        for (int i = 0; i < legend.getChildCount(); i++) {
            TextView entry = (TextView) legend.getChildAt(i);
            if (entry.getText().toString().startsWith(name + " ")) {
                return entry;
            }
        }
        throw new AssertionError("no legend entry " + name);
    }

    @Test
    public void legendEntriesOpenTheListsOfTheirStatus() throws Exception {
        ListView list = openOverview();
        assertEquals("Objects", ((TextView) list.getChildAt(0).findViewById(ViewIds.overviewTitle)).getText());

        // Tapping Major in the objects row opens the object list with its two objects of that
        // status. The title carries the count and the subtitle the status. The search item is
        // absent because the overview passes hideSearch.
        legendEntry(list, 0, "Major").performClick();
        waitUntil(() -> overview.getActionBar().getTitle().toString().equals("Objects (2)"));
        assertEquals("Major", overview.getActionBar().getSubtitle());
        assertNull(shadowOf(overview).getOptionsMenu().findItem(ViewIds.menuObjectSearch));

        // Popping the back stack shows the overview again, and the same list reference serves for
        // the events row.
        overview.getSupportFragmentManager().popBackStackImmediate();
        legendEntry(list, 1, "Major").performClick();
        waitUntil(() -> overview.getActionBar().getTitle().toString().equals("Events (3)"));
        assertEquals("Major", overview.getActionBar().getSubtitle());
    }

    @Test
    public void touchedSliceIsDeselectedAfterAboutOnePointTwoSeconds() throws Exception {
        PieChartView chart = (PieChartView) openOverview().getChildAt(0).findViewById(ViewIds.overviewChart);

        // Selecting slice 1 marks the renderer as touched. It is still touched after 1100 ms and
        // cleared after 200 ms more, 1300 ms in all, so the deselect delay lies between those two.
        chart.selectValue(new SelectedValue(1, 0, SelectedValue.SelectedValueType.NONE));
        assertTrue(chart.getChartRenderer().isTouched());
        idleFor(1100);
        assertTrue(chart.getChartRenderer().isTouched());
        idleFor(200);
        assertFalse(chart.getChartRenderer().isTouched());
    }

    @Test
    public void pullToRefreshLoadsTheChartsAgain() throws Exception {
        ListView list = openOverview();
        assertEquals("Major (3, 60%)", legendEntry(list, 1, "Major").getText().toString());
        // Before the pull, Major holds 3 of 5 events, which is 60%. Acknowledging event 106
        // through the server leaves 2 of 4, which is 50%. The chart shows the change only after
        // the pull reloads it.
        askServer("events?sessionId=" + storedSessionId() + "&eventId=106&ack=true&hierarchical=false");

        pullToRefresh(overview.getSupportFragmentManager().findFragmentByTag("overview"));
        waitUntil(() -> legendEntry(list, 1, "Major").getText().toString().equals("Major (2, 50%)"));
    }

    @Test
    public void failedLoadShowsTheMessageAndLogsOut() throws Exception {
        openOverview();
        // Stopping the server makes the reload fail. The activity must then toast the connection
        // message, send the logout broadcast, finish and start LoginActivity.
        server.stop();

        pullToRefresh(overview.getSupportFragmentManager().findFragmentByTag("overview"));
        waitUntil(overview::isFinishing);
        assertEquals("Unable to connect.", ShadowToast.getTextOfLatestToast());
        assertLogoutBroadcastNamesNoComponent();
        startNext(overview, LoginActivity.class);
    }

    /**
     * Gson reads the lenient JSON, with unquoted names and single quotes, straight into
     * OverviewItem.
     */
    private static OverviewItem chart(String json) {
        return new Gson().fromJson(json, OverviewItem.class);
    }

    @Test
    public void legendShowsValueAndShareAndCarriesTheListArguments() throws Exception {
        // create alone is enough here, because the adapter needs only a Context and this test
        // neither logs in nor loads.
        overview = Robolectric.buildActivity(OverviewActivity.class).create().get();
        OverviewAdapter adapter = new OverviewAdapter(overview);
        adapter.setItems(Arrays.asList(
                chart("{title: 'Objects', data: [{dataSetName: 'Major', dataSetStatus: 5, dataSetValue: 1},"
                        + "{dataSetName: 'Normal', dataSetStatus: 2, dataSetValue: 2}]}"),
                chart("{title: 'Events', data: [{dataSetName: 'Critical', dataSetStatus: 6, dataSetValue: 4}]}")));
        ViewGroup parent = new FrameLayout(overview);

        LinearLayout objects = (LinearLayout) adapter.getView(0, null, parent).findViewById(ViewIds.overviewLegend);
        TextView major = (TextView) objects.getChildAt(0);
        // Shares are a value over its chart's total, rounded to two places: 1 of 3 is 33.33% and 2
        // of 3 is 66.67%. A single set of 4 shows 100%, with no decimals.
        assertEquals("Major (1, 33.33%)", major.getText().toString());
        assertEquals("Normal (2, 66.67%)", ((TextView) objects.getChildAt(1)).getText().toString());
        // The tags carry what a tap needs. Type 1 opens the object list with the status key,
        // objScopeUser false, subtitle and hideSearch; type 0 opens the event list.
        assertEquals(1, major.getTag(ViewIds.tagType));
        Bundle objectArgs = (Bundle) major.getTag(ViewIds.tagBundle);
        assertTrue(objectArgs.getBoolean("sevMajar"));
        assertFalse(objectArgs.getBoolean("objScopeUser", true));
        assertEquals("Major", objectArgs.getString("subtitle"));
        assertTrue(objectArgs.getBoolean("hideSearch"));

        View critical = ((LinearLayout) adapter.getView(1, null, parent).findViewById(ViewIds.overviewLegend)).getChildAt(0);
        assertEquals("Critical (4, 100%)", ((TextView) critical).getText().toString());
        assertEquals(0, critical.getTag(ViewIds.tagType));
        Bundle eventArgs = (Bundle) critical.getTag(ViewIds.tagBundle);
        assertTrue(eventArgs.getBoolean("sevCritical"));
        // evtState 2 is UNACKNOWLEDGED by ordinal. The size check makes any extra key in the event
        // arguments fail this test.
        assertEquals(2, eventArgs.getInt("evtState"));
        assertEquals(4, eventArgs.size());
    }
}
