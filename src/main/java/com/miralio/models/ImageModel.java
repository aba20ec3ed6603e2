package com.miralio.models;

import java.io.Serializable;

/**
 * An image of a document: its URL and its name, the last segment of the URL without ".png"
 * (the cached file is "<name>.png").
 */
public class ImageModel implements Serializable {

    private String imageURL;
    private String name;

    public String getImageURL() {
        return imageURL;
    }

    public String getName() {
        return name;
    }
}
