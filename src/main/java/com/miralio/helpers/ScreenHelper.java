package com.miralio.helpers;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;

/**
 * Colours and fonts named in the documents.
 */
public class ScreenHelper {

    private final Context context;

    public ScreenHelper(Context context) {
        this.context = context;
    }

    /**
     * Reads a colour written as "#RRGGBB" or "#AARRGGBB". A missing or unreadable colour gives
     * black.
     */
    public int parseColor(String color) {
        try {
            return Color.parseColor(color);
        } catch (Exception e) {
            return Color.BLACK;
        }
    }

    /**
     * The font "fonts/<name>.ttf" of the assets, or the default font when there is none.
     */
    public Typeface getFontFromAsset(String name) {
        try {
            return Typeface.createFromAsset(context.getAssets(), "fonts/" + name + ".ttf");
        } catch (Exception e) {
            return Typeface.DEFAULT;
        }
    }
}
