/*
 * Keeps the app's notification list as one Gson-serialized JSON string under the key
 * "NotificationUtil" in the private "NotificationPreferences" SharedPreferences file.
 * addNotification, removeFromList and setRead each load the whole list with getDb, change it, and
 * write the whole list back with updateDb. showPopup shows one notification in a dialog. Its
 * review button hands off to onClickReview, which fetches the target screen's model before opening
 * the matching activity or the dialer.
 */
package com.miralio.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.miralio.helpers.JSONParser;
import com.miralio.helpers.MenuHelper;
import com.miralio.helpers.NetworkHelper;
import com.miralio.models.NotificationModel;
import com.miralio.models.ScreenModel;
import com.miralio.preview.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.UUID;

public class NotificationUtil {

    /**
     * Replaced with a new instance on every onClickReview call. The parser is one instance shared
     * by all calls.
     */
    static NetworkHelper networkHelper;
    static JSONParser jParserNew = new JSONParser();

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so a
     * getDb call right after this sees the new list.
     */
    public static void updateDb(ArrayList<NotificationModel> listData, Context context) {
        Type listType = new TypeToken<ArrayList<NotificationModel>>() {}.getType();
        Gson gson = new Gson();
        String serializedData = gson.toJson(listData, listType);

        SharedPreferences preferencesReader = context.getSharedPreferences("NotificationPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferencesReader.edit();
        editor.putString("NotificationUtil", serializedData);
        editor.apply();
    }

    /**
     * Returns null when nothing has been stored yet. Every caller in this class turns that null
     * into an empty list.
     */
    public static ArrayList<NotificationModel> getDb(Context context) {
        SharedPreferences preferencesReader = context.getSharedPreferences("NotificationPreferences", Context.MODE_PRIVATE);
        String serializedDataFromPreference = preferencesReader.getString("NotificationUtil", null);

        if (serializedDataFromPreference != null) {
            Type listType = new TypeToken<ArrayList<NotificationModel>>() {}.getType();
            Gson gson = new Gson();
            return gson.fromJson(serializedDataFromPreference, listType);
        }

        return null;
    }

    /**
     * A fresh random UUID overwrites any id the model already had, so the same model added twice
     * becomes two entries. Inserting at index 0 keeps the newest notification first.
     */
    public static void addNotification(NotificationModel notificationModel, Context context) {
        String uniqueID = UUID.randomUUID().toString();
        notificationModel.setUniqueId(uniqueID);
        ArrayList<NotificationModel> notificationsList = getDb(context);
        if(notificationsList == null) {
            notificationsList = new ArrayList<>();
        }
        notificationsList.add(0, notificationModel);
        updateDb(notificationsList, context);
    }

    /**
     * Matches ids case-insensitively and removes only the first match. Each stored entry is
     * expected to have the uniqueId that addNotification assigns. The list is written back even
     * when nothing matched.
     */
    public static void removeFromList(NotificationModel notificationModel, Context context) {
        ArrayList<NotificationModel> deleteList = getDb(context);
        if(deleteList == null) {
            deleteList = new ArrayList<>();
        }
        for (int i = 0; i < deleteList.size(); i++) {
            if(deleteList.get(i).getUniqueId().equalsIgnoreCase(notificationModel.getUniqueId())) {
                deleteList.remove(i);
                break;
            }
        }
        updateDb(deleteList, context);
    }

    /**
     * The flag is set on the freshly deserialized copy, not on the model passed in. Writing the
     * list back is what makes the change stick.
     */
    public static void setRead(NotificationModel notificationModel, Context context) {
        ArrayList<NotificationModel> notifications = getDb(context);
        if(notifications == null) {
            notifications = new ArrayList<>();
        }
        for (int i = 0; i < notifications.size(); i++) {
            if(notifications.get(i).getUniqueId().equalsIgnoreCase(notificationModel.getUniqueId())) {
                notifications.get(i).setRead();
                break;
            }
        }
        updateDb(notifications, context);
    }

    public static void showPopup(final Activity activity, final NotificationModel notificationModel) {
        // The dialog is shown before its custom view is queried, and the buttons and message are
        // bound afterwards.
        final MaterialDialog mDialog = new MaterialDialog.Builder(activity).customView(R.layout.layout_custom_dialog, false).build();

        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        mDialog.show();
        View dialogCV = mDialog.getCustomView();

        Button close = (Button) dialogCV.findViewById(R.id.layout_custom_close_button);
        Button review = (Button) dialogCV.findViewById(R.id.layout_custom_review_button);

        TextView message = (TextView) dialogCV.findViewById(R.id.notification_message);
        message.setText(notificationModel.getMessage());

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDialog.dismiss();
            }
        });

        // The review button is hidden when MenuHelper.checkActivity rejects this screen type. Its
        // listener is still attached below.
        if (!MenuHelper.checkActivity(activity, notificationModel.getScreenType())) {
            review.setVisibility(View.GONE);
        }

        review.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses the popup first, so the loading and error dialogs that onClickReview
                // may show appear on their own.
                mDialog.dismiss();
                onClickReview(notificationModel, activity);

            }
        });
    }

    public static void onClickReview(NotificationModel notificationModel, Activity activity) {
        final Activity context = activity;
        networkHelper = new NetworkHelper(context);
        Intent newIntent = null;
        Class<?> act = null;
        try {
            // The activity class is resolved by name: the activities package plus the
            // notification's screen type. An unknown name leaves act null, and nothing else
            // happens.
            act = Class.forName(Constants.Miralio_Preferences_PackageName_Activities + "." + notificationModel.getScreenType());
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        if (act != null) {
            newIntent = new Intent(context, act);
            // setFlags replaces the existing flags rather than adding to them, so only
            // FLAG_ACTIVITY_NEW_TASK is in effect when the intent starts.
            newIntent.setFlags(PendingIntent.FLAG_UPDATE_CURRENT);
            newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // A non-numeric screenId throws NumberFormatException here. No handler in this method
            // catches it.
            newIntent.putExtra("screenId", Integer.parseInt(notificationModel.getScreenId()));

            ScreenModel screenModel = null;
            // The screen model is only fetched while online. When offline, screenModel stays null
            // and the error alert is shown. The spinner is posted to the UI thread, while the
            // fetch runs on the calling thread.
            if(networkHelper.isConnected()) {
                final ProgressView loadingDialog = new ProgressView(context);
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingDialog.show();
                    }
                });
                screenModel = jParserNew.getScreenJSONFromLocalByID(context, notificationModel.getScreenId(), true, networkHelper.isConnected(), false);
                loadingDialog.dismiss();
            }

            if(screenModel != null) {
                newIntent.putExtra("screenModel", screenModel);
                // For the screen type "aveCallNowView", the dialer opens with the screen's phone
                // number instead of the activity. With no number, nothing is started.
                if (notificationModel.getScreenType().equals("aveCallNowView")) {
                    if (screenModel.getPhoneNumber() != null) {
                        Intent callIntent = new Intent(Intent.ACTION_DIAL);
                        callIntent.setData(Uri.parse("tel:" + screenModel.getPhoneNumber()));
                        context.startActivity(callIntent);
                    }
                } else {
                    context.startActivity(newIntent);
                }
            } else {
                // The connection-error alert is posted to the UI thread. Its button only closes
                // the alert.
                context.runOnUiThread(new Runnable() {
                    @SuppressLint("NewApi")
                    @Override
                    public void run() {
                        new AlertDialog.Builder(context)
                                .setTitle(context.getResources().getString(R.string.connection_error))
                                .setCancelable(false)
                                .setMessage(context.getResources().getString(R.string.please_try_again_later))
                                .setPositiveButton(context.getResources().getString(R.string.close),
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        })
                                .show();
                    }
                });
            }
        }
    }

}
