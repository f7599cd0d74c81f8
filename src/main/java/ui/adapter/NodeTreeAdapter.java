/*
 * Sorts NodeItem objects into eleven buckets by integer status and shows them as an expandable
 * list, with each group headed by a status name. statusOrder maps a group position to a status
 * value. That value is both the bucket key and the group id, so the display order of statuses is
 * set there rather than by the status numbers. setNodes rebuilds every bucket on the UI thread,
 * and a group with no nodes is drawn as a bare FrameLayout. Child rows are recycled with cached
 * views and tagged with type, object id and label.
 */
package ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import de.selvavel.mgmt.android.models.NodeItem;

import java.util.ArrayList;
import java.util.List;

import res.LayoutRes;
import res.ViewIds;

import util.StatusHelper;

public class NodeTreeAdapter extends BaseExpandableListAdapter {

    // group position -> status value
    private static SparseIntArray statusOrder = new SparseIntArray();

    static {
        // Positions 0 to 10 map to the status values 0 to 10, each exactly once, so every bucket
        // appears once. For example, position 0 shows status 6 and position 7 shows status 0.
        statusOrder.put(0, 6);
        statusOrder.put(1, 5);
        statusOrder.put(2, 4);
        statusOrder.put(3, 3);
        statusOrder.put(4, 2);
        statusOrder.put(5, 1);
        statusOrder.put(6, 9);
        statusOrder.put(7, 0);
        statusOrder.put(8, 7);
        statusOrder.put(9, 10);
        statusOrder.put(10, 8);
        statusOrder.put(11, -1);
    }

    private Context context;

    private List nodes;

    /**
     * Keys 0 to 10 are status values. Each bucket list is created once and afterwards only cleared
     * and refilled.
     */
    private SparseArray groups = new SparseArray(8);

    public NodeTreeAdapter(Activity context) {
        groups.put(0, new ArrayList());
        groups.put(1, new ArrayList());
        groups.put(2, new ArrayList());
        groups.put(3, new ArrayList());
        groups.put(4, new ArrayList());
        groups.put(5, new ArrayList());
        groups.put(6, new ArrayList());
        groups.put(7, new ArrayList());
        groups.put(8, new ArrayList());
        groups.put(9, new ArrayList());
        groups.put(10, new ArrayList());
        this.context = context;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public NodeItem getChild(int groupPosition, int childPosition) {
        // The child position indexes the bucket that statusOrder picks for this group position.
        return (NodeItem) getGroup(groupPosition).get(childPosition);
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return getGroup(groupPosition).size();
    }

    @Override
    public ArrayList getGroup(int groupPosition) {
        return (ArrayList) groups.get(statusOrder.get(groupPosition));
    }

    @Override
    public int getGroupCount() {
        // With no nodes the list shows no groups. Otherwise it shows all 11 groups, including
        // empty ones, which getGroupView turns into empty FrameLayouts.
        return null != nodes && nodes.size() != 0 && groups != null ? groups.size() : 0;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return statusOrder.get(groupPosition);
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A FrameLayout convertView is the placeholder from an empty group and has no header
        // views, so a new header is inflated instead.
        if (null == convertView || convertView instanceof FrameLayout) {
            convertView = LayoutInflater.from(context).inflate(LayoutRes.nodeListGroup, null);
        }
        // An empty group gets a fresh, empty FrameLayout, so its header takes no visible space.
        if (getGroup(groupPosition).size() == 0) {
            return new FrameLayout(context);
        }
        final CheckedTextView groupStatus = (CheckedTextView) convertView.findViewById(ViewIds.groupStatus);
        // The group id is the status value, so the header names that bucket's status.
        groupStatus.setText(StatusHelper.getStatusName((int) getGroupId(groupPosition)));
        return convertView;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return getChild(groupPosition, childPosition).getObjectid();
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ImageView nodeIcon;
        ImageView actionIcon;
        TextView nodeTitle;
        if (null == convertView) {
            convertView = LayoutInflater.from(context).inflate(LayoutRes.nodeListItem, parent, false);
            nodeIcon = (ImageView) convertView.findViewById(ViewIds.nodeIcon);
            actionIcon = (ImageView) convertView.findViewById(ViewIds.expandIcon);
            nodeTitle = (TextView) convertView.findViewById(ViewIds.title);
            convertView.setTag(ViewIds.nodeIcon, nodeIcon);
            convertView.setTag(ViewIds.expandIcon, actionIcon);
            convertView.setTag(ViewIds.title, nodeTitle);
        } else {
            nodeIcon = (ImageView) convertView.getTag(ViewIds.nodeIcon);
            actionIcon = (ImageView) convertView.getTag(ViewIds.expandIcon);
            nodeTitle = (TextView) convertView.getTag(ViewIds.title);
        }
        NodeItem node = getChild(groupPosition, childPosition);
        // Type 2 marks a node row. Its object id and label are stored alongside.
        convertView.setTag(ViewIds.tagType, 2);
        convertView.setTag(ViewIds.tagObjectId, node.getObjectid());
        convertView.setTag(ViewIds.tagLabel, node.getLabel());
        nodeTitle.setText(node.getLabel());
        nodeIcon.setImageResource(node.getNodeIconId());
        if (node.getChildren() > 0) {
            actionIcon.setVisibility(View.VISIBLE);
            // Nodes whose object name starts with this prefix get type 0 and the parent's label,
            // the same type an event row's expand icon gets. All other nodes get type 1 and their
            // own label.
            if (!node.getObjectname().startsWith("IPNodeEvents:")) {
                actionIcon.setTag(ViewIds.tagType, 1);
                actionIcon.setTag(ViewIds.tagObjectId, node.getObjectid());
                actionIcon.setTag(ViewIds.tagLabel, node.getLabel());
            } else {
                actionIcon.setTag(ViewIds.tagType, 0);
                actionIcon.setTag(ViewIds.tagObjectId, node.getObjectid());
                actionIcon.setTag(ViewIds.tagLabel, node.getParentLabel());
            }
        } else {
            actionIcon.setVisibility(View.GONE);
            actionIcon.setTag(null);
        }
        return convertView;
    }

    public void setNodes(final List nodes) {
        ((Activity) context).runOnUiThread(new Runnable() {

            @Override
            public void run() {
                NodeTreeAdapter.this.nodes = nodes;
                // Every bucket is cleared before refilling, so a node never remains from an
                // earlier call. A null list leaves all buckets empty.
                for (int i = 0; i < groups.size(); i++) {
                    ((ArrayList) groups.valueAt(i)).clear();
                }
                if (null != nodes) {
                    // Null entries are skipped. Each node's status must be 0 to 10: groups.get
                    // returns null for any other key, and the add would then throw
                    // NullPointerException.
                    for (NodeItem node : (List<NodeItem>) nodes) {
                        if (null == node) {
                            continue;
                        }
                        ((ArrayList) groups.get(node.getStatusint())).add(node);
                    }
                }
                notifyDataSetChanged();
            }

        });
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
    }

}
