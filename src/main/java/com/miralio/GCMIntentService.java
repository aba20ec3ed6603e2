/*
 * Handles each push message: it reads the message, screenId and screenType extras, saves them as a
 * NotificationModel through NotificationUtil, and posts a notification that starts SplashActivity
 * with the same three values. On Android O and later the notification goes to the CHANNEL_ID
 * channel, which is created before anything is posted.
 */
package com.miralio;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.android.gcm.GCMBaseIntentService;
import com.miralio.activities.SplashActivity;
import com.miralio.models.NotificationModel;
import com.miralio.preview.R;
import com.miralio.util.NotificationUtil;

/**
 * Receives the push messages: each is stored with the app's notifications and posted as a
 * notification that opens the app on the screen it names.
 */
public class GCMIntentService extends GCMBaseIntentService {

    /**
     * Used both to create the channel and to build the notification; on Android O and later a
     * notification is not shown if its channel was never created.
     */
    private static final String CHANNEL_ID = "miralio_push";

    public GCMIntentService() {
        super();
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        // An extra the message lacks comes back null and is passed on as null, to the stored model
        // and to the splash extras alike.
        String message = intent.getStringExtra("message");
        String screenId = intent.getStringExtra("screenId");
        String screenType = intent.getStringExtra("screenType");

        NotificationUtil.addNotification(new NotificationModel(message, screenId, screenType), context);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // If a channel with this id already exists, creating it again keeps the importance the
            // user set, so this runs on every message without resetting it.
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.menus_push_channel), NotificationManager.IMPORTANCE_DEFAULT));
        }

        // The splash forwards these extras to the menu, which shows the message and its screen.
        Intent splashIntent = new Intent(context, SplashActivity.class);
        splashIntent.putExtra("pushScreenID", screenId);
        splashIntent.putExtra("pushScreenType", screenType);
        splashIntent.putExtra("pushMessage", message);
        splashIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The cast keeps the low 32 bits of the clock, so messages in different milliseconds get
        // different ids. The same number is the request code below, so each notification gets its
        // own PendingIntent and FLAG_UPDATE_CURRENT does not rewrite the extras of an earlier one.
        int notificationId = (int) System.currentTimeMillis();
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Android 12 and later require every PendingIntent to state its mutability, and this
            // flag exists only from API 23, hence the check.
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, splashIntent, flags);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        notificationManager.notify(notificationId, builder.build());
    }
}
