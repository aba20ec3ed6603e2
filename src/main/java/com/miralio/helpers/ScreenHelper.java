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
     * Reads a colour written as "#RRGGBB", "#AARRGGBB", "RRGGBB" or "r,g,b" (0-255 each). A
     * missing or unreadable colour gives black.
     */
    public int setColorUnselected(String color) {
        try {
            String value = color.trim();
            if (value.contains(",")) {
                String[] parts = value.split(",");
                return Color.rgb(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim()));
            }
            if (!value.startsWith("#")) {
                value = "#" + value;
            }
            return Color.parseColor(value);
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
