/*
 * Holds one node's values and picks its icon id. The static getNodeIconId first sorts the icon
 * type string into a family by prefix or suffix, then picks that family's icon for the numeric
 * status. The instance form feeds it the node's own status and an icon type that is never null.
 * The label may hold several lines joined by a literal backslash-n, and getLabel keeps only the
 * first.
 */
package de.selvavel.mgmt.android.models;

import res.IconRes;

public class NodeItem {
    private int children;
    private String icontype;
    private String label;
    private int objectid;
    private String objectname;
    private String parentLabel;
    private String server2server;
    private String status;
    private int statusint;

    /**
     * getIcontype turns a null type into an empty string, which the static method needs because it
     * calls string methods on it; an empty type falls through to the generic icons.
     */
    public int getNodeIconId() {
        return getNodeIconId(getStatusint(), getIcontype());
    }

    /**
     * Tests run top to bottom and the first match wins, so a type such as Network:WWW gets a
     * network icon, not a WWW one. Status codes 1 to 6 pick the matching icon in every family;
     * other codes get the family default, and only the System family also maps 0. Example: type
     * Card:X with status 7 gives cardStatusDefault.
     */
    public static int getNodeIconId(int statusCode, String iconType) {
        int iconId;
        if (iconType.startsWith("Network:")) {
            switch (statusCode) {
                case 1:
                    iconId = IconRes.networkStatus1;
                    break;
                case 2:
                    iconId = IconRes.networkStatus2;
                    break;
                case 3:
                    iconId = IconRes.networkStatus3;
                    break;
                case 4:
                    iconId = IconRes.networkStatus4;
                    break;
                case 5:
                    iconId = IconRes.networkStatus5;
                    break;
                case 6:
                    iconId = IconRes.networkStatus6;
                    break;
                default:
                    iconId = IconRes.defaultNodeIcon;
            }
        } else if (iconType.endsWith("WWW")) {
            switch (statusCode) {
                case 1:
                    iconId = IconRes.wwwStatus1;
                    break;
                case 2:
                    iconId = IconRes.wwwStatus2;
                    break;
                case 3:
                    iconId = IconRes.wwwStatus3;
                    break;
                case 4:
                    iconId = IconRes.wwwStatus4;
                    break;
                case 5:
                    iconId = IconRes.wwwStatus5;
                    break;
                case 6:
                    iconId = IconRes.wwwStatus6;
                    break;
                default:
                    // Unknown codes reuse the status 1 icon, as this family has no separate
                    // default.
                    iconId = IconRes.wwwStatus1;
            }
        } else if (iconType.endsWith("Event")) {
            switch (statusCode) {
                case 1:
                    iconId = IconRes.eventStatus1;
                    break;
                case 2:
                    iconId = IconRes.eventStatus2;
                    break;
                case 3:
                    iconId = IconRes.eventStatus3;
                    break;
                case 4:
                    iconId = IconRes.eventStatus4;
                    break;
                case 5:
                    iconId = IconRes.eventStatus5;
                    break;
                case 6:
                    iconId = IconRes.eventStatus6;
                    break;
                default:
                    iconId = IconRes.eventStatusDefault;
            }
        } else if (iconType.startsWith("Card:")) {
            switch (statusCode) {
                case 1:
                    iconId = IconRes.cardStatus1;
                    break;
                case 2:
                    iconId = IconRes.cardStatus2;
                    break;
                case 3:
                    iconId = IconRes.cardStatus3;
                    break;
                case 4:
                    iconId = IconRes.cardStatus4;
                    break;
                case 5:
                    iconId = IconRes.cardStatus5;
                    break;
                case 6:
                    iconId = IconRes.cardStatus6;
                    break;
                default:
                    iconId = IconRes.cardStatusDefault;
            }
        } else if (iconType.startsWith("SNMP:") || iconType.endsWith(":SSMAS")) {
            switch (statusCode) {
                case 1:
                    iconId = IconRes.snmpStatus1;
                    break;
                case 2:
                    iconId = IconRes.snmpStatus2;
                    break;
                case 3:
                    iconId = IconRes.snmpStatus3;
                    break;
                case 4:
                    iconId = IconRes.snmpStatus4;
                    break;
                case 5:
                    iconId = IconRes.snmpStatus5;
                    break;
                case 6:
                    iconId = IconRes.snmpStatus6;
                    break;
                default:
                    iconId = IconRes.snmpStatusDefault;
            }
        } else if (iconType.startsWith("System:")) {
            switch (statusCode) {
                // Only this family gives status 0 its own icon; codes above 6 fall back to the
                // node default it shares with the Network family.
                case 0:
                    iconId = IconRes.systemStatus0;
                    break;
                case 1:
                    iconId = IconRes.systemStatus1;
                    break;
                case 2:
                    iconId = IconRes.systemStatus2;
                    break;
                case 3:
                    iconId = IconRes.systemStatus3;
                    break;
                case 4:
                    iconId = IconRes.systemStatus4;
                    break;
                case 5:
                    iconId = IconRes.systemStatus5;
                    break;
                case 6:
                    iconId = IconRes.systemStatus6;
                    break;
                default:
                    iconId = IconRes.defaultNodeIcon;
            }
        } else {
            switch (statusCode) {
                case 1:
                    iconId = IconRes.genericStatus1;
                    break;
                case 2:
                    iconId = IconRes.genericStatus2;
                    break;
                case 3:
                    iconId = IconRes.genericStatus3;
                    break;
                case 4:
                    iconId = IconRes.genericStatus4;
                    break;
                case 5:
                    iconId = IconRes.genericStatus5;
                    break;
                case 6:
                    iconId = IconRes.genericStatus6;
                    break;
                default:
                    iconId = IconRes.genericStatusDefault;
            }
        }

        return iconId;
    }

    public int getChildren() {
        return children;
    }

    /**
     * Returns the whole label with its separators, unlike getLabel.
     */
    public String getFullLabel() {
        return label;
    }

    public String getIcontype() {
        // Never null, so getNodeIconId can call string methods on the result.
        return icontype != null ? icontype : "";
    }

    public String getLabel() {
        // The regex matches a real backslash followed by the letter n, not a newline character.
        // For a label typed as Router\nRack 3 with a real backslash, this returns Router, and a
        // label without that pair comes back whole. A null label throws.
        return label.split("\\\\n")[0];
    }

    public int getObjectid() {
        return objectid;
    }

    public String getObjectname() {
        return objectname;
    }

    public String getParentLabel() {
        return parentLabel;
    }

    public String getServer2Server() {
        return server2server;
    }

    public String getStatus() {
        return status;
    }

    public int getStatusint() {
        return statusint;
    }

    public void setChildren(int children) {
        this.children = children;
    }

    public void setIcontype(String icontype) {
        this.icontype = icontype;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setObjectid(int objectid) {
        this.objectid = objectid;
    }

    public void setObjectname(String objectname) {
        this.objectname = objectname;
    }

    public void setParentLabel(String parentLabel) {
        this.parentLabel = parentLabel;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setStatusint(int statusint) {
        this.statusint = statusint;
    }
}
