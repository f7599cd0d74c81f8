/*
 * Loads one NodeStatusDetails for the object id in the Bundle, from either a poll URL or an
 * explanation URL depending on the poll flag. Gson parses the body as an array, and the first
 * element becomes the data when its label is set. Otherwise the body is scanned as a JSON array,
 * and the first element with responseCode is thrown as an ApiException. Every exception ends up in
 * the LoaderResult instead of propagating.
 */
package app.loader;

import android.content.Context;
import android.os.Bundle;

import content.BackgroundLoader;

import de.selvavel.mgmt.android.models.LoaderResult;
import de.selvavel.mgmt.android.models.NodeStatusDetails;

import exception.ApiException;

import com.google.gson.Gson;

import app.net.HttpUtil;
import app.net.SessionManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class NodeStatusLoader extends BackgroundLoader {
    /**
     * Overwritten in the constructor; Bundle.getInt yields 0, not this -1, when the key is absent.
     */
    private int objectId = -1;
    private boolean poll = false;
    private NodeStatusDetails status;
    private String responseBody;

    public NodeStatusLoader(Context context, Bundle args) {
        super(context);
        this.objectId = args.getInt("objectId");
        this.poll = args.getBoolean("poll");
    }

    @Override
    public LoaderResult loadInBackground() {
        LoaderResult result = new LoaderResult();
        try {
            SessionManager manager = SessionManager.getInstance(this.getContext());
            String url;
            if (poll) {
                url = manager.buildPollUrl(this.objectId);
            } else {
                url = manager.buildExplanationUrl(this.objectId);
            }
            this.responseBody = HttpUtil.fetchUrl(url);
            NodeStatusDetails[] resultArray = new Gson().fromJson(responseBody, NodeStatusDetails[].class);
            // Only the first element is used; any further elements are ignored.
            if (resultArray != null && resultArray.length > 0 && resultArray[0].getLabel() != null) {
                result.setData(resultArray[0]);
            } else {
                JSONArray arr = new JSONArray(responseBody);
                // If no element has responseCode, including for an empty array, the result carries
                // neither data nor an exception.
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject json = arr.getJSONObject(i);
                    if (json.has("responseCode")) {
                        String code = json.getString("responseCode");
                        throw new ApiException(code);
                    }
                }
            }
        } catch (Exception e) {
            result.setException(e);
        }

        return result;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        // A non-null status is delivered at once, and a load is forced when content changed or
        // status is null.
        if (this.status != null) {
            LoaderResult cached = new LoaderResult();
            cached.setData(this.status);
            this.deliverResult(cached);
        }
        if (this.takeContentChanged() || this.status == null) {
            this.forceLoad();
        }
    }
}
