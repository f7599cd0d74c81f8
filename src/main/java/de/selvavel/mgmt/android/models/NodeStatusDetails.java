/*
 * Detail record for one node, read from and written back to JSON with Gson, which matches fields
 * by name. Besides the node's own values, it carries rows of text information and a status
 * explanation that links to related NodeItem and EventItem records.
 */
package de.selvavel.mgmt.android.models;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class NodeStatusDetails {
    /**
     * Boxed numbers stay null when the JSON leaves them out, instead of becoming 0.
     */
    private Integer children;
    private String icontype;
    private String label;
    private Integer objectid;
    private String objectname;
    private String server2server;
    private String status;
    private StatusExplanation statusExplanation;
    private Integer statusint;
    /**
     * Each inner list is one row of strings. A new object starts with an empty outer list, which
     * stays in place when the JSON has no information key.
     */
    private List<List<String>> information = new ArrayList<>();

    public static NodeStatusDetails fromJson(String json) {
        // A new Gson is built on each call; nothing is cached between calls.
        Gson mapper = new Gson();

        return mapper.fromJson(json, NodeStatusDetails.class);
    }

    public Integer getChildren() {
        return children;
    }

    public String getIcontype() {
        return icontype;
    }

    public List<List<String>> getInformation() {
        return information;
    }

    public String getLabel() {
        return label;
    }

    public Integer getObjectid() {
        return objectid;
    }

    public String getObjectname() {
        return objectname;
    }

    public String getServer2server() {
        return server2server;
    }

    public String getStatus() {
        return status;
    }

    public StatusExplanation getStatusExplanation() {
        return statusExplanation;
    }

    public Integer getStatusint() {
        return statusint;
    }

    public void setChildren(Integer children) {
        this.children = children;
    }

    public void setIcontype(String icontype) {
        this.icontype = icontype;
    }

    public void setInformation(List<List<String>> information) {
        this.information = information;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setObjectid(Integer objectid) {
        this.objectid = objectid;
    }

    public void setObjectname(String objectname) {
        this.objectname = objectname;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setStatusExplanation(StatusExplanation statusExplanation) {
        this.statusExplanation = statusExplanation;
    }

    public void setStatusint(Integer statusint) {
        this.statusint = statusint;
    }

    public String toJson() {
        // By default Gson skips null fields, so unset values are left out of the output rather
        // than written as null.
        Gson mapper = new Gson();

        return mapper.toJson(this);
    }

    /**
     * Explains the status: the text plus the objects and events behind it. When built through its
     * constructor, both lists start empty.
     */
    public class StatusExplanation {
        private String statusText;
        private List<NodeItem> relatedObjects = new ArrayList<>();
        private List<EventItem> relatedEvents = new ArrayList<>();

        public List<EventItem> getRelatedEvents() {
            return relatedEvents;
        }

        public List<NodeItem> getRelatedObjects() {
            return relatedObjects;
        }

        public String getStatusText() {
            return statusText;
        }

        public void setRelatedEvents(List<EventItem> relatedEvents) {
            this.relatedEvents = relatedEvents;
        }

        public void setRelatedObjects(List<NodeItem> relatedObjects) {
            this.relatedObjects = relatedObjects;
        }

        public void setStatusText(String statusText) {
            this.statusText = statusText;
        }
    }

}
