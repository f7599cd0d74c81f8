/*
 * Lets the user build a search filter for the object list from severity checkboxes, a name text,
 * two scope switches and a server choice. onActivityCreated looks up the views, fills the form
 * from the arguments or saved state, and starts an object list loader whose result fills the
 * server spinner. Pressing search packs the form into a Bundle, pops this fragment off the back
 * stack and hands the Bundle to the hosting activity, which must implement Navigator. Saving,
 * restoring and onClick use the same Bundle keys, and ObjectListFragment reads them to pick its
 * subtitle, so a renamed key must change in every place.
 */
package app.events.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager.LoaderCallbacks;
import androidx.loader.content.Loader;

import de.selvavel.mgmt.android.models.LoaderResult;
import de.selvavel.mgmt.android.models.NodeItem;
import app.loader.ObjectListLoader;
import app.net.SessionManager;
import res.LayoutRes;
import res.StringRes;
import res.ViewIds;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FilterFragment extends Fragment 
	implements OnClickListener, LoaderCallbacks<Object>  {
	Spinner serverSpinner;
	Switch objectScopeSwitch, objectScopeHierarchicalSwitch;
	EditText searchNameEdit;
	/**
	 * Backs serverSpinner; it is created in onActivityCreated before the loader starts, and
	 * populateServers refills it each time a load finishes.
	 */
	ArrayAdapter serverDataAdapter;
	
	/**
	 * Assigned in onActivityCreated; onSaveInstanceState, onClick and the clear button rely on
	 * that having happened.
	 */
	CheckBox criticalCheckBox, warningCheckBox, normalCheckBox, majorCheckBox, minorCheckBox, othersCheckBox;
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {

		return inflater.inflate( LayoutRes.fragment_filter, container, false);
	}

	/**
     * Populate the servers spinner.
     */
	public void populateServers(Loader<Object> loader, LoaderResult result) {
        // A failed load leaves the spinner as it was, so a spinner that was never filled stays
        // empty and onClick then sends an empty server name.
        if (result.getData() != null) {
        	// The set drops repeated names, so ten nodes on the same remote server add one entry;
        	// its iteration order is not fixed, so names after the first two entries come in no
        	// set order.
        	Set<String> servers = new HashSet<String>();
        	
        	// The loader result is taken to be a List of NodeItem; nodes without a server2server
        	// name are skipped.
        	for(NodeItem node : (List<NodeItem>)result.getData()) 
        		if (node.getServer2Server() != null)
        			servers.add(node.getServer2Server());
        	
            // Entry order matters: position 0 is the all-servers label, which the clear button
            // selects, and position 1 is the session's own server.
            serverDataAdapter.clear();
            serverDataAdapter.add(getContext().getString(StringRes.allServers));
            serverDataAdapter.add(SessionManager.getInstance(getContext()).getServer());
            serverDataAdapter.addAll(servers);
        }
	}
	
	/**
	 * Save state change to bundle, so no changes are lost on fragment state changes.
	 *
	 **/
	@Override
	public void onSaveInstanceState(Bundle bundle){
		// The others box is saved under its own key here, while onClick spreads it over six
		// severity keys; the restore code accepts either form.
		bundle.putBoolean("sevCritical", criticalCheckBox.isChecked());
		bundle.putBoolean("sevNormal", normalCheckBox.isChecked());
		bundle.putBoolean("sevMajar", majorCheckBox.isChecked());
		bundle.putBoolean("sevWarning", warningCheckBox.isChecked());
		bundle.putBoolean("sevMinor", minorCheckBox.isChecked());
		bundle.putBoolean("searchSevOthers", othersCheckBox.isChecked());
		bundle.putBoolean("objScopeUser", objectScopeSwitch.isChecked());
		bundle.putString("objSearchName", searchNameEdit.getText().toString());
		bundle.putBoolean("objSearchHierachical", objectScopeHierarchicalSwitch.isChecked());
		super.onSaveInstanceState(bundle);
	}
	
	@Override
	public void onLoadFinished(Loader<Object> loader, Object data) {
		// The loader is expected to deliver a LoaderResult; any other object fails the cast.
		populateServers(loader, (LoaderResult)data);
	}

	@Override
	public Loader<Object> onCreateLoader(int id, Bundle args) {
		// initLoader passes null here, so this loader gets no search arguments.
		return new ObjectListLoader(getActivity(), args);
	}

	@Override
	public void onLoaderReset(Loader<Object> loader) {
		
	}

	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Created before initLoader, since a result already held by the loader may be delivered to
		// populateServers straight away.
		serverDataAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, new ArrayList<String>());

		getLoaderManager().initLoader(0, null, this);

		getActivity().getActionBar().setTitle(StringRes.title_filter);
		getActivity().getActionBar().setSubtitle(null);
		getActivity().setProgressBarIndeterminateVisibility(false);

		Button searchButton = (Button)getView().findViewById(ViewIds.button_search);
		Button clearFiltersButton = (Button)getView().findViewById(ViewIds.button_clear_filters);
		objectScopeHierarchicalSwitch = (Switch) getView().findViewById(ViewIds.switch_hierarchical);
		objectScopeSwitch = (Switch) getView().findViewById(ViewIds.switch_object_scope);
		// The hierarchical switch is enabled only while the object-scope switch is on; the
		// listener also runs when the restore code below changes the scope switch.
		objectScopeSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {

	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        	getView().findViewById(ViewIds.switch_hierarchical).setEnabled(isChecked);
	        }
	    });
		criticalCheckBox = (CheckBox)getView().findViewById(ViewIds.checkbox_critical);
		warningCheckBox = (CheckBox)getView().findViewById(ViewIds.checkbox_warning);
		normalCheckBox = (CheckBox)getView().findViewById(ViewIds.checkbox_normal);
		majorCheckBox = (CheckBox)getView().findViewById(ViewIds.checkbox_major);
		minorCheckBox = (CheckBox)getView().findViewById(ViewIds.checkbox_minor);
		othersCheckBox = (CheckBox)getView().findViewById(ViewIds.checkbox_others);
		
		searchNameEdit = (EditText)getView().findViewById(ViewIds.edit_search_name);
		serverSpinner = (Spinner) getView().findViewById(ViewIds.spinner_server);
		serverSpinner.setAdapter(serverDataAdapter);

		// When arguments are present they are restored in place of the saved state, so the
		// caller's filter wins over changes saved on a recreate.
		Bundle args = getArguments();
		if (args != null)
			savedInstanceState = args;

		if (savedInstanceState != null) {

			criticalCheckBox.setChecked(savedInstanceState.getBoolean("sevCritical", false));
			majorCheckBox.setChecked(savedInstanceState.getBoolean("sevMajar", false));
			minorCheckBox.setChecked(savedInstanceState.getBoolean("sevMinor", false));
			// The box is checked if either key is true; sevUnknown is one of the six keys onClick
			// writes, so a Bundle from an earlier search passed back as arguments restores the box
			// too.
			othersCheckBox.setChecked(savedInstanceState.getBoolean("searchSevOthers", false)
				|| savedInstanceState.getBoolean("sevUnknown", false));
			warningCheckBox.setChecked(savedInstanceState.getBoolean("sevWarning", false));
			normalCheckBox.setChecked(savedInstanceState.getBoolean("sevNormal", false));
			searchNameEdit.setText(savedInstanceState.getString("objSearchName", ""));
			objectScopeSwitch.setChecked(savedInstanceState.getBoolean("objScopeUser", false));
			objectScopeHierarchicalSwitch.setChecked(savedInstanceState.getBoolean("objSearchHierachical", false));
		}

		searchButton.setOnClickListener(this);
		// Resets every control to unchecked or empty and selects position 0, the all-servers
		// entry, without starting a search.
		clearFiltersButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				criticalCheckBox.setChecked(false);
				majorCheckBox.setChecked(false);
				minorCheckBox.setChecked(false);
				othersCheckBox.setChecked(false);
				warningCheckBox.setChecked(false);
				normalCheckBox.setChecked(false);
				searchNameEdit.setText("");
				objectScopeSwitch.setChecked(false);
				objectScopeHierarchicalSwitch.setChecked(false);
				serverSpinner.setSelection(0, true);
			}
		});
	}

	/**
	 * Handles the search button only; a fresh Bundle is built rather than reusing the arguments,
	 * so keys such as objectName or subtitle from an earlier search are not carried forward.
	 */
	@Override
	public void onClick(View v) {
		Bundle result = new Bundle();
		result.putBoolean("sevCritical", criticalCheckBox.isChecked());
		result.putBoolean("sevNormal", normalCheckBox.isChecked());
		result.putBoolean("sevMajar", majorCheckBox.isChecked());
		result.putBoolean("sevWarning", warningCheckBox.isChecked());
		result.putBoolean("sevMinor", minorCheckBox.isChecked());
		// The single others box stands for six severities; checking it sets all six keys to true.
		result.putBoolean("sevDisabled", othersCheckBox.isChecked());
		result.putBoolean("sevRestricted", othersCheckBox.isChecked());
		result.putBoolean("sevTesting", othersCheckBox.isChecked());
		result.putBoolean("sevUnknown", othersCheckBox.isChecked());
		result.putBoolean("sevUnmanaged", othersCheckBox.isChecked());
		result.putBoolean("sevUnset", othersCheckBox.isChecked());

		result.putBoolean("objScopeUser", objectScopeSwitch.isChecked());
		result.putString("objSearchName", searchNameEdit.getText().toString());

		result.putBoolean("objSearchHierachical", objectScopeHierarchicalSwitch.isChecked());

		// server2server name, if any
		String server2server = (String)serverSpinner.getSelectedItem();
		// The session's own server is sent as "local", and the "all servers" entry or no entry at
		// all as an empty string. Any other name is passed unchanged.
		if (server2server == null)
			// the server list has not been loaded yet
			server2server = "";
		else if (server2server.equals(SessionManager.getInstance(getContext()).getServer()))
			server2server = "local";
		else if (server2server.equals(getContext().getString(StringRes.allServers)))
			// ALL
			server2server = "";
		
		// The Bundle is complete here; the fragment then removes itself from the back stack before
		// the activity is asked to show the list.
		result.putString("server2server", server2server);
		
		//remove filter fragment..
		getActivity().getSupportFragmentManager().popBackStack();

		((Navigator)getActivity()).showObjectList(result);
	}
}
