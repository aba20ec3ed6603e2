package com.miralio.helpers;

import android.app.Activity;
import android.content.Context;

import com.miralio.models.NavigationItemModel;
import com.miralio.models.NavigationModel;
import com.miralio.util.Constants;

import java.util.ArrayList;

/**
 * Checks which screen types the app can open: a screen type names its activity in
 * Constants.Miralio_Preferences_PackageName_Activities.
 */
public class MenuHelper {

    /**
     * Keeps only the items whose screen type the app can open, and returns the same model.
     */
    public static NavigationModel checkNavItems(NavigationModel navigationModel, Context context) {
        ArrayList<NavigationItemModel> validItems = new ArrayList<NavigationItemModel>();
        for (NavigationItemModel item : navigationModel.getNavigationItems()) {
            if (activityExists(item.getScreenType())) {
                validItems.add(item);
            }
        }
        navigationModel.setNavigationItems(validItems);
        return navigationModel;
    }

    /**
     * Whether an activity of that screen type exists.
     */
    public static boolean checkActivity(Activity activity, String screenType) {
        return activityExists(screenType);
    }

    private static boolean activityExists(String screenType) {
        try {
            Class.forName(Constants.Miralio_Preferences_PackageName_Activities + "." + screenType);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
