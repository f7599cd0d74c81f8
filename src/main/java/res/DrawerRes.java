/*
 * Drawable ids for the navigation drawer's icon and shadow.
 */
package res;

import de.selvavel.mgmt.android.ui.R;

/**
 * Ids of the navigation drawer's art.
 */
public abstract class DrawerRes {
    public static int drawerIcon = R.drawable.drawer_icon;
    public static int drawerShadow = R.drawable.drawer_shadow;
}
