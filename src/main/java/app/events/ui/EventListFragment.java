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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.loader.EventListLoader;

import app.net.SessionManager;

import common.ApiException;
import common.BaseEventListFragment;
import common.EventStateFilter;

import de.selvavel.mgmt.android.models.LoaderResult;
import de.selvavel.mgmt.android.ui.LoginActivity;

import java.util.List;

import res.MenuRes;
import res.StringRes;
import res.ViewIds;

import ui.adapter.EventListAdapter;

/**
 * Event list loaded by EventListLoader under loader id 0. The args field holds the current filter,
 * and reload, swipe refresh and saved state all reuse it.
 */
public class EventListFragment extends BaseEventListFragment implements LoaderManager.LoaderCallbacks {
    EventListAdapter adapter;
    private ProgressDialog progressDialog;
    /**
     * Shared by all instances, so it must not be modified through args. It is used when there are
     * neither arguments nor saved state, and it shows correlated events.
     */
    private static final Bundle defaultArgs = new Bundle();

    static {
        defaultArgs.putBoolean("evtCorrelated", true);
    }

    private Bundle args;


    private void logout() {
        SessionManager.getInstance(n()).logout();
        Intent intent = new Intent(n(), LoginActivity.class);
        // If LoginActivity is already in the task, the activities above it are finished.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        Intent mainIntent = new Intent(n(), MainActivity.class);
        mainIntent.setPackage("de.selvavel.mgmt.android.ui");
        mainIntent.setAction("de.selvavel.mgmt.android.ACTION_LOGOUT");
        n().sendBroadcast(mainIntent);
    }


    private void updateSubtitle() {
        // A null or empty filter clears the subtitle.
        if (args == null || args.isEmpty()) {
            n().getActionBar().setSubtitle(null);
            return;
        }
        // An explicit "subtitle" wins over everything else. After that, any severity flag,
        // non-empty search text, a from or to date above 0, or a state other than ALL_EVENTS marks
        // the list as filtered. A date of 0 counts as unset, like the -1 default.
        if (args.containsKey("subtitle")) {
            n().getActionBar().setSubtitle(args.getString("subtitle"));
        } else if (args.getBoolean("sevCritical", false) ||
                args.getBoolean("sevMajar", false) ||
                args.getBoolean("sevMinor", false) ||
                args.getBoolean("sevMajar", false) ||
                args.getBoolean("sevWarning", false) ||
                args.getBoolean("sevNormal", false) ||
                args.getBoolean("searchSevOthers", false) ||
                args.getString("evtTextSearch", "").length() > 0 ||
                args.getLong("evtFromDate", -1) > 0 ||
                args.getLong("evtToDate", -1) > 0 ||
                args.getInt("evtState", EventStateFilter.ALL_EVENTS.ordinal()) != EventStateFilter.ALL_EVENTS.ordinal()
        ) {
            n().getActionBar().setSubtitle(V(StringRes.filteredSubtitle));
        } else if (args.getBoolean("evtCorrelated", false)) {
            n().getActionBar().setSubtitle(V(StringRes.correlatedSubtitle));
        } else {
            n().getActionBar().setSubtitle(null);
        }
    }


    @Override
    public void N0(Menu menu) {
        // Search is removed when the list is scoped to one event or object, or when "hideSearch"
        // asks for it.
        if (args != null &&
                (args.containsKey("eventId") || args.containsKey("objectId")
                        || args.containsKey("hideSearch"))) {
            menu.removeItem(ViewIds.searchMenuItem);
        }
        super.N0(menu);
    }

    @Override
    public void R0(Bundle outState) {
        // p0 takes any non-empty saved Bundle as the filter, so args saved here comes back as the
        // same filter. Keys added by super.R0 end up in args too.
        if (args != null)
            outState.putAll(args);
        super.R0(outState);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Log.i("LoaderCustom", "Item clicked: " + id);
    }


    @Override
    public c0.b_2 onCreateLoader(int id, Bundle loaderArgs) {
        // One dialog is created and then reused for every load, including reloads.
        if (progressDialog == null)
            progressDialog = new ProgressDialog(n());

        progressDialog.setMessage(V(StringRes.loadingMessage));
        progressDialog.show();

        return new EventListLoader(n(), loaderArgs);

    }

    @Override
    public void onLoaderReset(c0.b_2 loader) {
        adapter.setItems(null);
    }

    public void handleLoadResult(c0.b_2 loader, LoaderResult data) {
        // Non-null data fills the list and puts its size in the title. For example, 12 events give
        // the eventCountTitle text followed by " (12)".
        if (data.getData() != null) {
            adapter.setItems((List) data.getData());
            n().setTitle(V(StringRes.eventCountTitle) + " (" + ((List) data.getData()).size() + ")");
            updateSubtitle();
        } else {
            // On failure the list is emptied and any exception message is shown. An ApiException
            // with an expired session also logs out.
            adapter.setItems(null);
            Throwable exception = data.getException();
            if (exception != null) {
                Toast.makeText(n(),
                        exception.getMessage(),
                        Toast.LENGTH_LONG)
                        .show();
                if (exception instanceof ApiException
                        && ((ApiException) exception).isSessionExpired())
                    logout();
            }
        }
        if (l0()) {
            progressDialog.dismiss();
        }
        Log.i("EventListFragment", "onLoadFinished");
        setRefreshing(false);

    }

    @Override
    public void onLoadFinished(c0.b_2 loader, Object data) {
        handleLoadResult(loader, (LoaderResult) data);
    }

    /**
     * Replaces the filter. The swipe listener reads the field each time, so a refresh repeats the
     * latest filter.
     */
    public void reload(Bundle args) {
        this.args = args;
        F().e(0, args, this);
    }

    @Override
    public void p0(Bundle savedInstanceState) {
        super.p0(savedInstanceState);
        setEmptyText(V(StringRes.eventListTitle));
        F1(true);
        adapter = new EventListAdapter(n());
        setListAdapter(adapter);
        R1().setFastScrollEnabled(true);

        if (progressDialog == null)
            progressDialog = new ProgressDialog(n());
        // Order of precedence: a filter already set by reload, then a non-empty saved state, then
        // s(), then defaultArgs.
        if (args == null) {
            if (savedInstanceState != null && !savedInstanceState.isEmpty()) {
                args = savedInstanceState;
            } else
                args = s();
        }
        if (args == null || args.isEmpty()) {
            args = defaultArgs;
        }

        // Uses the same loader id 0 as reload.
        F().c(0, args, this);
        setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                Log.i("EventListFragment", "onRefresh called from SwipeRefreshLayout");
                reload(args);
            }
        });

        n().setProgressBarIndeterminateVisibility(false);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(MenuRes.eventList, menu);
    }

}
