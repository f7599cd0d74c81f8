/*
 * Base for Robolectric tests that need a running FaultServer. Helpers store or create a session
 * the way the login screen does, call the server directly and pump the main looper until a
 * condition holds. Others fire a list's refresh and check both the logout broadcast and the next
 * started activity. Subclasses call logIn or storeSession before building an activity that reads
 * the session.
 */
package app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.net.HttpUtil;
import app.net.SessionManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.FaultServer;

/**
 * Runs each test against its own server stand-in on a free port, with a fresh SessionManager.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    protected FaultServer server;

    @Before
    public void startServer() throws Exception {
        resetSessionManager();
        // Port 0 takes any free port, so helpers read server.port() rather than assume a number.
        server = FaultServer.start(0);
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        // Clearing again after the test leaves no session manager tied to the stopped server for
        // the next test.
        resetSessionManager();
    }

    private static void resetSessionManager() throws Exception {
        // Sets the private static instance field to null by reflection, so no SessionManager made
        // in an earlier test is reused.
        Field instance = SessionManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Stores a connection to the stand-in as the login screen does, with the given session id. */
    protected void storeSession(String sessionId) {
        // Mode 0 is MODE_PRIVATE. commit writes synchronously, so an activity built right after
        // sees the values, including the port this test's server got.
        context().getSharedPreferences("sessionDatabase", 0).edit()
                .putString("sessionId", sessionId)
                .putString("serverID", "demo")
                .putBoolean("isHttps", false)
                .putString("server", "localhost")
                .putInt("port", server.port())
                .putString("user", "admin")
                .commit();
    }

    protected static String storedSessionId() {
        return context().getSharedPreferences("sessionDatabase", 0).getString("sessionId", null);
    }

    /** Sends the request, a path and query under /app/, to the stand-in and returns its answer. */
    protected String askServer(String request) throws Exception {
        return HttpUtil.fetchUrl("http://localhost:" + server.port() + "/app/" + request);
    }

    /** Logs in at the stand-in and stores the session, as a login before the test would have. */
    protected String logIn() throws Exception {
        String answer = askServer("login?osfmId=demo&user=admin&password=secret");
        // The login answer is a JSON array whose first object holds sessionId.
        String sessionId = new org.json.JSONArray(answer).getJSONObject(0).getString("sessionId");
        storeSession(sessionId);
        return sessionId;
    }

    /** Runs the main looper until the condition holds, while loaders and tasks work in the background. */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 10 s of wall time. Each pass idles the main looper, then sleeps 10 ms so
        // background threads can post their results.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 10 s");
            }
            Thread.sleep(10);
        }
    }

    protected static void idleFor(long millis) {
        // Advances the main looper's clock by the given time and runs what falls due, without real
        // waiting; OverviewTest uses it to time the slice deselect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Pulls the fragment's list down, as far as the refresh goes. */
    protected static void pullToRefresh(Fragment fragment) throws Exception {
        // Reads SwipeRefreshLayout's private mListener and calls onRefresh directly, skipping the
        // drag gesture. This needs the fragment's root view to be the SwipeRefreshLayout, as
        // BaseEventListFragment makes it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(fragment.getView())).onRefresh();
    }

    /** On a device, the screens' receivers get the logout broadcast only when it names no component. */
    protected static void assertLogoutBroadcastNamesNoComponent() {
        // Any broadcast with the logout action and a null component satisfies the check.
        assertTrue(shadowOf((Application) context()).getBroadcastIntents().stream().anyMatch(
                i -> "de.selvavel.mgmt.android.ACTION_LOGOUT".equals(i.getAction()) && i.getComponent() == null));
    }

    /** Starts the activity that the given one started last, as Android would. */
    protected static <T extends Activity> T startNext(Activity from, Class<T> expected) {
        // getNextStartedActivity takes the intent off the queue, so a second call sees the one
        // after it. A null intent or another class fails, with the intent in the message.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to be started, got " + intent);
        }
        return Robolectric.buildActivity(expected, intent).setup().get();
    }
}
