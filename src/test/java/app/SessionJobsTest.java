/*
 * Drives the login, settings, navigation drawer and logout screens under Robolectric against the
 * test server inherited from ServerTest, checking what each screen stores, shows and starts. Tests
 * begin from a filled login form via submitLogin, or from a session set up by logIn or
 * storeSession, then follow each started activity with startNext. Results that arrive after a
 * click has returned are awaited with waitUntil, while work posted to the looper is run with
 * idleFor(0). The settings tests share openSettingsFromLogin and click, which invoke a
 * preference's click listener directly instead of going through the preference screen.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.ListFragment;

import app.net.SessionManager;

import de.duenndns.ssl.MemorizingTrustManager;
import de.selvavel.mgmt.android.ui.EventActivity;
import de.selvavel.mgmt.android.ui.LoginActivity;
import de.selvavel.mgmt.android.ui.NodeActivity;
import de.selvavel.mgmt.android.ui.OverviewActivity;
import de.selvavel.mgmt.android.ui.R;
import de.selvavel.mgmt.android.ui.SettingsActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import res.ViewIds;

public class SessionJobsTest extends ServerTest {
    /**
     * PEM text of one X.509 certificate; the certificate test parses it with CertificateFactory
     * and stores it under the alias "test.example", so it only has to stay parseable.
     */
    private static final String CERTIFICATE = "-----BEGIN CERTIFICATE-----\n"
            + "MIIBRzCB7aADAgECAghfTEZRVfeR8zAKBggqhkjOPQQDAjAXMRUwEwYDVQQDEwx0\n"
            + "ZXN0LmV4YW1wbGUwIBcNMjYxMjE2MDMxNDIwWhgPMjEyNjExMjIwMzE0MjBaMBcx\n"
            + "FTATBgNVBAMTDHRlc3QuZXhhbXBsZTBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IA\n"
            + "BNsW1F5Y7U2xZClwVfwP11q1iakxmTQtyLcOmmatFMWnoe71QdgsO7qEeORIRFhc\n"
            + "iDVkiS3u21uNljVfz8zIECqjITAfMB0GA1UdDgQWBBRRPruHcxy47LrfPkTjEHCG\n"
            + "dHpsBjAKBggqhkjOPQQDAgNJADBGAiEAg3nMyRda1CqidyuZws+An6fOItOSJJar\n"
            + "wAdhmBvHIHECIQCKeRnc9GsHA/v5IDA/12jjcio50Rb2iSSbzfEU5YILvA==\n"
            + "-----END CERTIFICATE-----\n";

    /**
     * Every field gets a fixed value except the one with id certificateEdit, which receives the
     * argument. The port comes from the running test server so the request reaches it. As the
     * tests below show, that server accepts "secret" and answers "wrong" with LOGIN_FAILED.
     */
    private LoginActivity submitLogin(String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(ViewIds.usernameEdit)).setText("localhost");
        ((EditText) login.findViewById(ViewIds.portEdit)).setText(String.valueOf(server.port()));
        ((EditText) login.findViewById(ViewIds.serverEdit)).setText("demo");
        ((EditText) login.findViewById(ViewIds.passwordEdit)).setText("admin");
        ((EditText) login.findViewById(ViewIds.certificateEdit)).setText(password);
        ((CheckBox) login.findViewById(ViewIds.useSslCheckBox)).setChecked(false);
        // The click is made before returning, so callers must wait for the outcome themselves.
        login.findViewById(ViewIds.loginButton).performClick();
        return login;
    }

    @Test
    public void loginStoresTheSessionAndOpensTheOverview() throws Exception {
        LoginActivity login = submitLogin("secret");
        // The activity finishes only on a successful answer, so waiting on isFinishing covers the
        // whole login request.
        waitUntil(login::isFinishing);

        OverviewActivity overview = startNext(login, OverviewActivity.class);
        ListFragment charts = (ListFragment) overview.getSupportFragmentManager().findFragmentByTag("overview");
        // The server offers two charts, so a count of 2 means the overview's list has finished
        // loading.
        waitUntil(() -> charts.getListAdapter().getCount() == 2);
        assertNotNull(storedSessionId());
        // The id saved in preferences and the one held by the SessionManager singleton must agree
        // after login.
        assertEquals(storedSessionId(), SessionManager.getInstance(context()).getSessionId());
    }

    @Test
    public void failedLoginShowsTheServersAnswerOrTheErrorAndKeepsTheForm() throws Exception {
        LoginActivity login = submitLogin("wrong");
        // The progress dialog is the latest one while the request runs, so its replacement marks
        // the arrival of the answer dialog.
        waitUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));

        // The server's response code is shown as the message, unchanged.
        assertEquals("LOGIN_FAILED", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(login.isFinishing());
        assertNull(storedSessionId());

        // With the server stopped, the second attempt fails at the connection, and the generic
        // message replaces a server code.
        server.stop();
        login.findViewById(ViewIds.loginButton).performClick();
        waitUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals("Unable to connect.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(login.isFinishing());

        ((EditText) login.findViewById(ViewIds.portEdit)).setText("");
        // No wait follows this click, so an empty port is rejected before any request and the
        // dialog appears synchronously, quoting the empty input.
        login.findViewById(ViewIds.loginButton).performClick();
        assertEquals("Invalid port \"\".", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(login.isFinishing());
    }

    @Test
    public void storedSessionGoesStraightToTheOverview() {
        storeSession("stored");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // With a stored session the login form finishes during setup and hands over to the
        // overview.
        assertTrue(login.isFinishing());
        startNext(login, OverviewActivity.class);
    }

    /**
     * Settings are reached from the login screen's options menu, so these tests need no session.
     */
    private SettingsActivity openSettingsFromLogin() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.onOptionsItemSelected(new RoboMenuItem(ViewIds.menuSettings));
        return startNext(login, SettingsActivity.class);
    }

    /**
     * The listener is called directly, and idleFor(0) then runs whatever it posted, such as
     * showing a dialog.
     */
    private static void click(SettingsActivity settings, String key) {
        Preference preference = settings.findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        idleFor(0);
    }

    @Test
    public void settingsCheckTheTimeoutAndSetHttpUtils() {
        // The value is written before settings open, so the check happens while the screen loads.
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("connectionTimeout", "2").commit();
        SettingsActivity settings = openSettingsFromLogin();
        EditTextPreference timeout = (EditTextPreference) settings.findPreference("connectionTimeout");

        // The stored value "2" is rejected with a toast and replaced by "30", and the summary is
        // that value with "s" appended.
        assertEquals(context().getString(R.string.invalidTimeoutMessage, "2"), ShadowToast.getTextOfLatestToast());
        assertEquals("30", timeout.getText());
        assertEquals("30s", timeout.getSummary().toString());

        timeout.setText("45");
        assertEquals("45s", timeout.getSummary().toString());
        // An accepted value is passed on to SessionManager as an int number of seconds.
        assertEquals(45, SessionManager.getInstance(context()).getConnectionTimeout());

        // A value beyond int range falls back to "30", not to the previously accepted "45".
        timeout.setText("99999999999");
        assertEquals("30", timeout.getText());
    }

    @Test
    public void settingsListShowAndRemoveKeptCertificates() throws Exception {
        // Builds an in-memory keystore holding the one certificate and writes it, with the
        // MemorizingTrustManager key store password, to sslkeys.bks in the app's "private"
        // directory before settings open, so the screen finds an entry to list.
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(null, null);
        keyStore.setCertificateEntry("test.example", CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(CERTIFICATE.getBytes(StandardCharsets.US_ASCII))));
        try (FileOutputStream out = new FileOutputStream(new File(context().getDir("private", 0), "sslkeys.bks"))) {
            keyStore.store(out, MemorizingTrustManager.KEY_STORE_PASSWORD);
        }
        SettingsActivity settings = openSettingsFromLogin();

        click(settings, "mngCerts");
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // The chooser lists one alias per kept certificate.
        Adapter aliases = shadowOf(chooser).getAdapter();
        assertEquals(1, aliases.getCount());
        assertEquals("test.example", aliases.getItem(0));

        // Choosing an entry opens its details dialog, whose negative button removes the
        // certificate.
        shadowOf(chooser).clickOnItem(0);
        idleFor(0);
        AlertDialog details = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context().getString(R.string.certificateDetailsTitle), shadowOf(details).getTitle().toString());
        details.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idleFor(0);

        // The latest dialog's list is now empty.
        assertEquals(0, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getAdapter().getCount());
        // A new trust manager reads the stored certificates again, which shows that the removal
        // reached the keystore file.
        assertFalse(new MemorizingTrustManager(context()).getCertificates().hasMoreElements());
    }

    @Test
    public void settingsShowLicencesVersionAndPrivacyPolicy() throws Exception {
        SettingsActivity settings = openSettingsFromLogin();

        click(settings, "licenses");
        AlertDialog licences = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context().getString(R.string.licensesTitle), shadowOf(licences).getTitle().toString());
        // The licences dialog shows a WebView loading the bundled asset, and the asset itself is
        // checked for content.
        WebView page = (WebView) shadowOf(licences).getView();
        assertEquals("file:///android_asset/licenses.html", shadowOf(page).getLastLoadedUrl());
        assertTrue(new String(context().getAssets().open("licenses.html").readAllBytes()).contains("Apache"));

        // The version summary starts with "1.0" followed by a newline.
        assertTrue(settings.findPreference("version").getSummary().toString().startsWith("1.0\n"));

        click(settings, "privacy_policy");
        // The privacy policy entry starts an ACTION_VIEW intent whose data is the URL string
        // resource.
        Intent view = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(context().getString(R.string.privacyPolicyUrl), view.getDataString());
    }

    @Test
    public void drawerEntriesOpenTheirScreensAndTheOwnEntryReturnsToTheFirstFragment() throws Exception {
        logIn();
        NodeActivity nodes = Robolectric.buildActivity(NodeActivity.class).setup().get();

        // Each drawer entry starts its activity; startNext takes that intent, so the later null
        // check sees only new starts.
        nodes.findViewById(ViewIds.navOverview).performClick();
        startNext(nodes, OverviewActivity.class);
        nodes.findViewById(ViewIds.navEvents).performClick();
        startNext(nodes, EventActivity.class);
        nodes.findViewById(ViewIds.navSettings).performClick();
        startNext(nodes, SettingsActivity.class);

        Bundle details = new Bundle();
        details.putInt("objectId", 1);
        // Opening an object's detail pushes one back stack entry on top of the first fragment.
        nodes.openObjectDetail(details);
        idleFor(0);
        assertEquals(1, nodes.getSupportFragmentManager().getBackStackEntryCount());
        // The drawer entry for the current screen pops the back stack to the first fragment
        // instead of starting NodeActivity again.
        nodes.findViewById(ViewIds.navNodes).performClick();
        idleFor(0);
        assertEquals(0, nodes.getSupportFragmentManager().getBackStackEntryCount());
        assertNull(shadowOf(nodes).getNextStartedActivity());
    }

    @Test
    public void logoutEndsTheSessionAndFinishesEveryScreen() throws Exception {
        String sessionId = logIn();
        // A second screen is opened separately to show that logging out from one screen also
        // finishes the others.
        OverviewActivity overview = Robolectric.buildActivity(OverviewActivity.class).setup().get();
        EventActivity events = Robolectric.buildActivity(EventActivity.class).setup().get();

        events.findViewById(ViewIds.navLogout).performClick();
        waitUntil(() -> storedSessionId() == null);

        startNext(events, LoginActivity.class);
        assertTrue(overview.isFinishing());
        assertTrue(events.isFinishing());
        // The old session id is refused by the server afterwards, so logout ended it there as
        // well.
        assertTrue(askServer("charts?sessionId=" + sessionId).contains("INVALID_SESSION"));
    }

    @Test
    public void refusedSessionShowsTheMessageAndLogsOut() throws Exception {
        // A session the server does not know makes the first request fail.
        storeSession("unknown-to-the-server");
        EventActivity events = Robolectric.buildActivity(EventActivity.class).setup().get();
        waitUntil(events::isFinishing);

        // The refusal code is shown as a toast, a logout broadcast is sent and login is started.
        assertEquals("INVALID_SESSION", ShadowToast.getTextOfLatestToast());
        assertLogoutBroadcastNamesNoComponent();
        startNext(events, LoginActivity.class);
    }
}
