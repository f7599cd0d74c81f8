/*
 * Option menu ids for the event list, login and object list screens.
 */
package res;

import de.selvavel.mgmt.android.ui.R;

/**
 * Ids of the option menus.
 */
public abstract class MenuRes {
    public static int eventList = R.menu.event_list;
    public static int login = R.menu.login;
    public static int objectList = R.menu.object_list;
}
