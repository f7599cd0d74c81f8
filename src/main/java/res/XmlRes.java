/*
 * Ids of the XML preference screens about and security.
 */
package res;

import de.selvavel.mgmt.android.ui.R;

/**
 * Ids of the preference screens.
 */
public abstract class XmlRes {
    public static int about = R.xml.about;
    public static int security = R.xml.security;
}
