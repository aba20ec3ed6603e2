/*
 * Carries one screen document as plain serializable fields that have getters and no setters, so
 * values arrive only by reflective filling, such as the Gson parse in ApiRequestManager. Being
 * Serializable lets a whole screen travel as an Intent extra; the tests read it back with
 * getSerializableExtra("screenModel"). Most getters return their field unchanged, so an unset
 * reference comes back null and an unset number comes back 0. contentText and tableItems are the
 * two exceptions, with non-null defaults.
 */
package com.miralio.models;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A screen document. screenType names the activity that shows it (or, for HTML screens, the
 * variant of the page). Texts and titles hold translations as "<XX>text<XX>".
 */
public class ScreenModel implements Serializable {

    private ImageModel backgroundImageName;
    private ImageModel catalogImageName;
    private String city;
    private String contentFontName;
    private int contentFontSize;
    private String contentHtml;
    /**
     * Starts as "", and its getter also maps a null to "", so callers can use the text without a
     * null check even when the document sets it to null.
     */
    private String contentText = "";
    private String contentTextBackColor;
    private String contentTextColor;
    private int contentTextHeight;
    /**
     * Has no default, so a document without flags leaves this null; the same holds for
     * tableCategories.
     */
    private ArrayList<FlagModel> flags;
    private String lattitude;
    private String longitude;
    /**
     * A number missing from the document stays 0, like every other int field here, so code that
     * divides or scales by it must allow for 0.
     */
    private int mainImageHeight;
    private ImageModel mainImageName;
    private String phoneNumber;
    private String radioBroadcastLink;
    private String rssLink;
    /**
     * Compared with an activity's simple name when a screen is opened, as the tests' assertOpens
     * checks with getSimpleName.
     */
    private String screenType;
    private String subTitle;
    private ArrayList<CategoryModel> tableCategories;
    private ImageModel tableCellBackground;
    private ImageModel tableCellBackground1;
    private ImageModel tableCellBackground2;
    private String tableFontName;
    private int tableFontSize;
    /**
     * Starts as an empty list, so a screen built without items yields an empty list rather than
     * null, unless the document itself sets the field to null.
     */
    private ArrayList<TableItemsModel> tableItems = new ArrayList<TableItemsModel>();
    private int tableRowHeight;
    private String tableTextColor;
    private String title;
    private String tvBroadcastLink;
    private int tweetCount;
    private String type;
    private String URL;
    private String userName;

    public ImageModel getBackgroundImageName() {
        return backgroundImageName;
    }

    public ImageModel getCatalogImageName() {
        return catalogImageName;
    }

    public String getCity() {
        return city;
    }

    public String getContentFontName() {
        return contentFontName;
    }

    public int getContentFontSize() {
        return contentFontSize;
    }

    public String getContentHtml() {
        return contentHtml;
    }

    public String getContentText() {
        // Returns "" for null, so text built from the content never contains the word "null".
        return contentText == null ? "" : contentText;
    }

    public String getContentTextBackColor() {
        return contentTextBackColor;
    }

    public String getContentTextColor() {
        return contentTextColor;
    }

    public int getContentTextHeight() {
        return contentTextHeight;
    }

    public ArrayList<FlagModel> getFlags() {
        return flags;
    }

    public String getLattitude() {
        return lattitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public int getMainImageHeight() {
        return mainImageHeight;
    }

    public ImageModel getMainImageName() {
        return mainImageName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getRadioBroadcastLink() {
        return radioBroadcastLink;
    }

    public String getRssLink() {
        return rssLink;
    }

    public String getScreenType() {
        return screenType;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public ArrayList<CategoryModel> getTableCategories() {
        return tableCategories;
    }

    public ImageModel getTableCellBackground() {
        return tableCellBackground;
    }

    public ImageModel getTableCellBackground1() {
        return tableCellBackground1;
    }

    public ImageModel getTableCellBackground2() {
        return tableCellBackground2;
    }

    public String getTableFontName() {
        return tableFontName;
    }

    public int getTableFontSize() {
        return tableFontSize;
    }

    public ArrayList<TableItemsModel> getTableItems() {
        // Returns the list itself, not a copy, so changes made to it or to its items are seen by
        // everyone holding this model, including one later put into an Intent.
        return tableItems;
    }

    public int getTableRowHeight() {
        return tableRowHeight;
    }

    public String getTableTextColor() {
        return tableTextColor;
    }

    public String getTitle() {
        return title;
    }

    public String getTvBroadcastLink() {
        return tvBroadcastLink;
    }

    public int getTweetCount() {
        return tweetCount;
    }

    public String getType() {
        return type;
    }

    public String getURL() {
        return URL;
    }

    public String getUserName() {
        return userName;
    }
}
