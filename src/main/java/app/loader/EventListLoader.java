/*
 * Fetches a list of EventItem from the URL that SessionManager builds from the loader's Bundle,
 * and returns it in a LoaderResult. The body is parsed with Gson first; if the first item has a
 * message, the whole array becomes the data. Otherwise the body is reparsed as a JSON array: an
 * empty array gives an empty list, and an element carrying responseCode is thrown as an
 * ApiException. Every exception, including network and parse errors, is logged and stored in the
 * result instead of being thrown.
 */
package app.loader;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import content.BackgroundLoader;

import de.selvavel.mgmt.android.models.EventItem;
import de.selvavel.mgmt.android.models.LoaderResult;

import exception.ApiException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.google.gson.Gson;

import app.net.HttpUtil;
import app.net.SessionManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventListLoader extends BackgroundLoader {
    private Bundle arguments;
    private String responseBody;
    private List<EventItem> loadedItems;

    public EventListLoader(Context context, Bundle args) {
        super(context);
        this.arguments = args;
    }

    @Override
    public LoaderResult loadInBackground() {
        LoaderResult result = new LoaderResult();

        try {
            SessionManager manager = SessionManager.getInstance(this.getContext());
            String url = manager.buildEventsUrl(this.arguments);
            this.responseBody = HttpUtil.fetchUrl(url);
            EventItem[] items = new Gson().fromJson(responseBody, EventItem[].class);
            // Only the first item is checked: a non-null message there is taken as a valid event
            // list, and any other shape falls through to the error scan.
            if (items != null && items.length > 0 && items[0].getMessage() != null) {
                result.setData(Arrays.asList(items));
            } else {
                JSONArray arr = new JSONArray(responseBody);
                if (arr.length() == 0) {
                    result.setData(new ArrayList<EventItem>());
                } else {
                    // If no element has responseCode, the result leaves this method with neither
                    // data nor an exception set.
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject json = arr.getJSONObject(i);
                        if (json.has("responseCode")) {
                            String code = json.getString("responseCode");
                            throw new ApiException(code);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("EventListLoader", "failed", e);
            result.setException(e);
        }
        return result;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        if (this.loadedItems != null) {
            LoaderResult result = new LoaderResult();
            result.setData(loadedItems);
            this.deliverResult(result);
        }
        // When loadedItems is set, it is delivered first; a fresh load then runs only if content
        // changed or nothing is cached.
        if (this.takeContentChanged() || this.loadedItems == null) {
            this.forceLoad();
        }
    }
}
