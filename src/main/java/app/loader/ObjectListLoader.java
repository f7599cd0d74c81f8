/*
 * Loads the NodeItem list from the URL that SessionManager builds from the Bundle, tags each node
 * with the parent name given under "objectName", and caches the list so that a restart can deliver
 * it again. Gson parses first, and a non-null objectname on the first node marks the body as a
 * valid list. Otherwise the body is reparsed as a JSON array: an empty array yields an empty list,
 * and an element with responseCode is thrown as an ApiException. Exceptions are logged and stored
 * in the result.
 */
package app.loader;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import content.BackgroundLoader;

import de.selvavel.mgmt.android.models.LoaderResult;
import de.selvavel.mgmt.android.models.NodeItem;

import exception.ApiException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.google.gson.Gson;

import app.net.HttpUtil;
import app.net.SessionManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class ObjectListLoader extends BackgroundLoader {
    private Bundle arguments;
    /**
     * Set only after a successful parse. While it is non-null, onStartLoading delivers it again
     * and skips the network unless a content change is pending.
     */
    private List<NodeItem> loadedItems;
    private String responseBody;

    public ObjectListLoader(Context context, Bundle args) {
        super(context);
        this.arguments = args;
    }

    @Override
    public LoaderResult loadInBackground() {
        LoaderResult result = new LoaderResult();

        try {
            SessionManager manager = SessionManager.getInstance(this.getContext());
            String url = manager.buildIpNodesUrl(this.arguments);
            this.responseBody = HttpUtil.fetchUrl(url);
            NodeItem[] nodes = new Gson().fromJson(responseBody, NodeItem[].class);
            if (nodes != null && nodes.length > 0 && nodes[0].getObjectname() != null) {
                // A null bundle or a missing key leaves the parent labels unset; null entries in
                // the array are skipped.
                if (arguments != null && arguments.containsKey("objectName")) {
                    String parentLabel = this.arguments.getString("objectName");
                    for (NodeItem node : nodes) {
                        if (node != null) {
                            node.setParentLabel(parentLabel);
                        }
                    }
                }

                // Arrays.asList is backed by the nodes array, so the cache and the result hold the
                // same NodeItem objects that were just labeled.
                this.loadedItems = Arrays.asList(nodes);
                result.setData(this.loadedItems);
            } else {
                JSONArray arr = new JSONArray(this.responseBody);
                if (arr.length() == 0) {
                    // An empty body is delivered as an empty list but not cached, so the next
                    // start loads again.
                    result.setData(new ArrayList());
                } else {
                    for (int i = 0; i < arr.length(); ++i) {
                        JSONObject json = arr.getJSONObject(i);
                        if (json.has("responseCode")) {
                            String code = json.getString("responseCode");
                            throw new ApiException(code);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("ObjectListLoader", "failed", e);
            result.setException(e);
        }
        return result;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        if (this.loadedItems != null) {
            LoaderResult cached = new LoaderResult();
            cached.setData(this.loadedItems);
            this.deliverResult(cached);
        }

        if (this.takeContentChanged() || this.loadedItems == null) {
            this.forceLoad();
        }

    }
}
