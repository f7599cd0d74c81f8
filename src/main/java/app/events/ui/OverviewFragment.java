/*
 * Shows an overview list loaded by OverviewListLoader with no arguments, refreshed by
 * pull-to-refresh through a loader restart. onCreateLoader shows a progress dialog, and showResult
 * fills the adapter, dismisses the dialog and stops the refresh indicator. A failed load that
 * carries an exception shows its message and logs the user out.
 */
package app.events.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.loader.app.LoaderManager.LoaderCallbacks;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener;

import ui.adapter.OverviewAdapter;
import base.BaseEventListFragment;
import de.selvavel.mgmt.android.models.LoaderResult;
import de.selvavel.mgmt.android.ui.LoginActivity;
import app.loader.OverviewListLoader;
import app.net.SessionManager;
import res.StringRes;

import java.util.List;

public class OverviewFragment extends BaseEventListFragment implements LoaderCallbacks<Object> {
	private ProgressDialog progressDialog;
	OverviewAdapter adapter;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);

		getListView().setDividerHeight(0);

		adapter = new OverviewAdapter(getActivity());
		setListAdapter(adapter);

		// Created before initLoader, since onCreateLoader uses the dialog without a null check.
		if (progressDialog == null)
			progressDialog = new ProgressDialog(getActivity());

		getLoaderManager().initLoader(0 /* loader id */, null, this);

		setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() {
				Log.i("OverviewFragment", "onRefresh called from SwipeRefreshLayout");
				refresh();
			}
		});

		getActivity().setTitle(getString(StringRes.title_overview));
		getActivity().getActionBar().setSubtitle(null);
		getActivity().setProgressBarIndeterminateVisibility(false);
	}

	private void refresh() {
		Log.i("OverviewFragment", "initiateRefresh");
		// Restarting discards the current loader, so onCreateLoader runs again and shows the
		// dialog.
		getLoaderManager().restartLoader(0 /* loader id */, null, this);
	}

	/**
	 * Ends the session, opens the login screen with FLAG_ACTIVITY_CLEAR_TOP and sends a logout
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
		progressDialog.setMessage(getString(StringRes.loading));
		progressDialog.show();

		return new OverviewListLoader(getActivity());
	}

	public void showResult(Loader<Object> loader, LoaderResult loaderResult) {
		if (loaderResult.getData() != null) {
			adapter.setItems( (List)loaderResult.getData() );
		}
		else {
			adapter.setItems(null);

			// The empty text changes only on failure, so an empty successful list keeps whatever
			// empty text was set before.
			setEmptyText(getString(StringRes.no_data));

			// error, logout
			if (loaderResult.getException() != null) {
				Toast.makeText(getActivity(), loaderResult.getException().getMessage(), Toast.LENGTH_LONG).show();

				// Unlike ObjectListFragment, any failure with an exception logs out, not only
				// those the API flags.
				logout();
			}
		}

		// The dialog is dismissed only while attached; the refresh indicator is always stopped.
		if (isAdded())
			progressDialog.dismiss();
		Log.i("OverviewFragment", "onLoadFinished");
		setRefreshing(false);
	}

	@Override
	public void onLoaderReset(Loader<Object> loader) {
		adapter.setItems(null);
	}

}
