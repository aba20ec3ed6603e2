/*
 * Describes one table row as serializable fields filled from the screen document and read through
 * getters only. accountScreenID and screenType together name the screen that a row opens. The
 * cover flow test changes screenType to a name that no activity has and then expects the
 * connection error instead of a new screen.
 */
package com.miralio.models;

import java.io.Serializable;

/**
 * A row of a screen's table: a track, a video, a form field or a link to another screen.
 */
public class TableItemsModel implements Serializable {

    private String title;
    private String subtitle;
    private String duration;
    private String thumb;
    private String youtubeURL;
    private String fileURL;
    private ImageModel imageName;
    private String accountScreenID;
    private String screenType;
    private String description;

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getDuration() {
        return duration;
    }

    public String getThumb() {
        return thumb;
    }

    public String getYoutubeURL() {
        return youtubeURL;
    }

    public String getFileURL() {
        return fileURL;
    }

    public ImageModel getImageName() {
        return imageName;
    }

    public String getAccountScreenID() {
        return accountScreenID;
    }

    public String getScreenType() {
        return screenType;
    }
}
