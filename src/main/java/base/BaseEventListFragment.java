/*
 * Puts a ListFragment's content, either its default view or one given through setListContent,
 * inside a SwipeRefreshLayout built in onCreateView. setOnRefreshListener and setRefreshing act on
 * that layout, so they may only be called after onCreateView has run; before that the field is
 * null.
 */
package base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * A ListFragment inside a SwipeRefreshLayout. Subclasses may hand in their own list content, which
 * must hold a list with the id android.R.id.list, before onCreateView runs.
 */
public class BaseEventListFragment extends ListFragment {
    private SwipeRefreshLayout swipeRefreshLayout;
    private View listContent;

    /**
     * Read only in onCreateView, so a call after the view exists has no effect on it.
     */
    public void setListContent(View listContent) {
        this.listContent = listContent;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without custom content, ListFragment's default view is used, and it supplies its own
        // list.
        View content = listContent != null ? listContent : super.onCreateView(inflater, container, savedInstanceState);
        swipeRefreshLayout = new SwipeRefreshLayout(inflater.getContext());
        // The content fills the refresh layout, which becomes the fragment's root, so getView
        // returns the SwipeRefreshLayout.
        swipeRefreshLayout.addView(content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The pull starts a refresh only while the list cannot scroll further up.
        swipeRefreshLayout.setOnChildScrollUpCallback((parent, child) -> getListView().canScrollList(-1));
        return swipeRefreshLayout;
    }

    public void setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
        swipeRefreshLayout.setOnRefreshListener(listener);
    }

    public void setRefreshing(boolean refreshing) {
        swipeRefreshLayout.setRefreshing(refreshing);
    }
}
