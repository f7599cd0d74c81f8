/*
 * Shows objects in an ExpandableListView backed by NodeTreeAdapter, for a set of search arguments
 * taken from the field, saved state or fragment arguments. The searchArgs field is the shared
 * source: it goes to the ObjectListLoader, is reused on pull-to-refresh, drives the title,
 * subtitle and menu, and is copied into saved state. applySearch replaces it and restarts the
 * loader, while showResult fills the adapter, expands every group and stops both progress
 * indicators. An ApiException that asks for logout ends the session and opens the login screen.
 */
package app.events.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.loader.app.LoaderManager.LoaderCallbacks;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener;

import ui.adapter.NodeTreeAdapter;
import base.BaseEventListFragment;
import de.selvavel.mgmt.android.models.LoaderResult;
import de.selvavel.mgmt.android.models.NodeItem;
import de.selvavel.mgmt.android.ui.LoginActivity;
import exception.ApiException;
import app.loader.ObjectListLoader;
import app.net.SessionManager;
import res.LayoutRes;
import res.MenuRes;
import res.StringRes;
import res.ViewIds;

import java.util.List;

public class ObjectListFragment extends BaseEventListFragment implements LoaderCallbacks<Object> {
	private ProgressDialog progressDialog;
	NodeTreeAdapter adapter;
	private ExpandableListView listView;

	/**
	 * Null means no search; a null or empty Bundle gives the plain title and no subtitle.
	 */
	private Bundle searchArgs;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		TextView emptyText = (TextView)getActivity().findViewById(android.R.id.empty);
		emptyText.setText(StringRes.no_objects);
		getListView().setEmptyView(emptyText);
		setHasOptionsMenu(true);
		adapter = new NodeTreeAdapter(getActivity());
		listView = (ExpandableListView)getView().findViewById(android.R.id.list);
		listView.setAdapter(adapter);

		if (progressDialog == null)
			progressDialog = new ProgressDialog(getActivity());


		// Precedence is a field already set, for example by applySearch before the view was
		// rebuilt, then non-empty saved state, then the arguments.
		if (searchArgs == null) {
			if (savedInstanceState != null && !savedInstanceState.isEmpty())
				searchArgs = savedInstanceState;
			else
				searchArgs = getArguments();
		}

		getLoaderManager().initLoader(0 /* loader id */, searchArgs, this);

		if (searchArgs != null && searchArgs.containsKey("objectName"))
			getActivity().setTitle(searchArgs.getString("objectName"));
		else
			getActivity().setTitle(getString(StringRes.title_objects));
		getActivity().setProgressBarIndeterminateVisibility(false);

		setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() {
				Log.i("ObjectListFragment", "onRefresh called from SwipeRefreshLayout");
				// Refresh reruns the current search through applySearch, which restarts the loader
				// rather than reusing its last result.
				applySearch(searchArgs);
			}
		});
	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The inflated list layout is handed to the base class before view creation is delegated
		// to it.
		super.setListContent(inflater.inflate(LayoutRes.fragment_object_list, container, false));
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(MenuRes.objectList, menu);
	}

	/**
	 * Ends the session, opens the login screen with FLAG_ACTIVITY_CLEAR_TOP, and sends a logout
	 * broadcast limited to the named package.
	 */
	private void logout() {
		SessionManager.getInstance(getActivity()).logout();
		Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
		loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(loginIntent);

		Intent intent = new Intent();
		intent.setPackage("de.selvavel.mgmt.android.ui");
		intent.setAction("de.selvavel.mgmt.android.ACTION_LOGOUT");
		getActivity().sendBroadcast(intent);
	}

	@Override
	public void onLoadFinished(Loader<Object> loader, Object data) {
		showResult(loader, (LoaderResult)data);
	}

	@Override
	public Loader<Object> onCreateLoader(int id, Bundle args) {
		// The dialog is created lazily either here or in onActivityCreated, whichever runs first.
		if (progressDialog == null)
			progressDialog = new ProgressDialog(getActivity());

		progressDialog.setMessage(getString(StringRes.loading));
		progressDialog.show();

		return new ObjectListLoader(getActivity(), args);
	}

	public void applySearch(Bundle searchArgs) {
		this.searchArgs = searchArgs;
		getLoaderManager().restartLoader(0, searchArgs, this);
	}

	/**
	 * Example: searchArgs with objectName set to a name and a result of 5 nodes gives that name
	 * followed by (5); with no searchArgs the objects title gets (5) and the subtitle is cleared.
	 */
	public void showResult(Loader<Object> loader, LoaderResult loaderResult) {
		if (loaderResult.getData() != null) {
			adapter.setNodes((List<NodeItem>)loaderResult.getData());

			if (searchArgs == null) {
				getActivity().setTitle(getString(StringRes.title_objects) + " (" + 
						((List<NodeItem>)loaderResult.getData()).size() + ")");
				getActivity().getActionBar().setSubtitle(null);
			}
			else {
                if(searchArgs.containsKey("objectName"))
                    getActivity().setTitle(searchArgs.getString("objectName") + " (" + 
                            ((List<NodeItem>)loaderResult.getData()).size() + ")");
                else
                    getActivity().setTitle(getString(StringRes.title_objects) + " (" + 
                            ((List<NodeItem>)loaderResult.getData()).size() + ")");

                updateSubtitle();
			}
		}
		else {
			// display error message
			adapter.setNodes(null);
			getActivity().setTitle(getString(StringRes.title_objects));

			// Only an ApiException that reports requiresLogout leads to logout; other errors just
			// show their message.
			if (loaderResult.getException() != null) {
				Throwable ex = loaderResult.getException();
				if (ex != null) {
					Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();

					if (ex instanceof ApiException && ((ApiException)ex).requiresLogout()) {
						logout();
					}
				}
			}

		}

		// expand all rows
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			// Every group is expanded after each load; with zero groups the loop does nothing.
			listView.expandGroup(i);
		}

		// The dialog is dismissed only while attached, but the refresh indicator is always
		// stopped.
		if (isAdded())
			progressDialog.dismiss();
		Log.i("ObjectListFragment", "onLoadFinished");
		setRefreshing(false);
	}

	@Override
	public void onLoaderReset(Loader<Object> loader) {
		adapter.setNodes(null);
	}

	/**
	 * The first matching rule wins: no arguments clears the subtitle, an explicit subtitle key is
	 * shown as is, any severity flag or a non-empty name shows the filtered text, and otherwise
	 * objScopeUser decides. Example: objScopeUser alone gives the user-scope subtitle, while
	 * objScopeUser with sevCritical gives the filtered one.
	 */
	private void updateSubtitle() {
		if (searchArgs == null || searchArgs.isEmpty()) {
			getActivity().getActionBar().setSubtitle(null);
			return;
		}

		if (searchArgs.containsKey("subtitle")) {
			getActivity().getActionBar().setSubtitle(searchArgs.getString("subtitle"));
			return;
		}

		if (searchArgs.getBoolean("sevCritical", false) || 
				searchArgs.getBoolean("sevMajar", false) ||
				searchArgs.getBoolean("sevMinor", false) ||
				searchArgs.getBoolean("sevMajar", false) ||
				searchArgs.getBoolean("sevWarning", false) ||
				searchArgs.getBoolean("sevNormal", false) ||
				searchArgs.getBoolean("sevUnknown", false) ||
				searchArgs.getBoolean("sevDisabled", false) ||
				searchArgs.getBoolean("sevRestricted", false) ||
				searchArgs.getBoolean("sevUnmanaged", false) ||
				searchArgs.getBoolean("sevTesting", false) ||
				searchArgs.getBoolean("sevUnset", false) 
				|| searchArgs.getString("objSearchName", "").length() > 0) {
			getActivity().getActionBar().setSubtitle(getString(StringRes.subtitle_filtered));
			return;
		}

		if (searchArgs.getBoolean("objScopeUser", false)) 
			getActivity().getActionBar().setSubtitle(getString(StringRes.subtitle_user_scope));
		else
			getActivity().getActionBar().setSubtitle(null);
	}

	/**
	 * The search item is removed when objectName or hideSearch is present in the arguments.
	 */
	@Override
	public void onPrepareOptionsMenu (Menu menu) {
		// don't allow recursive search
		if (searchArgs != null && 
				(searchArgs.containsKey("objectName")
				|| searchArgs.containsKey("hideSearch")))
			menu.removeItem(ViewIds.menuObjectSearch);

		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// The search keys are copied flat into the saved Bundle, which onActivityCreated later
		// takes as searchArgs when it is not empty.
		if (searchArgs != null)
			savedInstanceState.putAll(searchArgs);

		super.onSaveInstanceState(savedInstanceState);
	}
}
