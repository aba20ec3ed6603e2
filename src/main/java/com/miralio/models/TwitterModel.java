package com.miralio.models;

import java.io.Serializable;

/**
 * A tweet of a user timeline, as the Twitter API returns it (only the fields the app reads).
 */
public class TwitterModel implements Serializable {

    private String id;
    private String text;
    private User user;

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public User getUser() {
        return user;
    }

    public static class User implements Serializable {

        private String profile_image_url;

        public String getProfile_image_url() {
            return profile_image_url;
        }
    }
}
