/*
 * Checks SessionManager's URL building and HttpUtil's error rules against the test server. Bundles
 * of search options become query strings whose parameter order and encoding the expected URLs fix
 * exactly. A missing session raises ApiException, and only a server that cannot be reached marks
 * the exception as needing a logout. The last test fetches from a local HttpServer on many threads
 * at once to show that each fetch gets its own body.
 */
package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.preference.PreferenceManager;

import app.ServerTest;

import exception.ApiException;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

public class SessionRulesTest extends ServerTest {
    /**
     * Stores the session id, or null, first and then takes the shared instance; the expected URLs
     * show it using that id.
     */
    private SessionManager manager(String sessionId) {
        storeSession(sessionId);
        return SessionManager.getInstance(context());
    }

    @Test
    public void eventSearchBundleBecomesQueryParameters() throws Exception {
        Bundle search = new Bundle();
        search.putInt("objectId", 7);
        search.putInt("eventId", 9);
        search.putString("server2server", "branch");
        // Keys are used as the app spells them: sevMajar yields severity=Major, and a false
        // sevNormal adds nothing.
        search.putBoolean("sevMajar", true);
        search.putBoolean("sevUnset", true);
        search.putBoolean("sevNormal", false);
        search.putBoolean("evtCorrelated", true);
        // evtState 2 turns into acknowledged=false here and 1 into acknowledged=true in the second
        // bundle.
        search.putInt("evtState", 2);
        // The timestamp comes back as fromDate in year-month-day hour:minute:second form,
        // URL-encoded so the space is + and each colon %3A.
        search.putLong("evtFromDate", new GregorianCalendar(2026, Calendar.MARCH, 4, 5, 6, 7).getTimeInMillis());
        search.putString("evtTextSearch", "link down");

        // Both objectId and eventId are set, yet only objectId appears; eventId becomes parent
        // only when no objectId is given, as the second bundle shows, and an absent server2server
        // still gives an empty parameter.
        assertEquals("http://localhost:" + server.port() + "/app/events?osfmId=demo&sessionId=s1&objectId=7"
                        + "&server2server=branch&fromDate=2026-03-04+05%3A06%3A07&textSearch=link+down"
                        + "&severity=Major&severity=Unset&correlated=true&acknowledged=false",
                manager("s1").buildEventsUrl(search));

        Bundle children = new Bundle();
        children.putInt("eventId", 9);
        children.putInt("evtState", 1);
        assertEquals("http://localhost:" + server.port() + "/app/events?osfmId=demo&sessionId=s1&parent=9"
                + "&server2server=&acknowledged=true", SessionManager.getInstance(context()).buildEventsUrl(children));
    }

    @Test
    public void objectSearchBundleBecomesQueryParameters() throws Exception {
        Bundle search = new Bundle();
        search.putInt("objectId", 3);
        search.putString("objSearchName", "core router");
        search.putBoolean("objScopeUser", true);
        search.putBoolean("objSearchHierachical", true);
        search.putBoolean("sevCritical", true);
        search.putBoolean("sevRestricted", true);

        // objScopeUser selects searchType=personal and objSearchHierachical adds dfsSearch=true;
        // an empty bundle ends with searchType=ip instead.
        assertEquals("http://localhost:" + server.port() + "/app/ipnodes?osfmId=demo&sessionId=s2&parent=3"
                        + "&textSearch=core+router&server2server=&searchType=personal&dfsSearch=true"
                        + "&severity=Critical&severity=Restricted",
                manager("s2").buildIpNodesUrl(search));
        assertTrue(SessionManager.getInstance(context()).buildIpNodesUrl(new Bundle()).endsWith("&searchType=ip"));
    }

    @Test
    public void urlsNeedASession() {
        SessionManager manager = manager(null);
        // A null bundle still gives ApiException rather than a NullPointerException, so the
        // session check comes before the bundle is read.
        assertThrows(ApiException.class, () -> manager.buildEventsUrl(null));
        assertThrows(ApiException.class, manager::buildChartsUrl);
    }

    @Test
    public void timeoutOutsideItsRangeIsRefusedWithoutLogout() {
        manager("s3");
        // The timeout preference is a string in seconds; 1000 is past the upper bound of 999, so
        // the fetch is refused with a message naming the range.
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("connectionTimeout", "1000").commit();

        ApiException refused = assertThrows(ApiException.class,
                () -> HttpUtil.fetchUrl("http://localhost:" + server.port() + "/app/charts"));
        assertEquals("Timeout out of range (3s - 999s)", refused.getMessage());
        assertFalse(refused.requiresLogout());
    }

    @Test
    public void onlyAnUnreachableServerRequiresALogout() throws Exception {
        String base = "http://localhost:" + server.port();
        // An error reply from a reachable server, here for a path it does not serve, keeps the
        // session.
        assertFalse(assertThrows(ApiException.class, () -> HttpUtil.fetchUrl(base + "/missing")).requiresLogout());

        manager("s4");
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("connectionTimeout", "3").commit();
        // This socket is bound but never answers, so the 3-second timeout, the lowest allowed,
        // runs out and gives "Connection timeout", again without logout.
        try (ServerSocket silent = new ServerSocket(0)) {
            ApiException timeout = assertThrows(ApiException.class,
                    () -> HttpUtil.fetchUrl("http://localhost:" + silent.getLocalPort() + "/app/charts"));
            assertEquals("Connection timeout", timeout.getMessage());
            assertFalse(timeout.requiresLogout());
        }

        // Only the refused connection to the stopped server sets requiresLogout.
        server.stop();
        assertTrue(assertThrows(ApiException.class, () -> HttpUtil.fetchUrl(base + "/app/charts")).requiresLogout());
    }

    @Test
    public void concurrentFetchesEachGetTheirOwnAnswer() throws Exception {
        HttpServer letters = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        letters.createContext("/", exchange -> {
            // Each reply is the request's letter repeated 50,000 times, so replies read at the
            // same time would differ visibly if they were ever mixed up.
            byte[] body = exchange.getRequestURI().getPath().substring(1).repeat(50_000).getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // The server gets four threads of its own so requests are served in parallel.
        letters.setExecutor(Executors.newFixedThreadPool(4));
        letters.start();
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<Future<Boolean>> same = new ArrayList<>();
        // 200 fetches alternate between a and b on four client threads; each future compares its
        // body with its own letter.
        for (int i = 0; i < 200; i++) {
            String letter = i % 2 == 0 ? "a" : "b";
            same.add(pool.submit(() -> letter.repeat(50_000).equals(
                    HttpUtil.fetchUrl("http://localhost:" + letters.getAddress().getPort() + "/" + letter))));
        }
        for (Future<Boolean> answer : same) {
            assertTrue(answer.get());
        }
        pool.shutdown();
        letters.stop(0);
    }
}
