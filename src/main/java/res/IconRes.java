/*
 * Gathers node icon drawable ids as static fields, so that other code names them here instead of
 * in the generated R class. Each family has its own numbered status variants. Cards, events,
 * generic and snmp also have a default; network and www do not, and only system starts at 0. The
 * fields are not final, so they are read at the moment of use.
 */
package res;

import de.selvavel.mgmt.android.ui.R;

/**
 * Ids of the node icons, one family a shape and one status a colour.
 */
public abstract class IconRes {
    /**
     * Card family: variants 1 to 6, plus a separate default.
     */
    public static int cardStatus1 = R.drawable.card_status1;
    public static int cardStatus2 = R.drawable.card_status2;
    public static int cardStatus3 = R.drawable.card_status3;
    public static int cardStatus4 = R.drawable.card_status4;
    public static int cardStatus5 = R.drawable.card_status5;
    public static int cardStatus6 = R.drawable.card_status6;
    public static int cardStatusDefault = R.drawable.card_status_default;
    /**
     * Node icon with no status variants.
     */
    public static int defaultNodeIcon = R.drawable.default_node_icon;
    /**
     * Event family: variants 1 to 6 with its own default.
     */
    public static int eventStatus1 = R.drawable.event_status1;
    public static int eventStatus2 = R.drawable.event_status2;
    public static int eventStatus3 = R.drawable.event_status3;
    public static int eventStatus4 = R.drawable.event_status4;
    public static int eventStatus5 = R.drawable.event_status5;
    public static int eventStatus6 = R.drawable.event_status6;
    public static int eventStatusDefault = R.drawable.event_status_default;
    /**
     * Generic family, laid out like cards and events: 1 to 6 plus a default.
     */
    public static int genericStatus1 = R.drawable.generic_status1;
    public static int genericStatus2 = R.drawable.generic_status2;
    public static int genericStatus3 = R.drawable.generic_status3;
    public static int genericStatus4 = R.drawable.generic_status4;
    public static int genericStatus5 = R.drawable.generic_status5;
    public static int genericStatus6 = R.drawable.generic_status6;
    public static int genericStatusDefault = R.drawable.generic_status_default;
    /**
     * Network family: variants 1 to 6 and no default field.
     */
    public static int networkStatus1 = R.drawable.network_status1;
    public static int networkStatus2 = R.drawable.network_status2;
    public static int networkStatus3 = R.drawable.network_status3;
    public static int networkStatus4 = R.drawable.network_status4;
    public static int networkStatus5 = R.drawable.network_status5;
    public static int networkStatus6 = R.drawable.network_status6;
    /**
     * Snmp family: variants 1 to 6 plus a default.
     */
    public static int snmpStatus1 = R.drawable.snmp_status1;
    public static int snmpStatus2 = R.drawable.snmp_status2;
    public static int snmpStatus3 = R.drawable.snmp_status3;
    public static int snmpStatus4 = R.drawable.snmp_status4;
    public static int snmpStatus5 = R.drawable.snmp_status5;
    public static int snmpStatus6 = R.drawable.snmp_status6;
    public static int snmpStatusDefault = R.drawable.snmp_status_default;
    /**
     * System is the only family with a variant 0, giving seven entries from 0 to 6, and it has no
     * default.
     */
    public static int systemStatus0 = R.drawable.system_status0;
    public static int systemStatus1 = R.drawable.system_status1;
    public static int systemStatus2 = R.drawable.system_status2;
    public static int systemStatus3 = R.drawable.system_status3;
    public static int systemStatus4 = R.drawable.system_status4;
    public static int systemStatus5 = R.drawable.system_status5;
    public static int systemStatus6 = R.drawable.system_status6;
    /**
     * Www family: variants 1 to 6 and no default, like network.
     */
    public static int wwwStatus1 = R.drawable.www_status1;
    public static int wwwStatus2 = R.drawable.www_status2;
    public static int wwwStatus3 = R.drawable.www_status3;
    public static int wwwStatus4 = R.drawable.www_status4;
    public static int wwwStatus5 = R.drawable.www_status5;
    public static int wwwStatus6 = R.drawable.www_status6;
}
