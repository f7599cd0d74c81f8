/*
 * Hosts the fragment screens behind a navigation drawer and an options menu. Drawer entries start
 * other activities or log out, while the search menu items show a FilterFragment or
 * EventSearchFragment prefilled from the last search bundles. The Navigator methods either reload
 * an existing list fragment or open a new one, and onClickEvent dispatches clicks by view tags to
 * the open methods, which all go through showFragment. The search bundles survive recreation
 * through the saved instance state. LogoutReceiver, created in onCreate and unregistered in
 * onDestroy, finishes the activity when a logout broadcast arrives.
 */
package app.events.ui;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.legacy.app.ActionBarDrawerToggle;

import app.net.SessionManager;
import res.DrawerRes;
import res.LayoutRes;
import res.ViewIds;
import de.selvavel.mgmt.android.models.EventItem;
import de.selvavel.mgmt.android.ui.EventActivity;
import de.selvavel.mgmt.android.ui.LoginActivity;
import de.selvavel.mgmt.android.ui.NodeActivity;
import de.selvavel.mgmt.android.ui.OverviewActivity;
import de.selvavel.mgmt.android.ui.SettingsActivity;

/**
 * 
 * Base activity with a navigation drawer that shows the search, list and
 * detail fragments.
 * 
 * 
 */
public abstract class MainActivity extends FragmentActivity implements View.OnClickListener, Navigator {

    /**
     * The drawer panel that closeDrawer closes.
     */
    private View drawerContent;

    private DrawerLayout drawerLayout;

    private FragmentManager fragmentManager;

    /**
     * Created in onCreate after the drawer layout; onPostCreate, onConfigurationChanged and
     * onOptionsItemSelected all use it.
     */
    private DrawerToggle drawerToggle;

    /**
     * Drawer entries. A selected state marks the last chosen entry and is cleared on every
     * navigation click and in onPause.
     */
    View navOverview;

    View navNodes;

    View navEvents;
    private View navLogout;
    private View navSettings;
    private LogoutReceiver logoutReceiver;
    /**
     * Last filter bundles for object and event searches. They start empty, become the arguments of
     * new search fragments, are replaced by showObjectList and showEventList, and are restored in
     * onCreate.
     */
    Bundle objectSearchArgs = new Bundle();

    Bundle eventSearchArgs = new Bundle();

    /**
     * Registers itself in its constructor, so creating it subscribes this activity, and onDestroy
     * unregisters it. Each logout broadcast it receives finishes this activity.
     */
    private class LogoutReceiver extends BroadcastReceiver {
        LogoutReceiver() {
            IntentFilter filter = new IntentFilter();
            filter.addAction("de.selvavel.mgmt.android.ACTION_LOGOUT");
            // Not exported, so broadcasts from other apps do not reach it.
            registerReceiver(this, filter, RECEIVER_NOT_EXPORTED);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    }
    /**
     * Toggle to handle the app icon touch
     */
    private class DrawerToggle extends ActionBarDrawerToggle {
        /**
         * Uses the drawer icon and sets up the action bar home button; it must be built after the
         * drawer layout is found, since it registers itself as that layout's listener.
         */
        DrawerToggle(MainActivity main, DrawerLayout drawerLayout) {
            super(main, drawerLayout, DrawerRes.drawerIcon,
                    0, 0);

            configureActionBar(main, drawerLayout);
        }

        /*
         * Show the home button and register this toggle as listener of the
         * drawer.
         */
        private void configureActionBar(MainActivity main,
                DrawerLayout drawerLayout) {
            ActionBar actionBar = main.getActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            // Registering the toggle as the drawer listener is what makes the open and close
            // callbacks below run; it replaces any listener set before.
            drawerLayout.setDrawerListener(this);
        }

        @Override
        public void onDrawerClosed(View view) {
            // Forces the options menu to be prepared again after each close and open.
            MainActivity.this.invalidateOptionsMenu();
        }

        @Override
        public void onDrawerOpened(View drawerView) {
            MainActivity.this.invalidateOptionsMenu();
        }
    }

    private DrawerLayout initDrawer(int drawerLayoutId) {
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(drawerLayoutId);
        // The id must name a DrawerLayout in the content view, since the result is used directly.
        drawerLayout.setDrawerShadow(DrawerRes.drawerShadow,
                GravityCompat.START);
        return drawerLayout;
    }

    /**
     * Registers this activity as click listener of a navigation drawer entry
     * 
     * @param viewId
     *            ID of the navigation drawer entry
     * @return the view corresponding to the viewId
     */
    private View bindNavItem(int viewId) {
        View v = findViewById(viewId);
        // The id must exist in the content view set in onCreate. All entries share onClick, which
        // tells them apart by id.
        v.setOnClickListener(this);
        return v;
    }

    /**
     * Deselects all navigation entries
     */
    private void clearNavSelection() {
        navOverview.setSelected(false);
        navNodes.setSelected(false);
        navEvents.setSelected(false);
        navLogout.setSelected(false);
        navSettings.setSelected(false);
    }

    /**
     * Clears the subtitle of the activity
     */
    private void clearSubtitle() {
        getActionBar().setSubtitle(null);
    }

    /**
     * Activates a fragment on the fragment container
     * 
     * @param fragment
     *            the fragment to activate
     * @param tag
     *            a tag for the fragment used as an identifier for retrieval
     *            from the fragment manager
     * @param returnable
     *            true if the fragment may be closed by the back button
     */
    private void showFragment(Fragment fragment, String tag, boolean returnable) {
        // replace removes the fragment currently in the content frame. When returnable, the
        // transaction goes on the back stack so Back restores the previous fragment;
        // EventSearchFragment pops this entry when its search runs.
        FragmentTransaction transaction = fragmentManager.beginTransaction()
                    .replace(ViewIds.contentFrame, fragment, tag);
        if (returnable) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    /**
     * Starts the event activity.
     */
    private void openEvents() {
        Intent intent = new Intent(this, EventActivity.class);
        startActivity(intent);
    }

    /**
     * Logout of the current session
     */
    private void logout() {
        SessionManager.getInstance(this).logout();
        Intent logInIntent = new Intent(getApplicationContext(), LoginActivity.class);
        // Clears activities above an existing LoginActivity in the task. The broadcast below
        // reaches the logout receivers of open instances, and finish ends this one.
        logInIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(logInIntent);

        Intent logoutIntent = new Intent();
        // Limits delivery of the broadcast to the package set here.
        logoutIntent.setPackage("de.selvavel.mgmt.android.ui");
        logoutIntent.setAction("de.selvavel.mgmt.android.ACTION_LOGOUT");
        sendBroadcast(logoutIntent);
        finish();
    }

    /**
     * Activates the node view activity
     */
    private void openNodes() {
        Intent intent = new Intent(this, NodeActivity.class);
        this.startActivity(intent);
    }

    /**
     * Activates the overview activity.
     */
    private void openOverview() {
        Intent intent = new Intent(this, OverviewActivity.class);
        startActivity(intent);
    }

    /**
     * Starts the settings activity to edit the application settings.
     */
    private void openSettings() {
        Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
        startActivity(intent);
    }

    /**
     * Closes the navigation drawer
     */
    protected void closeDrawer() {
        // Does nothing until onCreate has set up the drawer.
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(drawerContent);
        }
    }

    /**
     * opens the event detail fragment
     * 
     * @param arg
     *            bundle with arguments for the fragment
     */
    public void openEventDetail(Bundle arg) {
        Fragment f = new EventDetailFragment();
        f.setArguments(arg);
        // With a null argument bundle the fragment replaces the current one without a back-stack
        // entry; with arguments, Back returns to the previous screen. The other open methods
        // follow the same rule.
        showFragment(f, "evtdet", arg != null);
    }

    /**
     * Opens the event list fragment
     * 
     * @param arg
     *            bundle with arguments for the fragment
     */
    public void openEventList(Bundle arg) {
        Fragment f = new EventListFragment();
        f.setArguments(arg);
        showFragment(f, "evtlist", arg != null);
    }

    /**
     * Opens the object details fragment
     * 
     * @param arg
     *            bundle with arguments for the fragment
     */
    public void openObjectDetail(Bundle arg) {
        Fragment f = new ObjectDetailsFragment();
        f.setArguments(arg);
        showFragment(f, "objdet", arg != null);
    }

    /**
     * Opens the event list fragment to display the events of an object
     * 
     * @param arg
     *            bundle with arguments for the fragment
     */
    public void openObjectEventList(Bundle arg) {
        Fragment f = new EventListFragment();
        f.setArguments(arg);
        // Uses its own tag, so showEventList does not find and reload this per-object list.
        showFragment(f, "obevlist", arg != null);
    }

    /**
     * Opens the object list fragment
     * 
     * @param arg
     *            bundle with arguments for the fragment
     */
    public void openObjectList(Bundle arg) {
        Fragment fragment = new ObjectListFragment();
        fragment.setArguments(arg);
        showFragment(fragment, "oblist", arg != null);
    }

    @Override
    public void showEventList(Bundle bundle) {
        // The bundle is stored first, so the next search fragment opens with it. An event list
        // already held under evtlist is reloaded in place; otherwise a new one is opened, and it
        // goes on the back stack if the bundle is non-null.
        Fragment eventsFragment = fragmentManager.findFragmentByTag("evtlist");
        eventSearchArgs = bundle;
        if (eventsFragment == null) {
            openEventList(bundle);
        } else {
            ((EventListFragment) eventsFragment).reload(bundle);

        }
    }

    @Override
    public void showObjectList(Bundle bundle) {
        // Same pattern for object searches: the list tagged oblist applies the new search, or else
        // a new object list is opened.
        Fragment objectsFragment = fragmentManager.findFragmentByTag("oblist");
        objectSearchArgs = bundle;
        if (objectsFragment == null) {
            openObjectList(bundle);
        } else {
            ((ObjectListFragment) objectsFragment).applySearch(bundle);
        }
    }

    @Override
    public void onClick(View v) {
        // Each click first deselects all entries and clears the subtitle; then the clicked entry
        // is marked selected and the drawer is closed. Logout returns early because it finishes
        // this activity.
        clearNavSelection();
        clearSubtitle();
        int id = v.getId();
        if (id == ViewIds.navOverview) {
            openOverview();
        } else if (id == ViewIds.navNodes) {
            openNodes();
        } else if (id == ViewIds.navEvents) {
            openEvents();
        } else if (id == ViewIds.navSettings) {
            openSettings();
        } else if (id == ViewIds.navLogout) {
            logout();
            return;
        }
        v.setSelected(true);
        closeDrawer();
    }

    public void onClickEvent(View v) {
        clearSubtitle();
        // The tagType tag picks the action: 0 event list, 1 object list, 2 object detail, 3 event
        // detail. Views with no type or another value do nothing beyond clearing the subtitle.
        Integer cmd = (Integer) v.getTag(ViewIds.tagType);
        if (cmd != null) {
            switch (cmd) {
            case 0: {
                Integer eventId = (Integer) v.getTag(ViewIds.tagEventId);
                Integer objectId = (Integer) v.getTag(ViewIds.tagObjectId);
                String label = (String) v.getTag(ViewIds.tagLabel);
                Bundle args = new Bundle();

                // An event id takes precedence over an object id. With neither, a prepared bundle
                // from the view tag is used, and without that nothing opens.
                if (eventId != null) {
                    args.putInt("eventId", eventId);
                    openEventList(args);
                } else if (objectId != null) {
                    args.putInt("objectId", objectId.intValue());
                    args.putString("subtitle", label);
                    openObjectEventList(args);
                } else {
                    args = (Bundle) v.getTag(ViewIds.tagBundle);
                    if (args != null) {
                        openEventList(args);
                    }
                }
                break;
            }
            case 1: {
                Integer objectId = (Integer) v.getTag(ViewIds.tagObjectId);
                String label = (String) v.getTag(ViewIds.tagLabel);
                // An object id opens a list for that object with its label as name; otherwise a
                // prepared bundle tag is used, if present.
                if (objectId != null) {
                    Bundle details = new Bundle();
                    details.putInt("objectId", objectId);
                    details.putString("objectName", label);
                    openObjectList(details);
                } else {
                    Bundle expand = (Bundle) v.getTag(ViewIds.tagBundle);
                    if (expand != null) {
                        openObjectList(expand);
                    }
                }
                break;
            }
            case 2: {
                Integer objectId = (Integer) v.getTag(ViewIds.tagObjectId);
                String label = (String) v.getTag(ViewIds.tagLabel);
                if (objectId != null) {
                    Bundle details = new Bundle();
                    details.putInt("objectId", objectId);
                    details.putString("objectName", label);
                    openObjectDetail(details);
                }
                break;
            }
            case 3: {
                EventItem item = (EventItem) v.getTag(ViewIds.tagEvent);
                if (item != null) {
                    Bundle details = new Bundle();
                    // The event item itself is passed as a Parcelable under eventItem.
                    details.putParcelable("eventItem", item);
                    openEventDetail(details);
                }
                break;
            }
            }
        }
    }

    /**
     * Handles a configuration change by propagating it to the drawer toggle.
     * 
     * @param newConfig
     *            the Configuration object representing the new device
     *            configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle is given every configuration change so it can update its indicator.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The search bundles are restored before any fragment can be opened, so the search menus
        // reopen with the last filters.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("evtsearch")) {
                eventSearchArgs = savedInstanceState.getBundle("evtsearch");
            }
            if (savedInstanceState.containsKey("objsearch")) {
                objectSearchArgs = savedInstanceState.getBundle("objsearch");
            }

        }
        // Must come before setContentView, as the framework requires for window features; it
        // enables the progress indicator that EventSearchFragment turns off.
        requestWindowFeature(android.view.Window.FEATURE_INDETERMINATE_PROGRESS);
        // Constructing the receiver registers it, and onDestroy relies on that to unregister it.
        logoutReceiver = new LogoutReceiver();
        setContentView(LayoutRes.activityMain);
        fragmentManager = getSupportFragmentManager();
        drawerContent = findViewById(ViewIds.drawerContent);
        navOverview = bindNavItem(ViewIds.navOverview);
        navEvents = bindNavItem(ViewIds.navEvents);
        navNodes = bindNavItem(ViewIds.navNodes);
        navLogout = bindNavItem(ViewIds.navLogout);
        navSettings = bindNavItem(ViewIds.navSettings);
        drawerLayout = initDrawer(ViewIds.drawerLayout);
        // Needs drawerLayout from the line above, since the toggle registers itself as its
        // listener and configures the action bar.
        drawerToggle = new DrawerToggle(this, drawerLayout);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(logoutReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        closeDrawer();
        // closeDrawer runs first for every item, including the home press that the toggle then
        // consumes.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        if (ViewIds.menuObjectSearch == item.getItemId()) {
            // A search fragment still held by the manager under its tag is reused with its current
            // arguments, while a new one gets the last stored search bundle. Either way it goes on
            // the back stack.
            Fragment objFragment = fragmentManager.findFragmentByTag("objsearch");
            if (objFragment == null) {
                objFragment = new FilterFragment();
                objFragment.setArguments(objectSearchArgs);
            }
            showFragment(objFragment, "objsearch", true);

        }
        if (ViewIds.menuEventSearch == item.getItemId()) {
            Fragment evFragment = fragmentManager.findFragmentByTag("evtsearch");
            if (evFragment == null) {
                evFragment = new EventSearchFragment();
                evFragment.setArguments(eventSearchArgs);
            }
            showFragment(evFragment, "evtsearch", true);
        }

        // Falls through to the default handling even after a search fragment is shown.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Same effect as clearNavSelection, so no entry stays marked when the user returns.
        this.navOverview.setSelected(false);
        this.navNodes.setSelected(false);
        this.navEvents.setSelected(false);
        this.navLogout.setSelected(false);
        this.navSettings.setSelected(false);
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Skips a bundle that showEventList or showObjectList set to null.
        if (eventSearchArgs != null) {
            outState.putBundle("evtsearch", eventSearchArgs);
        }
        if (objectSearchArgs != null) {
            outState.putBundle("objsearch", objectSearchArgs);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Titles go to the framework action bar; the default window title handling is not called.
        getActionBar().setTitle(title);
    }

}
