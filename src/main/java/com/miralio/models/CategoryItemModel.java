/*
 * Holds one product's texts and image list for a catalog category, offering only getters.
 */
package com.miralio.models;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A product of a catalog category.
 */
public class CategoryItemModel implements Serializable {

    private String currency;
    private String itemDescription;
    private String itemLink;
    /**
     * The price is kept as text next to its currency and is not parsed here.
     */
    private String itemPrice;
    private String itemSubTitle;
    private String itemTitle;
    /**
     * Starts empty rather than null; getTableImages returns this same list, so a caller's changes
     * show up here.
     */
    private ArrayList<String> tableImages = new ArrayList<String>();

    public String getCurrency() {
        return currency;
    }

    public String getItemDescription() {
        return itemDescription;
    }

    public String getItemLink() {
        return itemLink;
    }

    public String getItemPrice() {
        return itemPrice;
    }

    public String getItemSubTitle() {
        return itemSubTitle;
    }

    public String getItemTitle() {
        return itemTitle;
    }

    public ArrayList<String> getTableImages() {
        return tableImages;
    }
}
