/*
 * Pins down NodeItem's icon and label rules, NodeTreeAdapter's grouping of nodes by status, and
 * how ObjectListLoader labels children, handles empty searches and reports refused sessions. Only
 * the loader test logs in to the test server.
 */
package app.events.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;

import app.ServerTest;
import app.loader.ObjectListLoader;
import app.net.SessionManager;

import com.google.gson.Gson;

import de.selvavel.mgmt.android.models.LoaderResult;
import de.selvavel.mgmt.android.models.NodeItem;
import de.selvavel.mgmt.android.ui.NodeActivity;

import exception.ApiException;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import res.IconRes;

import ui.adapter.NodeTreeAdapter;

public class ObjectRulesTest extends ServerTest {
    @Test
    public void iconFamiliesAreTestedInTheirOrderAndEachHasItsFallback() {
        // "Card:Event" takes the event family and "Network:WWW" the network family, so a type that
        // fits two families gets the first one tested. SSMAS matches only exactly, since
        // "Host:SSMASX" falls to the generic family. Status 0 on "Card:LC" gives the card family's
        // default icon, while "Network:Router" with status 7 gets the default node icon.
        assertEquals(IconRes.eventStatus3, NodeItem.getNodeIconId(3, "Card:Event"));
        assertEquals(IconRes.networkStatus2, NodeItem.getNodeIconId(2, "Network:WWW"));
        assertEquals(IconRes.wwwStatus1, NodeItem.getNodeIconId(9, "Service:WWW"));
        assertEquals(IconRes.cardStatusDefault, NodeItem.getNodeIconId(0, "Card:LC"));
        assertEquals(IconRes.snmpStatus4, NodeItem.getNodeIconId(4, "Host:SSMAS"));
        assertEquals(IconRes.genericStatus4, NodeItem.getNodeIconId(4, "Host:SSMASX"));
        assertEquals(IconRes.systemStatus0, NodeItem.getNodeIconId(0, "System:Host"));
        assertEquals(IconRes.defaultNodeIcon, NodeItem.getNodeIconId(7, "Network:Router"));
        assertEquals(IconRes.genericStatusDefault, NodeItem.getNodeIconId(0, "Printer"));

        // The Java literal yields a JSON backslash-n escape pair, so the label holds a literal
        // backslash followed by n. getLabel keeps only the text before it, getFullLabel keeps all
        // of it, and with no type given status 6 takes the generic family.
        NodeItem node = new Gson().fromJson("{label: 'core\\\\nRack 4', statusint: 6}", NodeItem.class);
        assertEquals("core", node.getLabel());
        assertEquals("core\\nRack 4", node.getFullLabel());
        assertEquals(IconRes.genericStatus6, node.getNodeIconId());
    }

    /**
     * Builds a node through Gson with the given id and status and the label "n" plus the id.
     */
    private static NodeItem node(int id, int status) {
        return new Gson().fromJson("{objectid: " + id + ", label: 'n" + id + "', objectname: 'x', statusint: "
                + status + "}", NodeItem.class);
    }

    @Test
    public void treeGroupsByStatusInItsOrder() {
        NodeActivity activity = Robolectric.buildActivity(NodeActivity.class).create().get();
        NodeTreeAdapter adapter = new NodeTreeAdapter(activity);
        assertEquals(0, adapter.getGroupCount());

        // setNodes works through the looper, so idleFor(0) is needed before counting. The null
        // entry is skipped.
        adapter.setNodes(Arrays.asList(node(1, 2), node(2, 6), null, node(3, 0), node(4, 6)));
        idleFor(0);
        // There are always 11 groups whatever the statuses present. Group 0 holds status 6
        // (Critical) with nodes 2 and 4 in input order, group 4 holds node 1 with status 2, and
        // group 7 holds node 3 with status 0.
        assertEquals(11, adapter.getGroupCount());
        assertEquals(6, adapter.getGroupId(0));
        assertEquals(Arrays.asList(2, 4), Arrays.asList(adapter.getChild(0, 0).getObjectid(),
                adapter.getChild(0, 1).getObjectid()));
        assertEquals(1, adapter.getChild(4, 0).getObjectid());
        assertEquals(0, adapter.getGroupId(7));
        assertEquals(3, adapter.getChild(7, 0).getObjectid());
        FrameLayout parent = new FrameLayout(activity);
        assertEquals("Critical", ((CheckedTextView) adapter.getGroupView(0, true, null, parent)).getText());
        // Group 1 received no node, and its view is a FrameLayout instead of a titled
        // CheckedTextView.
        assertTrue(adapter.getGroupView(1, true, null, parent) instanceof FrameLayout);
    }

    @Test
    public void listLoaderLabelsChildrenWithTheirParentAndTurnsCodesIntoApiExceptions() throws Exception {
        logIn();
        Bundle children = new Bundle();
        children.putInt("objectId", 1);
        children.putString("objectName", "core-router");
        // Children loaded for an objectId get the given objectName as their parent label, while
        // top-level nodes keep a null parent label.
        List<NodeItem> nodes = (List<NodeItem>) new ObjectListLoader(context(), children).loadInBackground().getData();
        assertEquals(2, nodes.size());
        assertEquals("core-router", nodes.get(0).getParentLabel());
        assertNull(((List<NodeItem>) new ObjectListLoader(context(), null).loadInBackground().getData())
                .get(0).getParentLabel());

        Bundle none = new Bundle();
        none.putString("objSearchName", "no such node");
        // A name search that matches nothing gives an empty list rather than null.
        assertEquals(0, ((List) new ObjectListLoader(context(), none).loadInBackground().getData()).size());

        SessionManager.getInstance(context()).setSessionId("refused");
        // As with events, a refused session gives null data and an ApiException carrying the
        // server's code.
        LoaderResult refused = new ObjectListLoader(context(), null).loadInBackground();
        assertNull(refused.getData());
        assertTrue(refused.getException() instanceof ApiException);
        assertEquals("INVALID_SESSION", refused.getException().getMessage());
    }
}
