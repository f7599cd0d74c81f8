/*
 * Drives NodeActivity under Robolectric through the object tree, its drill-down into child nodes
 * and events, the filter form and the node card, checking what each screen shows once the
 * logged-in session has loaded data. Every screen is a fragment found by its tag ("oblist",
 * "obevlist", "objsearch", "objdet", "evtdet"). Loads finish asynchronously, so the tests wait on
 * the action bar title, a view's visibility or a spinner count before asserting. The shared
 * activity field must be set, by openObjects or by building the activity, before any other helper
 * runs. Stopping the server mid-test separates failure paths and restored state from fresh loads.
 */
package app.events.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.ServerTest;

import de.selvavel.mgmt.android.ui.NodeActivity;
import de.selvavel.mgmt.android.ui.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import res.ViewIds;

public class ObjectsTest extends ServerTest {
    /**
     * Set by openObjects or by the recreation test; every helper reads it, so none may run before
     * it is assigned.
     */
    private NodeActivity activity;

    private String title() {
        return activity.getActionBar().getTitle().toString();
    }

    private void openObjects() throws Exception {
        logIn();
        // setup() takes the activity through create, start and resume; the title reads "Objects
        // (6)" only after the top-level list has loaded, so waiting on it means the tree is
        // filled.
        activity = Robolectric.buildActivity(NodeActivity.class).setup().get();
        waitUntil(() -> title().equals("Objects (6)"));
    }

    private Fragment fragment(String tag) {
        // idleFor(0) runs before every lookup, letting queued main-thread work proceed first; a
        // tag with no fragment yet gives null.
        idleFor(0);
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private ExpandableListView tree() {
        // Fails with a NullPointerException if no "oblist" fragment is present.
        return (ExpandableListView) fragment("oblist").getView().findViewById(android.R.id.list);
    }

    /** The row that shows the node, once the tree has laid it out. */
    private View nodeRow(int objectId) throws Exception {
        // A one-element array because the lambda cannot assign a local; it carries the matching
        // row out of the wait.
        View[] row = new View[1];
        waitUntil(() -> {
            ExpandableListView tree = tree();
            // Only rows currently laid out are children of the list view, so a node that is off
            // screen or in a collapsed group is not found, and the wait goes on.
            for (int i = 0; i < tree.getChildCount(); i++) {
                // Comparing from the Integer side means rows without this tag, such as group
                // headers whose tag is null, just fail to match.
                if (Integer.valueOf(objectId).equals(tree.getChildAt(i).getTag(ViewIds.tagObjectId))) {
                    row[0] = tree.getChildAt(i);
                    return true;
                }
            }
            return false;
        });
        return row[0];
    }

    @Test
    public void treeGroupsNodesByStatusAndOpensChildrenObjectEventsAndDetails() throws Exception {
        openObjects();
        ExpandableListView tree = tree();
        // Child 0 is a group header, not a node row; group 1 is expected to be open without any
        // click.
        assertEquals("Critical", ((CheckedTextView) tree.getChildAt(0)).getText());
        assertTrue(tree.isGroupExpanded(1));
        View router = nodeRow(1);
        assertEquals("core-router", ((TextView) router.findViewById(ViewIds.title)).getText());
        // getCreatedFromResId tells which drawable resource the icon was built from, here the one
        // for the node's status.
        assertEquals(R.drawable.network_status6,
                shadowOf(((ImageView) router.findViewById(ViewIds.nodeIcon)).getDrawable()).getCreatedFromResId());
        // A GONE expand icon means the row offers no drill-down; node 5 is expected to be such a
        // row.
        assertEquals(View.GONE, nodeRow(5).findViewById(ViewIds.expandIcon).getVisibility());

        router.findViewById(ViewIds.expandIcon).performClick();
        // Drilling into node 1 shows its label with the child count; the search menu item is
        // expected to be absent at this level, so findItem gives null.
        waitUntil(() -> title().equals("core-router (2)"));
        assertNull(shadowOf(activity).getOptionsMenu().findItem(ViewIds.menuObjectSearch));

        // In the child list, node 3's expand icon leads to an event list; its title counts events
        // and its subtitle is expected to name core-router.
        nodeRow(3).findViewById(ViewIds.expandIcon).performClick();
        waitUntil(() -> title().equals("Events (2)"));
        assertEquals("core-router", activity.getActionBar().getSubtitle());
        assertTrue(fragment("obevlist").isVisible());

        // Popping returns to the child list, where a click on row 4 itself, not on its icon, opens
        // the node card.
        activity.getSupportFragmentManager().popBackStackImmediate();
        nodeRow(4).performClick();
        // The "objdet" lookup is null until the transaction has landed, and its view stays hidden
        // until the node has loaded, so both are checked.
        waitUntil(() -> fragment("objdet") != null && fragment("objdet").getView().getVisibility() == View.VISIBLE);
        assertEquals("Temperature 71 C.",
                ((TextView) fragment("objdet").getView().findViewById(ViewIds.text_status)).getText());
    }

    @Test
    public void pullToRefreshLoadsAgainAndAFailedLoadLogsOut() throws Exception {
        openObjects();
        // With the server down the refresh fails; the expected outcome is a toast, a finishing
        // activity and the logout broadcast.
        server.stop();

        pullToRefresh(fragment("oblist"));
        waitUntil(activity::isFinishing);
        assertEquals("Unable to connect.", ShadowToast.getTextOfLatestToast());
        assertLogoutBroadcastNamesNoComponent();
    }

    private View openFilter() throws Exception {
        // Calls the menu handler directly with a fake item instead of going through a real menu.
        activity.onOptionsItemSelected(new RoboMenuItem(ViewIds.menuObjectSearch));
        View form = fragment("objsearch").getView();
        Spinner servers = form.findViewById(ViewIds.spinner_server);
        // The server spinner fills asynchronously; three entries are awaited before the form is
        // used.
        waitUntil(() -> servers.getCount() == 3);
        return form;
    }

    @Test
    public void filterReloadsTheTreeAndClearResetsTheForm() throws Exception {
        openObjects();
        View form = openFilter();
        assertEquals("branch-office", ((Spinner) form.findViewById(ViewIds.spinner_server)).getItemAtPosition(2));

        ((CheckBox) form.findViewById(ViewIds.checkbox_major)).setChecked(true);
        // Major alone cuts the tree to two objects, marked by the "Filtered" subtitle.
        form.findViewById(ViewIds.button_search).performClick();
        waitUntil(() -> title().equals("Objects (2)"));
        assertEquals("Filtered", activity.getActionBar().getSubtitle());

        // Reopened, the form still shows the last search, so the checkbox is expected to be
        // checked before Clear.
        form = openFilter();
        CheckBox major = form.findViewById(ViewIds.checkbox_major);
        Switch scope = form.findViewById(ViewIds.switch_object_scope);
        Switch hierarchical = form.findViewById(ViewIds.switch_hierarchical);
        assertTrue(major.isChecked());
        ((EditText) form.findViewById(ViewIds.edit_search_name)).setText("db");
        // Clear unchecks severities and empties the name; the hierarchical switch stays disabled
        // until the scope switch is turned on.
        form.findViewById(ViewIds.button_clear_filters).performClick();
        assertFalse(major.isChecked());
        assertEquals("", ((EditText) form.findViewById(ViewIds.edit_search_name)).getText().toString());
        assertFalse(hierarchical.isEnabled());

        scope.setChecked(true);
        assertTrue(hierarchical.isEnabled());
        form.findViewById(ViewIds.button_search).performClick();
        // A user-scope search with no other filter brings back all six objects but sets its own
        // subtitle.
        waitUntil(() -> title().equals("Objects (6)") && "User scope".equals(activity.getActionBar().getSubtitle()));

        // The server is stopped and the form searched at once, before its server list can load
        // again; the stored search arguments are then expected to hold an empty server2server.
        server.stop();
        activity.onOptionsItemSelected(new RoboMenuItem(ViewIds.menuObjectSearch));
        fragment("objsearch").getView().findViewById(ViewIds.button_search).performClick();
        assertEquals("", ((MainActivity) activity).objectSearchArgs.getString("server2server"));
    }

    private View openDetails(int objectId) {
        // Only objectId goes in; the card appears under the "objdet" tag and loads afterwards,
        // which is why callers wait for its view to become visible.
        Bundle args = new Bundle();
        args.putInt("objectId", objectId);
        activity.openObjectDetail(args);
        return fragment("objdet").getView();
    }

    @Test
    public void detailsShowTheNodeAndOpenRelatedObjectsAndEvents() throws Exception {
        openObjects();
        View details = openDetails(1);
        waitUntil(() -> details.getVisibility() == View.VISIBLE);
        // Node 1's status text is two lines joined by a newline.
        assertEquals("Interface ge-0/0/1 is down.\nPacket loss 40%.",
                ((TextView) details.findViewById(ViewIds.text_status)).getText().toString());
        // Node 1 is expected to have no server2server, so that row is hidden; the information
        // layout holds one child per group.
        assertEquals(View.GONE, details.findViewById(ViewIds.layout_server2server).getVisibility());
        LinearLayout groups = details.findViewById(ViewIds.layout_information);
        assertEquals(2, groups.getChildCount());
        assertEquals("Interfaces", ((TextView) groups.getChildAt(0).findViewById(ViewIds.text_info_group_title)).getText());
        assertEquals(2, ((ViewGroup) groups.getChildAt(0).findViewById(ViewIds.layout_info_group_details)).getChildCount());

        LinearLayout events = details.findViewById(ViewIds.layout_related_events);
        assertEquals(2, events.getChildCount());
        // The second related event opens the event card "evtdet" with that event's title.
        events.getChildAt(1).performClick();
        View event = fragment("evtdet").getView();
        assertEquals("Packet loss above 30%", ((TextView) event.findViewById(ViewIds.title)).getText());

        // Back on the node card, a related object loads into the same "objdet" tag, so the card is
        // looked up again and awaited; that node has no related objects, so its section is hidden.
        activity.getSupportFragmentManager().popBackStackImmediate();
        LinearLayout objects = fragment("objdet").getView().findViewById(ViewIds.layout_related_objects);
        assertEquals(2, objects.getChildCount());
        objects.getChildAt(1).performClick();
        View card = fragment("objdet").getView();
        waitUntil(() -> card.getVisibility() == View.VISIBLE);
        assertEquals("Temperature 71 C.", ((TextView) card.findViewById(ViewIds.text_status)).getText());
        assertEquals(View.GONE, card.findViewById(ViewIds.section_related_objects).getVisibility());
    }

    @Test
    public void detailsSurviveARecreationThroughTheirSavedJson() throws Exception {
        logIn();
        // The controller is kept so this activity's state can be saved into a Bundle.
        ActivityController<NodeActivity> controller = Robolectric.buildActivity(NodeActivity.class).setup();
        activity = controller.get();
        View details = openDetails(6);
        waitUntil(() -> details.getVisibility() == View.VISIBLE);
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        // With the server stopped before recreation, the restored card can only come from the
        // saved state, and it is visible at once without any wait.
        server.stop();

        activity = Robolectric.buildActivity(NodeActivity.class).setup(saved).get();
        View restored = fragment("objdet").getView();
        assertEquals(View.VISIBLE, restored.getVisibility());
        assertEquals("Replication lag 15 min.", ((TextView) restored.findViewById(ViewIds.text_status)).getText());
        assertEquals("branch-office", ((TextView) restored.findViewById(ViewIds.text_server2server)).getText());
    }
}
