/*
 * Groups a category's title, subtitle, large and thumbnail images with its products; all nested
 * types are Serializable, so a whole category serializes together.
 */
package com.miralio.models;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A catalog category and its products.
 */
public class CategoryModel implements Serializable {

    private ImageModel categoryImage;
    /**
     * Starts empty, and the getter hands out this same list.
     */
    private ArrayList<CategoryItemModel> categoryItems = new ArrayList<CategoryItemModel>();
    private String categorySubTitle;
    private ImageModel categoryThumbImage;
    private String categoryTitle;

    public ImageModel getCategoryImage() {
        return categoryImage;
    }

    public ArrayList<CategoryItemModel> getCategoryItems() {
        return categoryItems;
    }

    public String getCategorySubTitle() {
        return categorySubTitle;
    }

    public ImageModel getCategoryThumbImage() {
        return categoryThumbImage;
    }

    public String getCategoryTitle() {
        return categoryTitle;
    }
}
