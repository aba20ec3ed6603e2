package com.miralio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.miralio.activities.AuthorizationActivity;
import com.miralio.activities.aveTweetView;
import com.miralio.models.ScreenModel;
import com.miralio.preview.R;
import com.miralio.util.ApiRequestManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The tweet screen against the server stand-in's Twitter API and OAuth sign-in. */
@RunWith(RobolectricTestRunner.class)
public class TweetScreenTest {

    private Context ctx;
    private String base;
    private ScreenModel screen;

    @Before
    public void setUp() throws Exception {
        base = TestServer.start();
        ctx = RuntimeEnvironment.getApplication();
        screen = new ApiRequestManager().getScreenJSON("118", ctx);
    }

    @Test
    public void listsTheTimelineOfTheScreensAccount() throws Exception {
        RecyclerView list = (RecyclerView) open(screen).findViewById(R.id.twitter_list);
        // One row for each tweet the screen asks for.
        assertEquals(screen.getTweetCount(), list.getAdapter().getItemCount());
        assertEquals("Our demo app now has a news screen. #miralio",
                ((TextView) list.getChildAt(0).findViewById(R.id.twitter_list_text)).getText().toString());
    }

    @Test
    public void unknownOrPrivateAccountShowsTheToastAndNoRows() throws Exception {
        for (String account : new String[] {"nosuchaccount", "locked"}) {
            // Cleared on each pass, so the assertion sees this account's toast and not the
            // previous one.
            ShadowToast.reset();
            // A copy made through a JSON tree changes only userName and leaves the shared `screen`
            // as it was.
            JsonObject doc = new Gson().toJsonTree(screen).getAsJsonObject();
            doc.addProperty("userName", account);
            Activity a = open(new Gson().fromJson(doc, ScreenModel.class));
            assertEquals(ctx.getString(R.string.invalid_or_secret_twitter_account), ShadowToast.getTextOfLatestToast());
            assertEquals(0, ((RecyclerView) a.findViewById(R.id.twitter_list)).getAdapter().getItemCount());
        }
    }

    @Test
    public void withoutATokenFollowAndRetweetOpenTheSignInWhichStoresTheToken() throws Exception {
        Activity a = open(screen);
        follow(a);
        // The first start is kept as `signIn` and used below; the row click must queue a second
        // one.
        Intent signIn = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AuthorizationActivity.class.getName(), signIn.getComponent().getClassName());
        ((RecyclerView) a.findViewById(R.id.twitter_list)).getChildAt(0).performClick();
        assertEquals(AuthorizationActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        // The sign-in activity built from the intent that follow started.
        Activity auth = Robolectric.buildActivity(AuthorizationActivity.class, signIn).setup().get();
        WebView web = (WebView) auth.findViewById(R.id.twitter_authorization_web);
        waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        String page = shadowOf(web).getLastLoadedUrl();
        assertTrue(page, page.startsWith(base + "twitter/oauth/authorize?oauth_token="));
        // Fetches the authorize page directly over HTTP and takes its first href as the allow
        // link.
        Matcher allow = Pattern.compile("href=\"([^\"]*)\"").matcher(get(page));
        assertTrue(allow.find());
        // The href is HTML-escaped, so `&amp;` is turned back into `&`. Handing the callback URL
        // to the page's client stands in for the WebView following it; true means the app handled
        // it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, allow.group(1).replace("&amp;", "&")));
        // The activity finishes once the access token is stored.
        waitFor(auth::isFinishing);
        assertEquals(ctx.getString(R.string.twitter_sign_in_success), ShadowToast.getTextOfLatestToast());
        assertTrue(((MiraLioApplication) auth.getApplication()).getUserToken() != null);
    }

    @Test
    public void withATokenRetweetOfTheRowAndFollowOfTheAccountReachTheStandIn() throws Exception {
        // A token set before opening, so the actions skip the sign-in.
        MiraLioApplication.setUserToken(ctx, "1-at1", "ats1");
        Activity a = open(screen);
        ((RecyclerView) a.findViewById(R.id.twitter_list)).getChildAt(2).performClick();
        // Confirming the retweet of row 2 must record a retweet of tweet 3003; the empty param
        // matches any line for that path.
        confirm();
        assertEquals(ctx.getString(R.string.retweet_success), ShadowToast.getTextOfLatestToast());
        assertTrue(recorded("twitter/1.1/statuses/retweet/3003.json", ""));

        follow(a);
        confirm();
        assertEquals(ctx.getString(R.string.follow_success), ShadowToast.getTextOfLatestToast());
        // The follow request must name the screen's own account.
        assertTrue(recorded("twitter/1.1/friendships/create.json", "\"screen_name\":\"" + screen.getUserName() + "\""));
        // With a token present, no sign-in is started.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    private Activity open(ScreenModel m) {
        Activity a = Robolectric.buildActivity(aveTweetView.class,
                new Intent(ctx, aveTweetView.class).putExtra("screenModel", m).putExtra("screenId", 118)).setup().get();
        // Idles so the timeline posted after create has loaded.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static void follow(Activity a) {
        Toolbar toolbar = (Toolbar) a.findViewById(R.id.toolbar_top);
        // True only when the toolbar's menu has the follow item and performs it.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.twitter_follow_action, 0));
    }

    private static void confirm() {
        // The newest alert is the confirmation shown by the last action.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean recorded(String path, String param) throws Exception {
        for (String line : TestServer.records().split("\n")) {
            // A line counts when its JSON `path` field equals `path` and it also contains `param`
            // anywhere.
            if (line.contains("\"path\":\"" + path + "\"") && line.contains(param)) {
                return true;
            }
        }
        return false;
    }

    private static String get(String url) throws Exception {
        try (Scanner in = new Scanner(new java.net.URL(url).openStream(), "UTF-8")) {
            // `\A` as the delimiter reads the whole response as one token.
            return in.useDelimiter("\\A").next();
        }
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 200 rounds of 50 ms, about 10 seconds, idling the looper before each check.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("condition not reached");
    }
}
