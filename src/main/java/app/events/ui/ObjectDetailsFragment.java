/*
 * Shows the status details of one object: a server-to-server name, a status message, related
 * objects, related events and groups of information lines. onActivityCreated looks up the layouts,
 * hides the whole view and starts a NodeStatusLoader with the fragment arguments, and
 * onCreateLoader shows a progress dialog. When loading ends, showDetailsResult keeps the
 * NodeStatusDetails in the details field and showDetails rebuilds every section from it before
 * dismissing the dialog. The details are also written to saved state as JSON, so a recreated
 * fragment can show them without waiting for the loader.
 */
package app.events.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager.LoaderCallbacks;
import androidx.loader.content.Loader;

import de.selvavel.mgmt.android.models.EventItem;
import de.selvavel.mgmt.android.models.LoaderResult;
import de.selvavel.mgmt.android.models.NodeItem;
import de.selvavel.mgmt.android.models.NodeStatusDetails;
import app.loader.NodeStatusLoader;
import res.LayoutRes;
import res.StringRes;
import res.ViewIds;

import java.util.Iterator;
import java.util.List;

public class ObjectDetailsFragment extends Fragment 
	implements LoaderCallbacks<Object>
{
	private ProgressDialog progressDialog;
	private TextView statusText;
	private LinearLayout relatedObjectsLayout;
	private LinearLayout relatedEventsLayout;
	private LinearLayout informationLayout;
	private LinearLayout server2serverLayout;
	/**
	 * Last details loaded or restored; null until a load succeeds or saved JSON is read, and only
	 * a non-null value is saved.
	 */
	private NodeStatusDetails details;

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate( LayoutRes.fragment_object_details, container, false);
	}

	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setHasOptionsMenu(true);

		statusText = (TextView)getView().findViewById(ViewIds.text_status);
		relatedObjectsLayout = (LinearLayout)getView().findViewById(ViewIds.layout_related_objects);
		relatedEventsLayout = (LinearLayout)getView().findViewById(ViewIds.layout_related_events);
		informationLayout = (LinearLayout)getView().findViewById(ViewIds.layout_information);
		server2serverLayout = (LinearLayout) getView().findViewById(ViewIds.layout_server2server);

		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(getString(StringRes.loading));

		// The view stays hidden until showDetails runs, so the empty layout is not seen while
		// loading.
		getView().setVisibility(View.GONE);

		// Arguments are required: the next line writes to them, so a fragment created without
		// arguments throws here.
		Bundle args = getArguments();

        // The poll flag is forced off in the arguments, which are the same Bundle the loader
        // receives.
        args.putBoolean("poll", false);
		getLoaderManager().initLoader(0 /* loader id */, args, this);

		if (args.containsKey("objectName"))
			getActivity().setTitle( (CharSequence)args.get("objectName") );

		// Saved details are drawn at once; a loader result arriving later replaces them through
		// showDetails.
		if (savedInstanceState != null && savedInstanceState.containsKey("saveObjectDetailsInstance")) {
			details = 
					NodeStatusDetails.fromJson(
							savedInstanceState.getString("saveObjectDetailsInstance"));
			
			showDetails(details);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		if (details != null)
			// save details so recreate will work
			savedInstanceState.putString("saveObjectDetailsInstance", details.toJson());

		super.onSaveInstanceState(savedInstanceState);
	}
	
	/**
	 * Called from onLoadFinished. On success the details are kept even when the fragment is no
	 * longer attached, so a later save can still write them, but nothing is drawn then.
	 */
	public void showDetailsResult(Loader<Object> loader, LoaderResult loaderResult) {
		if (loaderResult.getData() != null) {
			details = (NodeStatusDetails)loaderResult.getData();
			
			if (!isAdded())
				return;
			
			showDetails(details);
		}
		else {
			// A failed result is expected to carry an exception; its message is shown, the dialog
			// is closed and the view stays hidden.
			Toast.makeText(getActivity(), loaderResult.getException().getMessage(), Toast.LENGTH_LONG).show();
			progressDialog.dismiss();
		}
	}
	
	/**
	 * The three list layouts are emptied first so repeated calls, such as restored details
	 * followed by a loader result, do not add duplicate rows.
	 */
	private void showDetails(NodeStatusDetails details) {
		
		relatedEventsLayout.removeAllViews();
		relatedObjectsLayout.removeAllViews();
		informationLayout.removeAllViews();
		
		getView().setVisibility(View.VISIBLE);

		String server2server = details.getServer2server();
		if (server2server != null) 
			((TextView)getView().findViewById(ViewIds.text_server2server)).setText(server2server);
		else
			server2serverLayout.setVisibility(View.GONE);

		LayoutInflater inflater = LayoutInflater.from(getActivity());

		// process status explanation
		NodeStatusDetails.StatusExplanation statusExplanation = details.getStatusExplanation();
		// Without a status explanation the message, related objects and related events sections
		// are left empty but not hidden.
		if (statusExplanation != null) {
			// message text
			String message = statusExplanation.getStatusText();
			// The text holds the two characters backslash and n in place of line breaks; they are
			// turned into real newlines, so such a pair between two words splits them onto two
			// lines.
			if (message != null)
                statusText.setText(message.replace("\\n", "\n"));

			// related objects
			List<NodeItem> relatedObjects = statusExplanation.getRelatedObjects();
			// A null or empty list hides the whole related objects section.
			if (relatedObjects != null && relatedObjects.size() > 0) {
				Iterator<NodeItem> iterator = relatedObjects.iterator();

				while (iterator.hasNext()) {
					NodeItem node = iterator.next();
					View nodeRowView = inflater.inflate( LayoutRes.node_tree_row, null);
					ImageView nodeIconView = (ImageView)nodeRowView.findViewById(ViewIds.image_node_icon);
					View icnContextView = nodeRowView.findViewById(ViewIds.icon_context);
					icnContextView.setVisibility(View.GONE);
					TextView objectNameView = (TextView)nodeRowView.findViewById(ViewIds.text_label);

					objectNameView.setText( node.getLabel() );
					nodeIconView.setImageResource(node.getNodeIconId());
					// The row carries its type, 2 for object rows here and 3 for event rows below,
					// plus the object id and label as view tags.
					nodeRowView.setTag(ViewIds.tagType, Integer.valueOf(2));
					nodeRowView.setTag(ViewIds.tagObjectId, Integer.valueOf(node.getObjectid()));
					nodeRowView.setTag(ViewIds.tagLabel, node.getLabel());
					
					relatedObjectsLayout.addView( nodeRowView );
                    
					if (!iterator.hasNext()) 
						// no more children, hide bottom line
						nodeRowView.findViewById(ViewIds.node_divider).setVisibility(View.GONE);
				}
			}
			else 
				// no related objects, hide the whole section
				getView().findViewById(ViewIds.section_related_objects).setVisibility(View.GONE);

			// related events
			List<EventItem> relatedEvents = statusExplanation.getRelatedEvents();
			// Unlike related objects, a null event list leaves the events section visible and
			// empty; only an empty list hides it.
			if (relatedEvents != null) {
				if (relatedEvents.size() > 0) {
					Iterator<EventItem> iterator = relatedEvents.iterator();
	
					while (iterator.hasNext()) {
						EventItem event = iterator.next();
						View nodeLogEntryView = inflater.inflate( LayoutRes.node_log_entry, null);
						nodeLogEntryView.setTag(ViewIds.tagType, Integer.valueOf(3));
						nodeLogEntryView.setTag(ViewIds.tagEvent, event);
	
						ImageView eventImageView = (ImageView)nodeLogEntryView.findViewById(ViewIds.image_event);
	
						View icnContextView = nodeLogEntryView.findViewById(ViewIds.icon_context);
						icnContextView.setVisibility(View.GONE);
						TextView eventMsgView = (TextView)nodeLogEntryView.findViewById(ViewIds.text_label);
						TextView eventInfoView = (TextView)nodeLogEntryView.findViewById(ViewIds.text_event_info);
	
						eventMsgView.setText(event.getMessage());
						eventInfoView.setText(getActivity().getString(StringRes.event_info_format,  
								event.getSource(), event.getTimestamp()));
						eventImageView.setImageResource(event.getEventIconId());
	
						relatedEventsLayout.addView( nodeLogEntryView );
	
						if (!iterator.hasNext()) 
							// no more children, hide bottom line
							nodeLogEntryView.findViewById(ViewIds.event_divider).setVisibility(View.GONE);
					}
				}
				else 
					// no related events, hide the whole section
					getView().findViewById(ViewIds.section_related_events).setVisibility(View.GONE);
			}
		}

		//
		// process information
		//
		List<List<String>> information = details.getInformation();
		// Each inner list is one group whose first string is the title and the rest its detail
		// rows. Example: a group of three strings gives a heading and two rows, and the divider
		// under the second row is hidden; a group holding only a title gives a heading with no
		// rows, and an empty group is skipped.
		if (information != null && information.size() > 0) {
			Iterator<List<String>> iterator = information.iterator();
			while (iterator.hasNext()) {
				List<String> group = iterator.next();
				if (group.size() > 0) {
					View informationGroupView = inflater.inflate( LayoutRes.information_group, null);
					TextView groupTitleView = (TextView)informationGroupView.findViewById(ViewIds.text_info_group_title);
					groupTitleView.setText(group.get(0));
					LinearLayout infoGroupDetailsLayout = (LinearLayout) informationGroupView.findViewById(ViewIds.layout_info_group_details);

					for (int i = 1; i < group.size(); i++) {
						 
						View detailRowView = inflater.inflate( LayoutRes.information_group_detail, null);
						TextView detailView = (TextView)detailRowView.findViewById(ViewIds.text_info_detail);
						detailView.setText(group.get(i));
						if (i == group.size() - 1)
							detailRowView.findViewById(ViewIds.info_detail_divider).setVisibility(View.GONE);
		                
						infoGroupDetailsLayout.addView(detailRowView);
					}
                    
					informationLayout.addView( informationGroupView );
				}
			}
		}

		// Closes the dialog shown by onCreateLoader; this also runs for restored details, when the
		// dialog may not be showing.
		progressDialog.dismiss();
	}

	@Override
	public void onLoadFinished(Loader<Object> loader, Object data) {
		showDetailsResult(loader, (LoaderResult)data);
	}

	@Override
	public Loader<Object> onCreateLoader(int id, Bundle args) {
		// The dialog appears only when a new loader is created; if the loader manager keeps an
		// existing loader across a recreate, this method is not called again.
		progressDialog.show();
		return new NodeStatusLoader(getActivity(), args);
	}

	@Override
	public void onLoaderReset(Loader<Object> loader) {
	}
	
}
