/*
 * Supplies rows for a list of EventItem objects. Each row shows the message, a subtitle built from
 * source and timestamp, and an event icon, plus an expand icon only when the event has children.
 * Rows are recycled: their child views are found once, cached as keyed tags on the row, and read
 * back on reuse. Each row and expand icon also gets tags describing what was bound to it. setItems
 * swaps the list and notifies the list view on the UI thread.
 */
package ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.selvavel.mgmt.android.models.EventItem;

import java.util.Collections;
import java.util.List;

import res.LayoutRes;
import res.StringRes;
import res.ViewIds;

public class EventListAdapter extends BaseAdapter {

    private Context context;

    /**
     * Starts empty rather than null, so getCount returns 0 before setItems. setItems may later
     * store null, which getCount also treats as 0.
     */
    private List items = Collections.emptyList();

    /**
     * An Activity is required because setItems casts the context to Activity to call
     * runOnUiThread.
     */
    public EventListAdapter(Activity context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return null != items ? items.size() : 0;
    }

    @Override
    public EventItem getItem(int position) {
        return (EventItem) items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView eventIcon;
        ImageView expandIcon;
        TextView title;
        TextView subtitle;
        if (null == convertView) {
            convertView = LayoutInflater.from(context).inflate(LayoutRes.eventListItem, parent, false);
            eventIcon = (ImageView) convertView.findViewById(ViewIds.eventIcon);
            expandIcon = (ImageView) convertView.findViewById(ViewIds.expandIcon);
            title = (TextView) convertView.findViewById(ViewIds.title);
            subtitle = (TextView) convertView.findViewById(ViewIds.subtitle);
            // Caching each child view under its own id saves findViewById lookups when the row is
            // recycled.
            convertView.setTag(ViewIds.eventIcon, eventIcon);
            convertView.setTag(ViewIds.expandIcon, expandIcon);
            convertView.setTag(ViewIds.title, title);
            convertView.setTag(ViewIds.subtitle, subtitle);
        } else {
            eventIcon = (ImageView) convertView.getTag(ViewIds.eventIcon);
            expandIcon = (ImageView) convertView.getTag(ViewIds.expandIcon);
            title = (TextView) convertView.getTag(ViewIds.title);
            subtitle = (TextView) convertView.getTag(ViewIds.subtitle);
        }
        EventItem event = getItem(position);
        // The row is tagged type 3 and the expand icon type 0. NodeTreeAdapter uses the same key
        // with 2 for node rows and with 1 or 0 for their action icons.
        convertView.setTag(ViewIds.tagType, 3);
        convertView.setTag(ViewIds.tagEvent, event);
        title.setText(event.getMessage());
        // The string resource is formatted with source first and timestamp second.
        subtitle.setText(context.getString(StringRes.eventSubtitle, event.getSource(), event.getTimestamp()));
        eventIcon.setImageResource(event.getEventIconId());
        // Only events with at least one child show the icon and get its type and event id tags.
        if (event.getChildren() > 0) {
            expandIcon.setVisibility(View.VISIBLE);
            expandIcon.setTag(ViewIds.tagType, 0);
            expandIcon.setTag(ViewIds.tagEventId, event.getEventId());
        } else {
            expandIcon.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Callers on any thread can use this. Both the assignment and notifyDataSetChanged run on the
     * UI thread, so the data and its notification change together on the thread that draws the
     * list.
     */
    public void setItems(final List items) {
        ((Activity) context).runOnUiThread(new Runnable() {

            @Override
            public void run() {
                EventListAdapter.this.items = items;
                notifyDataSetChanged();
            }

        });
    }

}
