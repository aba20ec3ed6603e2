package com.miralio.views;

/**
 * One row of a menu list: its title and the URL of its icon ("null" when it has none).
 */
public class NavDrawerItem {

    private String title;
    private String icon;

    public NavDrawerItem(String title, String icon) {
        this.title = title;
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public String getIcon() {
        return icon;
    }
}
