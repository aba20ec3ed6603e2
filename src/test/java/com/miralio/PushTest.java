package com.miralio;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gcm.GCMBaseIntentService;
import com.miralio.activities.SlidingMenu;
import com.miralio.activities.SplashActivity;
import com.miralio.activities.aveCustomScreenView;
import com.miralio.helpers.MenuHelper;
import com.miralio.models.NotificationModel;
import com.miralio.models.ScreenModel;
import com.miralio.preview.R;
import com.miralio.util.ApiRequestManager;
import com.miralio.util.Constants;
import com.miralio.util.NotificationUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push messages are stored, notified, carried through the splash to the menu's popup, and reviewed. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * The Robolectric application; one test casts it to MiraLioApplication, so the test app must
     * be that class.
     */
    private Application ctx;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        ctx = RuntimeEnvironment.getApplication();
    }

    /**
     * Polls up to 200 rounds with a 50 ms sleep between them, so it gives up after about 10
     * seconds. Each round idles the main looper before the check, so posted callbacks have run
     * when `done` is tested.
     */
    private static void until(String what, Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out: " + what);
    }

    private Intent nextStarted(Activity a) throws Exception {
        // A one-element array because the lambda cannot assign a local variable; the callable
        // stores the intent while it tests for non-null.
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent from the shadow's queue, so it must be kept
        // from the very call that returns it.
        until("an activity is started", () -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Delivers a message the way the GCM client hands it to the app's intent service. */
    private void deliver(String message, String screenId, String screenType) {
        Intent msg = new Intent(GCMBaseIntentService.ACTION_RECEIVE).putExtra("message", message)
                .putExtra("screenId", screenId).putExtra("screenType", screenType);
        // handleIntent runs the service's work on the test thread, so the record and the
        // notification exist as soon as deliver returns.
        Robolectric.buildIntentService(GCMIntentService.class, msg).handleIntent();
    }

    /** The menu as the splash opens it after a notification tap. */
    private SlidingMenu menuWithPush(String message, String screenId, String screenType) {
        // Same extras as the intent the splash builds after a tap (see the second test): no intro,
        // the account's navigation checked by MenuHelper, and the push flag with its message,
        // screen id and type.
        Intent i = new Intent(ctx, SlidingMenu.class).putExtra("introMsg", false)
                .putExtra("localObj", MenuHelper.checkNavItems(new ApiRequestManager().getNavigationJSON(Constants.MiraLio_Account, ctx), ctx))
                .putExtra("pushNotified", true).putExtra("pushMessage", message)
                .putExtra("pushScreenID", screenId).putExtra("pushScreenType", screenType);
        SlidingMenu menu = Robolectric.buildActivity(SlidingMenu.class, i).setup().get();
        // Lets the popup and other posted work run after create, start and resume.
        shadowOf(Looper.getMainLooper()).idle();
        // Drains every start already queued, such as the first screen's, so a later `nextStarted`
        // returns only what a click starts.
        while (shadowOf(menu).getNextStartedActivity() != null) {
        }
        return menu;
    }

    /** The push popup among the dialogs shown (the menu's screen may show its progress dialog after it). */
    private static Dialog popup() {
        // Keeps the last matching dialog, so when one test builds several menus the newest popup
        // is the one returned.
        Dialog popup = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.findViewById(R.id.notification_message) != null) {
                popup = d;
            }
        }
        assertNotNull("the push popup is shown", popup);
        return popup;
    }

    private static View popupButton(int id) {
        // Fails early if the popup was already dismissed, instead of clicking a hidden view.
        assertTrue(popup().isShowing());
        return popup().findViewById(id);
    }

    @Test
    public void deliveredMessageIsStoredAndNotified() {
        deliver("New offers", "105", "aveCustomScreenView");
        // One delivery gives exactly one stored entry, carrying the message, screen id and type as
        // delivered.
        ArrayList<NotificationModel> stored = NotificationUtil.getDb(ctx);
        assertEquals(1, stored.size());
        assertEquals("New offers", stored.get(0).getMessage());
        assertEquals("105", stored.get(0).getScreenId());
        assertEquals("aveCustomScreenView", stored.get(0).getScreenType());
        // A unique id is set on storing; the read flag stays false until setRead.
        assertNotNull(stored.get(0).getUniqueId());
        assertFalse(stored.get(0).isRead());

        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("New offers", shadowOf(n).getContentText().toString());
        // The saved intent inside the notification's PendingIntent must open SplashActivity and
        // carry the three push extras.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("105", tap.getStringExtra("pushScreenID"));
        assertEquals("aveCustomScreenView", tap.getStringExtra("pushScreenType"));
        assertEquals("New offers", tap.getStringExtra("pushMessage"));
    }

    @Test
    public void notificationTapShowsThePopupAndReviewOpensTheScreen() throws Exception {
        deliver("New offers", "105", "aveCustomScreenView");
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent tap = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        ((MiraLioApplication) ctx).setFirstTime(false);
        // Runs the splash on the tap intent, marked as a later run so it goes straight on to the
        // menu.
        Activity splash = Robolectric.buildActivity(SplashActivity.class, tap).setup().get();
        Intent toMenu = nextStarted(splash);
        assertEquals(SlidingMenu.class.getName(), toMenu.getComponent().getClassName());
        assertTrue(toMenu.getBooleanExtra("pushNotified", false));

        // Builds the menu from the splash's own intent rather than menuWithPush, so the extras
        // under test are the ones the splash produced.
        SlidingMenu menu = Robolectric.buildActivity(SlidingMenu.class, toMenu).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(menu).getNextStartedActivity() != null) {
        }
        assertEquals("New offers", ((TextView) popupButton(R.id.notification_message)).getText().toString());
        popupButton(R.id.layout_custom_review_button).performClick();
        Intent screen = nextStarted(menu);
        assertEquals(aveCustomScreenView.class.getName(), screen.getComponent().getClassName());
        // The string id "105" reaches the screen as the int extra 105, with the screen's model
        // attached.
        assertEquals(105, screen.getIntExtra("screenId", 0));
        assertTrue(screen.getSerializableExtra("screenModel") instanceof ScreenModel);
        // Building the screen checks that this intent is enough to set it up without throwing.
        Robolectric.buildActivity(aveCustomScreenView.class, screen).setup();
    }

    @Test
    public void reviewDialsHidesForUnknownTypesAndNeedsTheNetwork() throws Exception {
        SlidingMenu menu = menuWithPush("Call us", "119", "aveCallNowView");
        // For the call-now type, review starts the dial intent itself instead of a screen.
        popupButton(R.id.layout_custom_review_button).performClick();
        Intent dial = nextStarted(menu);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15555550100", dial.getDataString());

        menuWithPush("Update the app", "105", "aveUnknownView");
        // An unknown type hides the review button; close dismisses the popup.
        assertEquals(View.GONE, popupButton(R.id.layout_custom_review_button).getVisibility());
        popupButton(R.id.layout_custom_close_button).performClick();
        assertFalse(popup().isShowing());

        menu = menuWithPush("New offers", "105", "aveCustomScreenView");
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is removed only after the menu is built, so the popup is shown and only the
        // review click meets the missing connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        // Cleared so getLatestAlertDialog returns the dialog from this click.
        ShadowAlertDialog.reset();
        popupButton(R.id.layout_custom_review_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // No screen is started; the connection error alert is shown instead.
        assertNull(shadowOf(menu).getNextStartedActivity());
        assertEquals(ctx.getString(R.string.connection_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void removeAndMarkReadKeepTheRest() {
        deliver("first", "101", "aveHtmlView");
        deliver("second", "105", "aveCustomScreenView");
        deliver("third", "119", "aveCallNowView");
        ArrayList<NotificationModel> list = NotificationUtil.getDb(ctx);
        // The list comes back newest first: [third, second, first].
        assertEquals("third", list.get(0).getMessage());

        // Removes "second" (index 1) and marks "first" (index 2) read, using models from the
        // earlier read. After reloading, the list is [third, first], with only "first" read.
        NotificationUtil.removeFromList(list.get(1), ctx);
        NotificationUtil.setRead(list.get(2), ctx);
        list = NotificationUtil.getDb(ctx);
        assertEquals(2, list.size());
        assertEquals("third", list.get(0).getMessage());
        assertFalse(list.get(0).isRead());
        assertEquals("first", list.get(1).getMessage());
        assertTrue(list.get(1).isRead());
    }
}
