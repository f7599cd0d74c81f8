package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.preference.PreferenceManager;

import app.ServerTest;

import exception.ApiException;

import java.net.ServerSocket;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

public class SessionRulesTest extends ServerTest {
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
        search.putBoolean("sevMajar", true);
        search.putBoolean("sevUnset", true);
        search.putBoolean("sevNormal", false);
        search.putBoolean("evtCorrelated", true);
        search.putInt("evtState", 2);
        search.putLong("evtFromDate", new GregorianCalendar(2026, Calendar.MARCH, 4, 5, 6, 7).getTimeInMillis());
        search.putString("evtTextSearch", "link down");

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

        assertEquals("http://localhost:" + server.port() + "/app/ipnodes?osfmId=demo&sessionId=s2&parent=3"
                        + "&textSearch=core+router&server2server=&searchType=personal&dfsSearch=true"
                        + "&severity=Critical&severity=Restricted",
                manager("s2").buildIpNodesUrl(search));
        assertTrue(SessionManager.getInstance(context()).buildIpNodesUrl(new Bundle()).endsWith("&searchType=ip"));
    }

    @Test
    public void urlsNeedASession() {
        SessionManager manager = manager(null);
        assertThrows(ApiException.class, () -> manager.buildEventsUrl(null));
        assertThrows(ApiException.class, manager::buildChartsUrl);
    }

    @Test
    public void timeoutOutsideItsRangeIsRefusedWithoutLogout() {
        manager("s3");
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("connectionTimeout", "1000").commit();

        ApiException refused = assertThrows(ApiException.class,
                () -> HttpUtil.fetchUrl("http://localhost:" + server.port() + "/app/charts"));
        assertEquals("Timeout out of range (3s - 999s)", refused.getMessage());
        assertFalse(refused.requiresLogout());
    }

    @Test
    public void onlyAnUnreachableServerRequiresALogout() throws Exception {
        String base = "http://localhost:" + server.port();
        assertFalse(assertThrows(ApiException.class, () -> HttpUtil.fetchUrl(base + "/missing")).requiresLogout());

        manager("s4");
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("connectionTimeout", "3").commit();
        try (ServerSocket silent = new ServerSocket(0)) {
            ApiException timeout = assertThrows(ApiException.class,
                    () -> HttpUtil.fetchUrl("http://localhost:" + silent.getLocalPort() + "/app/charts"));
            assertEquals("Connection timeout", timeout.getMessage());
            assertFalse(timeout.requiresLogout());
        }

        server.stop();
        assertTrue(assertThrows(ApiException.class, () -> HttpUtil.fetchUrl(base + "/app/charts")).requiresLogout());
    }
}
