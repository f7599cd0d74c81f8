/*
 * SessionManager is a process-wide singleton that holds the login state: server, port, https flag,
 * server id, user, optional password and session id, all kept in private SharedPreferences under
 * "sessionDatabase" and loaded when the instance is created. Its build*Url methods assemble GET
 * URLs for the server's "app/" endpoints. Each of them requires a session id and passes the server
 * id and session id as query parameters. The inner AsyncTasks do the network work through
 * HttpUtil.fetchUrl on a background thread. LoginTask stores the session id from an "OK" response,
 * LogoutTask clears it, and AcknowledgeTask sends one event request per item. Results reach an
 * AcknowledgeCallback on the UI thread, through onSuccess or onError. HttpUtil reads the
 * connection timeout back through getExistingInstance.
 */
package app.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import de.selvavel.mgmt.android.models.EventItem;
import de.selvavel.mgmt.android.models.LoaderResult;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import common.AcknowledgeCallback;
import exception.ApiException;

public class SessionManager
{
    /**
     * Created by the first getInstance call; it keeps the Context passed then for its whole
     * lifetime.
     */
    private static SessionManager instance = null;

    /**
     * A US locale keeps digits and separators ASCII whatever the device language is. The time zone
     * is the device default.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    private String server;
    /**
     * A boxed Integer, loaded with the default 3043 when no port has been saved.
     */
    private Integer port;
    private String serverId;
    private String sessionId;
    private String user;
    private String password;
    private boolean https;

    private Context context;

    String cachedUrl = null;

    /**
     * Creates a new instance of the SessionManager.
     * @param context the applications context.
     */
    private SessionManager(Context context)
    {
        this.context = context;
        loadSession();
    }

    private void loadSession()
    {
        SharedPreferences database = context.getSharedPreferences("sessionDatabase", Context.MODE_PRIVATE);
        // Until a login has been saved, server, server id, user, password and session id are null,
        // https is true and the port is 3043. getBaseUrl therefore returns null, which the tasks
        // treat as not logged in.
        this.https = database.getBoolean("isHttps", true);
        this.server = database.getString("server", null);
        this.port = database.getInt("port", 3043);
        this.serverId = database.getString("serverID", null);
        this.user = database.getString("user", null);
        this.password = database.getString("password", null);
        this.sessionId = database.getString("sessionId", null);
    }

    /**
     * The fields change at once. apply() writes the preferences asynchronously, so readers in this
     * process see the new values immediately, while the disk copy follows later.
     */
    private void saveSession(String sessionId, String serverID, boolean isHttps, String server, int port, String user,
                             String password)
    {
        this.https = isHttps;
        this.server = server;
        this.port = port;
        this.serverId = serverID;
        this.user = user;
        this.sessionId = sessionId;
        this.password = password;

        SharedPreferences database = context.getSharedPreferences("sessionDatabase", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = database.edit();
        editor.putString("sessionId", sessionId);
        editor.putString("serverID", serverID);
        editor.putBoolean("isHttps", isHttps);
        editor.putString("server", server);
        editor.putInt("port", port);
        editor.putString("user", user);
        editor.putString("password", password);
        editor.apply();
    }

    /**
     * Builds the base url for the current server.
     * @param https true if https
     * @return the base string.
     */
    private String buildBaseUrl(boolean https, String server, Integer port)
    {
        StringBuilder buffer = new StringBuilder();
        buffer.append(https ? "https://" : "http://");
        buffer.append(server);
        buffer.append(":");
        buffer.append(port);
        buffer.append("/app/");
        return buffer.toString();
    }


    /**
     * Gets the instance of the session manager.
     * @param context the caller context.
     * @return the session manager.
     */
    public static SessionManager getInstance(Context context)
    {
        // Not synchronized; the context from the first call is kept, and contexts passed later are
        // ignored.
        if (instance == null)
        {
            instance = new SessionManager(context);
        }
        return instance;
    }

    /**
     * Returns null before the first getInstance call, so callers must handle a missing instance.
     */
    public static SessionManager getExistingInstance()
    {
        return instance;
    }

    /**
     * Only the session id is dropped; server, user and any saved password stay, so the next login
     * form can be filled from them. Storing null under a key in SharedPreferences removes it, so
     * loadSession later reads null.
     */
    private void clearSession()
    {
        sessionId = null;
        SharedPreferences database = context.getSharedPreferences("sessionDatabase", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = database.edit();
        editor.putString("sessionId", null);
        editor.apply();
    }
    /**
     * Logs out the user.
     */
    public void logout()
    {
        // Starts a logout with no listener; the outcome is only logged by LogoutTask. It is an
        // inner class, so it uses this instance's session.
        LogoutTask task = new LogoutTask(null);

        task.execute();
    }

    /**
     * Return the Url of the events.
     * @param eventId the event id.
     * @return the url.
     * @throws ApiException
     */
    private String buildEventUrl(Integer eventId, boolean isUnacknowledged, boolean hasChildren)
            throws ApiException
    {
        // Used by AcknowledgeTask. For event 42 sent with isUnacknowledged=true and no children
        // the query is
        // "events?osfmId=<id>&sessionId=<sid>&eventId=42&ack=true&hierarchical=false"; the values
        // are appended without URL encoding.
        if (getSessionId() == null)
        {
            throw new ApiException("Not logged in");
        }
        final StringBuilder buffer = new StringBuilder(buildBaseUrl(isHttps(), getServer(), getPort()));

        buffer.append("events");
        buffer.append("?osfmId=").append(getServerId());
        buffer.append("&sessionId=").append(getSessionId());
        buffer.append("&eventId=").append(eventId);
        buffer.append("&ack=").append(isUnacknowledged);
        buffer.append("&hierarchical=").append(hasChildren);

        return buffer.toString();
    }

    public String getPassword()
    {
        return password;
    }

    public String getServerId()
    {
        return serverId;
    }

    public String getServer()
    {
        return server;
    }

    public Integer getPort()
    {
        return port;
    }
    /**
     * Gets the sessionId of current session.
     * @return the sessionId of current session.
     */
    public String getSessionId()
    {
        return sessionId;
    }

    public String getUser()
    {
        return user;
    }

    /**
     * Returns null until a server has been saved. LogoutTask and AcknowledgeTask use this,
     * together with the session id, as their not-logged-in check.
     */
    public String getBaseUrl()
    {
        if(getServer() != null)
        {
            return buildBaseUrl(isHttps(), getServer(), getPort());
        }
        else return null;
    }
    /**
     * Sets the sessionId of this session.
     * @param sessionId the sessionId.
     */
    public void setSessionId(String sessionId)
    {
        // Called by LoginTask when the server answers "OK". The in-memory value and the stored
        // preference are updated together.
        this.sessionId = sessionId;
        context.getSharedPreferences("sessionDatabase", Context.MODE_PRIVATE).edit().putString("sessionId", sessionId).apply();
    }

    /**
     * Gets the ipNode explanation url.
     * @param parent the parent
     * @return the url.
     * @throws ApiException
     */
    public String buildExplanationUrl(Integer parent)
            throws ApiException
    {
        // The parent id is sent as the "explanation" parameter; a null Integer is appended as the
        // text "null".
        if (getSessionId() == null)
        {
            throw new ApiException("Not logged in");
        }
        final StringBuilder buffer = new StringBuilder(buildBaseUrl(isHttps(), getServer(), getPort()));
        buffer.append("ipnodes");
        buffer.append("?osfmId=").append(getServerId());
        buffer.append("&sessionId=").append(getSessionId());
        buffer.append("&explanation=").append(parent);
        return buffer.toString();
    }

    /**
     * Gets the IpNode poll url.
     * @param ipNode the ipNode to poll.
     * @return the url.
     * @throws ApiException
     */
    public String buildPollUrl(Integer ipNode)
            throws ApiException
    {
        if (getSessionId() == null)
        {
            throw new ApiException("Not logged in");
        }
        final StringBuilder buffer = new StringBuilder(buildBaseUrl(isHttps(), getServer(), getPort()));
        buffer.append("ipnodes");
        buffer.append("?osfmId=").append(getServerId());
        buffer.append("&sessionId=").append(getSessionId());
        // The node id travels in the "poll" parameter; the value is not encoded.
        buffer.append("&poll=").append(ipNode);

        return buffer.toString();
    }

    /**
     * Builds the url for ipNode events.
     * @param bundle optional bundle with parameters:
     *               objectId Integer objectId
     *               objSearchName String object search string text
     *               server2server String object server
     *               objScopeUser boolean indicates a user search
     *               objSearchHierachical boolean indicates a hierarchical search
     *               sevNormal boolean severity to search for
     *               sevWarning boolean severity to search for
     *               sevMinor boolean severity to search for
     *               sevMajar boolean severity to search for
     *               sevCritical boolean severity to search for
     *               sevTesting boolean severity to search for
     *               sevUnknown boolean severity to search for
     *               sevUnmanaged boolean severity to search for
     *               sevDisabled boolean severity to search for
     *               sevRestricted boolean severity to search for
     *               sevUnset boolean severity to search for
     * @return the url.
     * @throws ApiException
     */
    public String buildIpNodesUrl(Bundle bundle)
            throws ApiException
    {
        if (getSessionId() == null)
        {
            throw new ApiException("Not logged in");
        }
        final StringBuilder buffer = new StringBuilder(buildBaseUrl(isHttps(), getServer(), getPort()));
        buffer.append("ipnodes");
        buffer.append("?osfmId=").append(getServerId());
        buffer.append("&sessionId=").append(getSessionId());

        // With a null bundle the URL carries only osfmId and sessionId, with no searchType,
        // server2server or severity parameters.
        if (bundle != null)
        {
            if (bundle.containsKey("objectId"))
            {
                // The object id is sent as "parent". The 0 default applies only when the key holds
                // something that is not an int.
                buffer.append("&parent=").append(bundle.getInt("objectId", 0));
            }

            if (bundle.containsKey("objSearchName"))
            {
                try
                {
                    // Only the search text is URL-encoded; UTF-8 is always supported, so the empty
                    // catch is not reached in practice.
                    String text = URLEncoder.encode(bundle.getString("objSearchName", ""), "UTF-8");
                    buffer.append("&textSearch=").append(text);
                }
                catch (UnsupportedEncodingException e)
                {

                }
            }
            // server2server is always sent when a bundle is given; it is empty when the key is
            // missing, and it is not encoded.
            String server2server = bundle.getString("server2server", "");
            buffer.append("&server2server=").append(server2server);


            boolean objScopeUser = bundle.getBoolean("objScopeUser", false);
            boolean objSearchHierachical = bundle.getBoolean("objSearchHierachical", false);
            boolean sevNormal = bundle.getBoolean("sevNormal", false);
            boolean sevWarning = bundle.getBoolean("sevWarning", false);
            boolean sevMinor = bundle.getBoolean("sevMinor", false);
            // The key is spelled "sevMajar", but the value sent is "Major".
            boolean sevMajar = bundle.getBoolean("sevMajar", false);
            boolean sevCritical = bundle.getBoolean("sevCritical", false);
            boolean sevTesting = bundle.getBoolean("sevTesting", false);
            boolean sevUnknown = bundle.getBoolean("sevUnknown", false);
            boolean sevUnmanaged = bundle.getBoolean("sevUnmanaged", false);
            boolean sevDisabled = bundle.getBoolean("sevDisabled", false);
            boolean sevRestricted = bundle.getBoolean("sevRestricted", false);
            boolean sevUnset = bundle.getBoolean("sevUnset", false);

            // searchType is always present with a bundle: "personal" for a user-scope search,
            // otherwise "ip".
            if (objScopeUser)
            {
                buffer.append("&searchType=personal");
            }
            else
            {
                buffer.append("&searchType=ip");
            }
            if (objSearchHierachical)
            {
                buffer.append("&dfsSearch=true");
            }
            // Each selected severity adds its own repeated "severity" parameter. For example,
            // Minor and Critical give "&severity=Minor&severity=Critical". When no flag is set, no
            // severity parameter is sent.
            if (sevNormal)
            {
                buffer.append("&severity=Normal");
            }
            if (sevWarning)
            {
                buffer.append("&severity=Warning");
            }
            if (sevMinor)
            {
                buffer.append("&severity=Minor");
            }
            if (sevMajar)
            {
                buffer.append("&severity=Major");
            }
            if (sevCritical)
            {
                buffer.append("&severity=Critical");
            }

            if (sevTesting)
            {
                buffer.append("&severity=Testing");
            }

            if (sevUnknown)
            {
                buffer.append("&severity=Unknown");
            }

            if (sevUnmanaged)
            {
                buffer.append("&severity=Unmanaged");
            }
            if (sevDisabled)
            {
                buffer.append("&severity=Disabled");
            }
            if (sevRestricted)
            {
                buffer.append("&severity=Restricted");
            }


            if (sevUnset)
            {
                buffer.append("&severity=Unset");
            }
        }
        return buffer.toString();
    }

    /**
     * Builds the url for events.
     * @param bundle optional bundle with parameters:
     *               eventId Integer event id
     *               objectId Integer objectId
     *               server2server String object server
     *               sevNormal boolean severity to search for
     *               sevWarning boolean severity to search for
     *               sevMinor boolean severity to search for
     *               sevMajar boolean severity to search for
     *               sevCritical boolean severity to search for
     *               sevTesting boolean severity to search for
     *               sevUnknown boolean severity to search for
     *               sevUnmanaged boolean severity to search for
     *               sevDisabled boolean severity to search for
     *               sevRestricted boolean severity to search for
     *               sevUnset boolean severity to search for
     *               evtCorrelated boolean correlated
     *               evtState int ack/unack state (1 acknowledged, 2 unacknowledged)
     *               evtFromDate long start date in milliseconds
     *               evtToDate long end date in milliseconds
     *               evtTextSearch string text search text
     *
     * @return url
     * @throws ApiException
     */
    public String buildEventsUrl(Bundle bundle)
            throws ApiException
    {
        if (getSessionId() == null)
        {
            throw new ApiException("Not logged in");
        }
        final StringBuilder buffer = new StringBuilder(buildBaseUrl(isHttps(), getServer(), getPort()));
        buffer.append("events");
        buffer.append("?osfmId=").append(getServerId());
        buffer.append("&sessionId=").append(getSessionId());

        if (bundle != null)
        {
            // objectId takes precedence: when both keys are present, eventId is ignored. When only
            // eventId is given, it is sent as "parent".
            if (bundle.containsKey("objectId"))
            {
                buffer.append("&objectId=").append(bundle.getInt("objectId", 0));
            }
            else if (bundle.containsKey("eventId"))
            {
                buffer.append("&parent=").append(bundle.getInt("eventId", 0));
            }

            // Always sent when a bundle is given, with an empty value if the key is missing.
            String server2server = bundle.getString("server2server", "");

            buffer.append("&server2server=").append(server2server);

            boolean sevNormal = bundle.getBoolean("sevNormal", false);
            boolean sevWarning = bundle.getBoolean("sevWarning", false);
            boolean sevMinor = bundle.getBoolean("sevMinor", false);
            boolean sevMajar = bundle.getBoolean("sevMajar", false);
            boolean sevCritical = bundle.getBoolean("sevCritical", false);
            boolean sevTesting = bundle.getBoolean("sevTesting", false);
            boolean sevUnknown = bundle.getBoolean("sevUnknown", false);
            boolean sevUnmanaged = bundle.getBoolean("sevUnmanaged", false);
            boolean sevDisabled = bundle.getBoolean("sevDisabled", false);
            boolean sevRestricted = bundle.getBoolean("sevRestricted", false);
            boolean sevUnset = bundle.getBoolean("sevUnset", false);
            boolean evtCorrelated = bundle.getBoolean("evtCorrelated", false);
            int evtState = 0;
            // Only 1 and 2 have an effect in the switch below; any other value, or a missing key,
            // sends no acknowledged filter.
            if (bundle.containsKey("evtState"))
            {
                evtState = bundle.getInt("evtState", 0);
            }
            if (bundle.containsKey("evtFromDate"))
            {
                try
                {
                    // getLong returns 0 when the key holds a value of another type, which formats
                    // as the epoch in the default time zone.
                    Long time = bundle.getLong("evtFromDate");
                    Date date = new Date(time);
                    // URLEncoder turns the space into '+' and each colon into %3A; a time part of
                    // 12:30:00 is therefore sent as "+12%3A30%3A00".
                    String text = URLEncoder.encode(dateFormat.format(date), "UTF-8");
                    buffer.append("&fromDate=").append(text);
                }
                catch (UnsupportedEncodingException e)
                {
                }
            }

            if (bundle.containsKey("evtToDate"))
            {
                try
                {
                    Long time = bundle.getLong("evtToDate");
                    Date date = new Date(time);
                    String text = URLEncoder.encode(dateFormat.format(date), "UTF-8");
                    buffer.append("&toDate=").append(text);
                }
                catch (UnsupportedEncodingException e)
                {
                }
            }

            if (bundle.containsKey("evtTextSearch"))
            {
                try
                {
                    // Same encoding as the date values. An empty search string still adds an empty
                    // textSearch parameter.
                    String text = URLEncoder.encode(bundle.getString("evtTextSearch", ""), "UTF-8");
                    buffer.append("&textSearch=").append(text);
                }
                catch (UnsupportedEncodingException e)
                {

                }
            }

            // filter
            if (sevNormal)
            {
                buffer.append("&severity=Normal");
            }
            if (sevWarning)
            {
                buffer.append("&severity=Warning");
            }
            if (sevMinor)
            {
                buffer.append("&severity=Minor");
            }
            if (sevMajar)
            {
                buffer.append("&severity=Major");
            }
            if (sevCritical)
            {
                buffer.append("&severity=Critical");
            }

            if (sevTesting)
            {
                buffer.append("&severity=Testing");
            }

            if (sevUnknown)
            {
                buffer.append("&severity=Unknown");
            }

            if (sevUnmanaged)
            {
                buffer.append("&severity=Unmanaged");
            }
            if (sevDisabled)
            {
                buffer.append("&severity=Disabled");
            }
            if (sevRestricted)
            {
                buffer.append("&severity=Restricted");
            }


            if (sevUnset)
            {
                buffer.append("&severity=Unset");
            }

            // The correlated filter is only ever sent as true; false leaves the parameter out.
            if (evtCorrelated)
            {
                buffer.append("&correlated=true");
            }

            // 1 sends acknowledged=true and 2 sends acknowledged=false. 0 and every other value
            // leave the acknowledgement state unfiltered.
            switch (evtState)
            {
                case 1:
                    buffer.append("&acknowledged=true");
                    break;

                case 2:
                    buffer.append("&acknowledged=false");
                    break;

                case 0:
                default:
                    break;
            }

        }

        return buffer.toString();
    }

    public String buildChartsUrl() throws ApiException
    {
        if (getSessionId() == null)
        {
            throw new ApiException("Not logged in");
        }
        final StringBuilder buffer = new StringBuilder(buildBaseUrl(isHttps(), getServer(), getPort()));
        buffer.append("charts");
        buffer.append("?osfmId=").append(getServerId());
        // Reads the field directly; it holds the same value getSessionId returns.
        buffer.append("&sessionId=").append(sessionId);

        return buffer.toString();
    }

    public boolean isHttps()
    {
        return https;
    }

    public int getConnectionTimeout()
    {
        // The preference is stored as a string, so it is parsed here; a non-numeric value makes
        // parseInt throw NumberFormatException. HttpUtil.fetchUrl checks the 3–999 range.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        return Integer.parseInt(prefs.getString("connectionTimeout", "30"));
    }

    /**
     * Logs in on a background thread and reports to the listener on the UI thread. The session id
     * is stored only when the server returns an "OK" item.
     */
    public class LoginTask extends AsyncTask<Void, Void, String>
    {
        AcknowledgeCallback listener;

        private boolean https;
        private String server;
        private Integer port;
        private String serverId;
        private String user;
        private String password;

        public LoginTask(boolean https, String server, Integer port, String serverId, String user, String password,
                         boolean savePassword, AcknowledgeCallback listener)
        {
            this.listener = listener;
            this.https = https;
            this.server = server;
            this.port = port;
            this.serverId = serverId;
            this.user = user;
            this.password = password;

            // Runs on the constructing thread, before execute. The new server details are saved
            // with a null session id, so any previous session is dropped. The password is stored
            // only when savePassword is true, but the task's own copy is always used for the
            // request.
            saveSession(null, serverId, https, server, port, this.user, savePassword ? password : null);
        }

        protected String login(Void... params)
        {
            final StringBuilder buffer = new StringBuilder();
            try
            {
                // Unlike the other URL builders, this one encodes the server, server id, user and
                // password. The port is appended as a number.
                buffer.append(buildBaseUrl(https, URLEncoder.encode(server, "UTF-8"), port));
                buffer.append("login?osfmId=");
                buffer.append(URLEncoder.encode(this.serverId, "UTF-8"));
                buffer.append("&user=");
                buffer.append(URLEncoder.encode(this.user, "UTF-8"));
                buffer.append("&password=");
                buffer.append(URLEncoder.encode(this.password, "UTF-8"));
                buffer.append("&locale=");
                // Sends only the language code of the default locale, such as "en".
                buffer.append(URLEncoder.encode(Locale.getDefault().getLanguage(), "UTF-8"));

                String client = "Android";

                try
                {
                    // If the package lookup or the encoding fails, the client stays "Android"
                    // without a version.
                    PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    String version = packageInfo.versionName;
                    client = URLEncoder.encode("Android Client " + version, "UTF-8");
                }
                catch (Exception ex)
                {
                }

                buffer.append("&client=");
                buffer.append(client);
            }
            catch (UnsupportedEncodingException e)
            {
                // the url carries the password, so only the server is logged
                Log.e("SessionManager", "connection failed to " + server, e);
                // cancel(true) makes AsyncTask deliver the returned message to onCancelled instead
                // of onPostExecute, so the listener receives onError.
                cancel(true);
                return e.getMessage();
            }

            try
            {
                return HttpUtil.fetchUrl(buffer.toString());
            }
            catch (Exception e)
            {
                // When the task was already cancelled from outside, null is returned, and
                // onCancelled passes null on to onError.
                if (isCancelled())
                {
                    return null;
                }
                Log.e("SessionManager", "connection failed to " + server, e);
                cancel(true);
                return e.getMessage();
            }
        }

        protected void notifyCancelled(String reason)
        {
            if (LoginTask.this.listener != null)
            {
                LoginTask.this.listener.onError(reason);
            }
        }

        protected void notifyResult(String result)
        {
            super.onPostExecute(result);
            if (result != null)
            {
                try
                {
                    // The response is expected to be a JSON array of objects with a
                    // "responseCode". When several items are "OK", the last session id wins. An OK
                    // item without "sessionId", or text that is not an array, throws JSONException
                    // and is only logged.
                    JSONArray responseItems = new JSONArray(result);
                    for (int i = 0; i < responseItems.length(); i++)
                    {
                        JSONObject item = responseItems.getJSONObject(i);

                        if ("OK".equals(item.getString("responseCode")))
                        {
                            String sessionId = item.getString("sessionId");
                            setSessionId(sessionId);
                        }
                    }
                }
                catch (JSONException ex)
                {
                    Log.w("SessionManager", "Unexpected response: " + result);
                }
            }

            // onSuccess receives the raw response whether or not a session id was stored, so the
            // caller must read its content to tell success from a rejected login.
            LoginTask.this.listener.onSuccess(result);
        }

        /**
         * The AsyncTask callbacks only delegate to login, notifyCancelled and notifyResult.
         */
        @Override
        protected String doInBackground(Void... params)
        {
            return LoginTask.this.login(params);
        }

        @Override
        protected void onCancelled(String s)
        {
            LoginTask.this.notifyCancelled(s);
        }


        @Override
        protected void onPostExecute(String s)
        {
            LoginTask.this.notifyResult(s);
        }

    }

    public class LogoutTask extends AsyncTask<Void, Void, String>
    {
        AcknowledgeCallback listener;

        public LogoutTask(AcknowledgeCallback listener)
        {
            this.listener = listener;
        }

        protected String performLogout(Void... params)
        {
            // Both a saved server and a session id are needed; otherwise no request is made, and
            // null goes to the listener through onSuccess.
            if (SessionManager.this.getBaseUrl() == null || sessionId == null)
            {
                Log.w("SessionManager", "Not logged in");
                return null;
            }

            StringBuilder buffer = new StringBuilder();
            buffer.append(SessionManager.this.getBaseUrl());
            buffer.append("logout");
            buffer.append("?osfmId=").append(SessionManager.this.serverId);
            buffer.append("&sessionId=").append(SessionManager.this.sessionId);
            // The session is cleared locally before the request, so the user counts as logged out
            // even if the server cannot be reached. The URL has already captured the old session
            // id.
            clearSession();
            try
            {
                return HttpUtil.fetchUrl(buffer.toString());
            }
            catch (Exception e)
            {
                Log.e("SessionManager", "connection failed", e);
                // Cancelling routes the error message to onCancelled and from there to onError,
                // when a listener is set.
                cancel(true);
                return e.getLocalizedMessage();
            }
        }

        protected void notifyCancelled(String result)
        {
            if (LogoutTask.this.listener != null)
            {
                LogoutTask.this.listener.onError(result);
            }
        }

        protected void notifyResult(String result)
        {
            super.onPostExecute(result);
            if (result != null)
            {
                try
                {
                    // The response is only logged; the session was already cleared before the
                    // request was made.
                    JSONArray responseItems = new JSONArray(result);
                    for (int i = 0; i < responseItems.length(); i++)
                    {
                        JSONObject item = responseItems.getJSONObject(i);
                        if ("OK".equals(item.getString("responseCode")))
                        {
                            Log.i("SessionManager", "Logout successful");
                        }
                    }
                }
                catch (JSONException ex)
                {
                    Log.w("SessionManager", "Unexpected response: " + result);
                }
            }
            // onSuccess is called even when the response was unparseable or not "OK".
            if (listener != null)
            {
                listener.onSuccess(result);
            }
        }

        @Override
        protected String doInBackground(Void... params)
        {
            return performLogout(params);
        }

        @Override
        protected void onCancelled(String s)
        {
            notifyCancelled(s);
        }


        @Override
        protected void onPostExecute(String s)
        {
            notifyResult(s);
        }

    }

    /**
     * Sends one event request per EventItem on a background thread. The first failure stops the
     * batch, and the listener gets an error; otherwise it gets "success".
     */
    public class AcknowledgeTask extends AsyncTask<EventItem, Void, LoaderResult<String[]>>
    {
        AcknowledgeCallback listener;

        public AcknowledgeTask(AcknowledgeCallback listener)
        {
            this.listener = listener;
        }

        protected LoaderResult<String[]> acknowledgeEvents(EventItem... params)
        {
            LoaderResult<String[]> result = new LoaderResult<String[]>();
            if (params != null)
            {
                // Holds one response per event, in the order the events were passed.
                String[] all = new String[params.length];
                // The not-logged-in case becomes an exception in the result, so no request is
                // sent.
                if (getBaseUrl() == null || sessionId == null)
                {
                    result.setException(new ApiException("Not logged in"));
                }
                else
                {
                    // Requests run one after another. When one fails, the method returns at once
                    // without data, and the requests already sent are not undone.
                    for (int i = 0; i < params.length; i++)
                    {
                        EventItem one = params[i];
                        try
                        {
                            // ack is the inverse of the item's current state, so an unacknowledged
                            // item is sent with ack=true and an acknowledged one with ack=false.
                            // hierarchical is true when the item has at least one child.
                            all[i] = HttpUtil.fetchUrl(buildEventUrl(one.getEventId(), !one.isAcknowledged(), one.getChildren() > 0));
                        }
                        catch (Exception e)
                        {
                            result.setException(e);
                            return result;
                        }
                    }
                    result.setData(all);
                }
            }
            return result;
        }

        protected void notifyResult(LoaderResult<String[]> result)
        {
            super.onPostExecute(result);
            // An exception from the background step, such as not logged in or a fetch failure, is
            // reported through onError with its message, and no responses are parsed.
            if (result != null && result.getException() != null)
            {
                if (listener != null)
                {
                    listener.onError(result.getException().getMessage());
                }
                return;
            }
            if (result != null)
            {

                // Every response must be a JSON array whose items all carry "OK". The first item
                // that is not OK, or the first parse failure, reports onError and stops checking.
                for (String s : result.getData())
                {
                    try
                    {
                        JSONArray responseItems = new JSONArray(s);
                        for (int i = 0; i < responseItems.length(); i++)
                        {
                            JSONObject item = responseItems.getJSONObject(i);
                            if (!"OK".equals(item.getString("responseCode")))
                            {
                                Log.w("SessionManager", "Unexpected response: " + s);
                                if (listener != null)
                                {
                                    listener.onError(s);
                                    return;
                                }
                            }
                        }
                    }
                    catch (JSONException ex)
                    {
                        if (listener != null)
                        {
                            listener.onError(ex.getMessage());
                            return;
                        }
                    }
                }
            }
            if (listener != null)
            {
                // Reached only when every response passed, or when no listener is set.
                listener.onSuccess("success");
            }
        }

        @Override
        protected LoaderResult<String[]> doInBackground(EventItem... params)
        {
            return acknowledgeEvents(params);
        }

        @Override
        protected void onPostExecute(LoaderResult<String[]> s)
        {
            notifyResult(s);
        }
    }

}
