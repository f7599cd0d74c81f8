/*
 * Holds one event record so Android can pass it between components as a Parcelable. writeToParcel
 * flattens the fields in a fixed order, and the private Parcel constructor, reached through
 * CREATOR, reads them back in that same order, so the two must always be changed together. The
 * event's icon is not stored; StatusIconMapper computes it on demand from the numeric status and
 * the acknowledged flag.
 */
package de.selvavel.mgmt.android.models;

import android.os.Parcel;
import android.os.Parcelable;

import util.StatusIconMapper;

public class EventItem implements Parcelable {
    /**
     * Android uses this factory to rebuild single items and arrays of them from a Parcel; it is
     * the caller of the private constructor.
     */
    public static final Creator<EventItem> CREATOR = new Creator<EventItem>() {
        @Override
        public EventItem createFromParcel(Parcel source) {
            return new EventItem(source);
        }

        @Override
        public EventItem[] newArray(int size) {
            return new EventItem[size];
        }
    };

    private String timestamp;
    /**
     * Numeric status code that drives the icon, kept alongside the textual status below.
     */
    private int statusint;
    private String message;
    private String category;
    private String sourceObject;
    private int eventId;
    private String source;
    private String status;
    private boolean acknowledged;
    private int children;
    private String severity;
    /**
     * Copied through the parcel but not what getEventIconId returns.
     */
    private int iconId;

    /**
     * Reads fields in exactly the order writeToParcel wrote them; a mismatch would shift every
     * later value into the wrong field.
     */
    private EventItem(Parcel in) {
        timestamp = in.readString();
        statusint = in.readInt();
        message = in.readString();
        category = in.readString();
        sourceObject = in.readString();
        eventId = in.readInt();
        source = in.readString();
        status = in.readString();
        // The flag travels as an int: 1 means true, and any other value reads as false.
        acknowledged = in.readInt() == 1;
        children = in.readInt();
        severity = in.readString();
        iconId = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getCategory() {
        return category;
    }

    public int getChildren() {
        return children;
    }

    /**
     * Computed on each call from the current status code and acknowledged flag rather than from
     * the stored iconId.
     */
    public int getEventIconId() {
        return StatusIconMapper.getEventIconId(statusint, isAcknowledged());
    }

    public int getEventId() {
        return eventId;
    }

    public String getMessage() {
        return message;
    }

    public String getSeverity() {
        return severity;
    }

    public String getSource() {
        return source;
    }

    public String getSourceObject() {
        return sourceObject;
    }

    public String getStatus() {
        return status;
    }

    public int getStatusint() {
        return statusint;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public void setAcknowledged(boolean acknowledged) {
        this.acknowledged = acknowledged;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setChildren(int children) {
        this.children = children;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setSeverity(String severity) {
        this.severity = severity;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setSourceObject(String sourceObject) {
        this.sourceObject = sourceObject;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setStatusint(int statusint) {
        this.statusint = statusint;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * The write order must match the Parcel constructor field for field; flags are not used.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(timestamp);
        dest.writeInt(statusint);
        dest.writeString(message);
        dest.writeString(category);
        dest.writeString(sourceObject);
        dest.writeInt(eventId);
        dest.writeString(source);
        dest.writeString(status);
        dest.writeInt(acknowledged ? 1 : 0);
        dest.writeInt(children);
        dest.writeString(severity);
        dest.writeInt(iconId);
    }
}
