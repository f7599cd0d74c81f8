/*
 * Robolectric test that gets the launcher activity from the package manager, as a home screen
 * would, and starts it with that intent. It checks that the activity is the login screen, with its
 * username field and its Login button.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;

import de.selvavel.mgmt.android.ui.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import res.ViewIds;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launcherIntentOpensTheLoginForm() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Uses the launch intent declared for the package, so the test follows a change of
        // launcher activity without naming one.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives the activity through create, start and resume, so the views exist before
        // they are looked up.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        assertEquals(LoginActivity.class, activity.getClass());
        assertNotNull(activity.findViewById(ViewIds.usernameEdit));
        assertEquals("Login", ((Button) activity.findViewById(ViewIds.loginButton)).getText().toString());
    }
}
