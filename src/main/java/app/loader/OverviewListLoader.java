/*
 * Fetches chart overview items from the charts URL, which needs no arguments, and caches them in
 * loadedItems so they can be delivered again on restart. A first item with a title marks a valid
 * list. Otherwise the body is scanned as JSON, and an element with responseCode is thrown as an
 * ApiException. Errors are logged and returned in the LoaderResult. An empty array falls through
 * to the scan and yields a result with neither data nor an exception.
 */
package app.loader;

import android.content.Context;
import android.util.Log;

import content.BackgroundLoader;

import de.selvavel.mgmt.android.models.LoaderResult;
import de.selvavel.mgmt.android.models.OverviewItem;

import exception.ApiException;

import java.util.Arrays;
import java.util.List;

import com.google.gson.Gson;

import app.net.HttpUtil;
import app.net.SessionManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class OverviewListLoader extends BackgroundLoader {
    private List<OverviewItem> loadedItems;

    public OverviewListLoader(Context context) {
        super(context);
    }

    @Override
    public LoaderResult loadInBackground() {
        LoaderResult result = new LoaderResult();

        try {
            SessionManager manager = SessionManager.getInstance(this.getContext());
            String url = manager.buildChartsUrl();
            String response = HttpUtil.fetchUrl(url);
            OverviewItem[] items = new Gson().fromJson(response, OverviewItem[].class);
            if (items != null && items.length > 0 && items[0].getTitle() != null) {
                loadedItems = Arrays.asList(items);
                result.setData(loadedItems);
            } else {
                JSONArray arr = new JSONArray(response);
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject json = arr.getJSONObject(i);
                    if (json.has("responseCode")) {
                        String code = json.getString("responseCode");
                        throw new ApiException(code);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("OverviewListLoader", "Connection to server failed", e);
            result.setException(e);
        }
        return result;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        if (loadedItems != null) {
            LoaderResult result = new LoaderResult();
            result.setData(loadedItems);
            this.deliverResult(result);
        }
        // Cached items are delivered first; a reload runs only if content changed or nothing is
        // cached yet, so a restart with a cache and no change skips the network.
        if (this.takeContentChanged() || loadedItems == null) {
            this.forceLoad();
        }
    }
}
