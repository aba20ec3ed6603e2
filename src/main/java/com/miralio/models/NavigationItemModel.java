package com.miralio.models;

import java.io.Serializable;

/**
 * One menu item: the screen it opens and how it is shown.
 */
public class NavigationItemModel implements Serializable {

    private String accountScreenID;
    private ImageModel iconImage;
    private String screenType;
    private String title;
    private boolean loginActive;
    // Comma-separated role ids allowed to see the item; empty or null means everyone.
    private String roleIDs;

    public String getAccountScreenID() {
        return accountScreenID;
    }

    public ImageModel getIconImage() {
        return iconImage;
    }

    public String getScreenType() {
        return screenType;
    }

    public String getTitle() {
        return title;
    }

    public boolean isLoginActive() {
        return loginActive;
    }

    public String getRoleIDs() {
        return roleIDs;
    }
}
