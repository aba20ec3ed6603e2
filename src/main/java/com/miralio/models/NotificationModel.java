/*
 * Holds one push message, the screen id and type it opens, a read flag and a unique id set after
 * creation.
 */
package com.miralio.models;

import java.io.Serializable;

/**
 * A received push message and the screen it points at.
 */
public class NotificationModel implements Serializable {

    private String uniqueId;
    private boolean read;
    private String message;
    private String screenId;
    private String screenType;

    /**
     * Leaves every field null and read false.
     */
    public NotificationModel() {
    }

    public NotificationModel(String message, String screenId, String screenType) {
        this.message = message;
        this.screenId = screenId;
        this.screenType = screenType;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    /**
     * Null until this is called.
     */
    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public boolean isRead() {
        return read;
    }

    /**
     * Only marks the message as read; nothing here sets it back to unread.
     */
    public void setRead() {
        this.read = true;
    }

    public String getMessage() {
        return message;
    }

    public String getScreenId() {
        return screenId;
    }

    public String getScreenType() {
        return screenType;
    }
}
