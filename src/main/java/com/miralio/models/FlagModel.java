/*
 * Holds one map marker's title, detail and position.
 */
package com.miralio.models;

import java.io.Serializable;

/**
 * A marker of a map screen.
 */
public class FlagModel implements Serializable {

    private String detail;
    /**
     * Both coordinates are kept as text, so whoever places the marker must parse them.
     */
    private String lattitude;
    private String longitude;
    private String title;

    public String getDetail() {
        return detail;
    }

    public String getLattitude() {
        return lattitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getTitle() {
        return title;
    }
}
