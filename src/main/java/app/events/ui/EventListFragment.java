/*
 * Lists events fetched by a loader with id 0, whose arguments Bundle is the current filter held in
 * args. onActivityCreated picks the filter, sets up the adapter and starts the loader. reload,
 * which a swipe-to-refresh also runs, replaces the filter and restarts the same loader. Each
 * result ends in handleLoadResult, which fills the adapter and shows the count and a subtitle
 * describing the filter. On failure it instead clears the list, shows the error and may log the
 * user out.
 */
package app.events.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.loader.EventListLoader;

import app.net.SessionManager;

import de.selvavel.mgmt.android.models.LoaderResult;
import base.BaseEventListFragment;
import de.selvavel.mgmt.android.ui.LoginActivity;
import exception.ApiException;

import java.util.List;

import res.MenuRes;
import res.StringRes;
import res.ViewIds;

import ui.adapter.EventListAdapter;
import util.EventStateFilter;

public class EventListFragment extends BaseEventListFragment implements LoaderManager.LoaderCallbacks {
    EventListAdapter adapter;
    private ProgressDialog progressDialog;
    /**
     * One Bundle shared by all instances, holding only evtCorrelated=true, so with no other filter
     * the list loads correlated events and updateSubtitle shows the correlated subtitle.
     */
    private static final Bundle defaultArgs = new Bundle();

    static {
        defaultArgs.putBoolean("evtCorrelated", true);
    }

    private Bundle args;


    /**
     * Ends the session, brings the login screen forward and closes any activities above it if it
     * is already running, then broadcasts the logout action limited to one package.
     */
    private void logout() {
        SessionManager.getInstance(getActivity()).logout();
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        Intent mainIntent = new Intent();
        mainIntent.setPackage("de.selvavel.mgmt.android.ui");
        mainIntent.setAction("de.selvavel.mgmt.android.ACTION_LOGOUT");
        getActivity().sendBroadcast(mainIntent);
    }


    /**
     * The checks run in order: no filter clears the subtitle, and an explicit subtitle key wins.
     * Next, any severity, text, date or non-default state filter gives the filtered subtitle, and
     * after that the correlated flag is checked. For example, evtFromDate set to a positive time
     * shows the filtered subtitle even when evtCorrelated is true, while defaultArgs alone gives
     * the correlated one. A missing evtState counts as all events.
     */
    private void updateSubtitle() {
        if (args == null || args.isEmpty()) {
            getActivity().getActionBar().setSubtitle(null);
            return;
        }
        if (args.containsKey("subtitle")) {
            getActivity().getActionBar().setSubtitle(args.getString("subtitle"));
        } else if (args.getBoolean("sevCritical", false) ||
                args.getBoolean("sevMajar", false) ||
                args.getBoolean("sevMinor", false) ||
                args.getBoolean("sevMajar", false) ||
                args.getBoolean("sevWarning", false) ||
                args.getBoolean("sevNormal", false) ||
                args.getBoolean("sevUnknown", false) ||
                args.getString("evtTextSearch", "").length() > 0 ||
                args.getLong("evtFromDate", -1) > 0 ||
                args.getLong("evtToDate", -1) > 0 ||
                args.getInt("evtState", EventStateFilter.ALL_EVENTS.ordinal()) != EventStateFilter.ALL_EVENTS.ordinal()
        ) {
            getActivity().getActionBar().setSubtitle(getString(StringRes.filteredSubtitle));
        } else if (args.getBoolean("evtCorrelated", false)) {
            getActivity().getActionBar().setSubtitle(getString(StringRes.correlatedSubtitle));
        } else {
            getActivity().getActionBar().setSubtitle(null);
        }
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Search is hidden when the list is already narrowed to an event or an object, or when
        // hideSearch is present; only the presence of a key counts, not its value.
        if (args != null &&
                (args.containsKey("eventId") || args.containsKey("objectId")
                        || args.containsKey("hideSearch"))) {
            menu.removeItem(ViewIds.menuEventSearch);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // onActivityCreated takes any non-empty saved Bundle as the filter, so args saved here comes back as the
        // same filter. Keys added by super.onSaveInstanceState end up in args too.
        if (args != null)
            outState.putAll(args);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Log.i("LoaderCustom", "Item clicked: " + id);
    }


    @Override
    public Loader onCreateLoader(int id, Bundle loaderArgs) {
        // One dialog is kept and shown again each time a new loader is made; initLoader with a
        // loader that already exists reuses it without calling this method.
        if (progressDialog == null)
            progressDialog = new ProgressDialog(getActivity());

        progressDialog.setMessage(getString(StringRes.loadingMessage));
        progressDialog.show();

        return new EventListLoader(getActivity(), loaderArgs);

    }

    @Override
    public void onLoaderReset(Loader loader) {
        // The adapter drops its items because the data the reset loader supplied is no longer
        // valid.
        adapter.setItems(null);
    }

    public void handleLoadResult(Loader loader, LoaderResult data) {
        // A null data list marks a failure; the exception may also be null, and then the list is
        // only emptied.
        if (data.getData() != null) {
            adapter.setItems((List) data.getData());
            getActivity().setTitle(getString(StringRes.eventCountTitle) + " (" + ((List) data.getData()).size() + ")");
            updateSubtitle();
        } else {
            adapter.setItems(null);
            Throwable exception = data.getException();
            if (exception != null) {
                Toast.makeText(getActivity(),
                        exception.getMessage(),
                        Toast.LENGTH_LONG)
                        .show();
                // Only an ApiException that requires it forces a logout; any other error just
                // shows its message.
                if (exception instanceof ApiException
                        && ((ApiException) exception).requiresLogout())
                    logout();
            }
        }
        // The dialog is dismissed only while the fragment is added, but setRefreshing(false) runs
        // on every path.
        if (isAdded()) {
            progressDialog.dismiss();
        }
        Log.i("EventListFragment", "onLoadFinished");
        setRefreshing(false);

    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        handleLoadResult(loader, (LoaderResult) data);
    }

    public void reload(Bundle args) {
        this.args = args;
        // Using the same id as initLoader replaces the running loader, so onCreateLoader shows the
        // progress dialog again.
        getLoaderManager().restartLoader(0, args, this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setEmptyText(getString(StringRes.eventListTitle));
        setHasOptionsMenu(true);
        adapter = new EventListAdapter(getActivity());
        setListAdapter(adapter);
        getListView().setFastScrollEnabled(true);

        if (progressDialog == null)
            progressDialog = new ProgressDialog(getActivity());
        // Order of precedence: a filter already set by reload, then a non-empty saved state, then
        // getArguments(), then defaultArgs.
        if (args == null) {
            // A non-empty saved state is the Bundle that onSaveInstanceState filled with the
            // filter.
            if (savedInstanceState != null && !savedInstanceState.isEmpty()) {
                args = savedInstanceState;
            } else
                args = getArguments();
        }
        if (args == null || args.isEmpty()) {
            args = defaultArgs;
        }

        getLoaderManager().initLoader(0, args, this);
        setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                Log.i("EventListFragment", "onRefresh called from SwipeRefreshLayout");
                // The field is read when the swipe happens, so the filter currently in use is
                // loaded again.
                reload(args);
            }
        });

        getActivity().setProgressBarIndeterminateVisibility(false);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(MenuRes.eventList, menu);
    }

}
