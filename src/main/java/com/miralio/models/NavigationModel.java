/*
 * Holds the menu's look, its items and two login switches. MenuHelper.checkNavItems reads the
 * items and puts back a filtered list through setNavigationItems.
 */
package com.miralio.models;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The account's navigation document: the menu type and its items.
 */
public class NavigationModel implements Serializable {

    private ImageModel backgroundImage;
    private ImageModel itemBackgroundImage;
    private String menuBackgroundColor;
    /**
     * Starts empty, not null.
     */
    private ArrayList<NavigationItemModel> navigationItems = new ArrayList<NavigationItemModel>();
    // 0 tabs, 1 grid, 2 drawer, anything else a list
    private int type;
    private boolean appStartLogin;
    private boolean registrationActive;

    public ImageModel getBackgroundImage() {
        return backgroundImage;
    }

    public ImageModel getItemBackgroundImage() {
        return itemBackgroundImage;
    }

    public String getMenuBackgroundColor() {
        return menuBackgroundColor;
    }

    public ArrayList<NavigationItemModel> getNavigationItems() {
        return navigationItems;
    }

    /**
     * Replaces the list without copying it, so the model then holds the caller's own list.
     */
    public void setNavigationItems(ArrayList<NavigationItemModel> navigationItems) {
        this.navigationItems = navigationItems;
    }

    public int getType() {
        return type;
    }

    public boolean isAppStartLogin() {
        return appStartLogin;
    }

    public boolean isRegistrationActive() {
        return registrationActive;
    }
}
