/*
 * Robolectric tests drive the login pages, registration, stage (preview) start-up and the stage
 * refresh button against a local TestServer that setUp starts before each test. The helpers share
 * one pattern: build an activity, feed URLs straight to its WebView client with go, then poll with
 * until or nextStarted while main-looper work, including answers from server requests, is allowed
 * to run. Tests change static state (Constants.MiraLio_Stage, the server address, the app's user
 * name), and tearDown puts it back so no test sees another's settings.
 */
package com.miralio;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.Gson;
import com.miralio.activities.MainActivity;
import com.miralio.activities.SlidingMenu;
import com.miralio.activities.SplashActivity;
import com.miralio.activities.StageSplashActivity;
import com.miralio.activities.UserCreateAccount;
import com.miralio.activities.UserLogin;
import com.miralio.activities.aveCustomScreenView;
import com.miralio.activities.aveNoteView;
import com.miralio.activities.aveStageView;
import com.miralio.fragments.aveHtmlViewFragment;
import com.miralio.helpers.MenuHelper;
import com.miralio.models.ImageModel;
import com.miralio.models.NavigationModel;
import com.miralio.models.ScreenModel;
import com.miralio.preview.R;
import com.miralio.util.ApiRequestManager;
import com.miralio.util.Constants;
import com.miralio.util.ImageManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Login pages, registration, stage (preview) mode and its refresh button. */
@RunWith(RobolectricTestRunner.class)
public class LoginStageTest {
    /**
     * The URL the sign-in page goes to on success, ending at an open rememberme value so each test
     * appends its own, e.g. SUCCESS + "true&roleID=3" gives rememberme=true and role 3.
     */
    private static final String SUCCESS = "file:///android_asset/html/login/success?email=user@miralio.com&pass=demo123&rememberme=";
    /**
     * Server root from TestServer.start; tearDown restores it into Constants, and the stage test
     * builds an image URL from it.
     */
    private String base;
    private MiraLioApplication app;
    /**
     * Kept as a field so a test can still reach the last registration form after register returns,
     * e.g. to see it finish once its dialog is closed.
     */
    private UserCreateAccount form;

    @Before
    public void setUp() throws Exception {
        base = TestServer.start();
        app = (MiraLioApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // These are statics that outlive the test: registration points the server at a dead
        // address and the stage tests turn stage mode on, so both are reset here along with the
        // user name.
        Constants.MiraLio_Stage = false;
        Constants.setServer(base);
        MiraLioApplication.setUsername(Constants.MiraLio_Account);
    }

    /**
     * Polls up to 200 times, idling the main looper and sleeping 50 ms each round (about 10 s),
     * then checks once more so a timeout fails with "timed out: " plus what.
     */
    private static void until(String what, Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("timed out: " + what, done.call());
    }

    private Intent nextStarted(Activity a) throws Exception {
        Intent[] next = new Intent[1];
        // getNextStartedActivity takes the intent off Robolectric's queue, so the first one found
        // is held in next[0] and the short-circuit stops asking again; otherwise until's final
        // check would lose it.
        until("an activity is started", () -> next[0] != null || (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The login screen as a grid or list menu opens it for a login-only item. */
    private UserLogin guarding(String screenType, int id) {
        // Passes the screen's JSON as screenModel together with its type and id, the extras a menu
        // sends when a login-only item is tapped.
        Intent i = new Intent(app, UserLogin.class).putExtra("screenType", screenType).putExtra("screenId", id)
                .putExtra("screenModel", new ApiRequestManager().getScreenJSON(String.valueOf(id), app));
        UserLogin a = Robolectric.buildActivity(UserLogin.class, i).setup().get();
        // Lets work the activity posted during setup run before the test looks at its page.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private String str(int id) {
        return app.getString(id);
    }

    /**
     * Acts as if the page navigated to url by calling the WebViewClient directly, then runs what
     * that posted; returns whether the client took the URL.
     */
    private static boolean go(Activity a, String url) {
        WebView v = (WebView) a.findViewById(R.id.web_view);
        boolean handled = shadowOf(v).getWebViewClient().shouldOverrideUrlLoading(v, url);
        shadowOf(Looper.getMainLooper()).idle();
        return handled;
    }

    private static void has(Activity a, String part) {
        // The failure message is the loaded URL itself, so a wrong page shows what was loaded
        // instead.
        String page = shadowOf((WebView) a.findViewById(R.id.web_view)).getLastLoadedUrl();
        assertTrue(page, page.startsWith("file:///android_asset/html/login/") && page.contains(part));
    }

    @Test
    public void signInShowsTheGuardedScreen() throws Exception {
        UserLogin login = guarding("aveHtmlView", 120);
        has(login, "/login/sign-in.html?");
        has(login, "&loginURL=" + Constants.MiraLio_UserLogin_HybridLoginUserProfileURL + "&");
        // One back press steps the page back once; a camera picture reaches the page.
        WebView web = (WebView) login.findViewById(R.id.web_view);
        // With a page history present, back must go back in the page instead of closing the login
        // screen.
        shadowOf(web).setCanGoBack(true);
        login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(login.isFinishing());
        Uri[] picked = {null};
        shadowOf(web).getWebChromeClient().openFileChooser(u -> picked[0] = u, "image/*", "camera");
        // The fragment in frame_container gets the chooser result with request code 1; the intent
        // carries no data, yet a URI must reach the callback, as with a camera shot.
        login.getFragmentManager().findFragmentById(R.id.frame_container).onActivityResult(1, Activity.RESULT_OK, new Intent());
        assertNotNull(picked[0]);

        // The success URL is consumed, stores mail, password and role "3", and replaces the login
        // page with screen 120 as an aveHtmlViewFragment built from its ScreenModel.
        assertTrue(go(login, SUCCESS + "true&roleID=3"));
        assertTrue(MiraLioApplication.getUserLoginStatus());
        assertEquals("user@miralio.com", app.getUserLoginMail());
        assertEquals("demo123", app.getUserLoginPass());
        assertEquals("3", MiraLioApplication.getUserRole());
        Fragment screen = login.getFragmentManager().findFragmentById(R.id.frame_container);
        assertTrue(screen instanceof aveHtmlViewFragment);
        assertTrue(screen.getArguments().getSerializable("screenModel") instanceof ScreenModel);
        assertEquals(120, screen.getArguments().getInt("screenId"));
    }

    @Test
    public void appStartLoginOpensTheMenuAsGuestOrAfterSignIn() throws Exception {
        // localObj carries the checked navigation of the account, which marks a login shown at app
        // start instead of one guarding a screen.
        NavigationModel nav = MenuHelper.checkNavItems(new ApiRequestManager().getNavigationJSON(Constants.MiraLio_Account, app), app);
        Intent start = new Intent(app, UserLogin.class).putExtra("localObj", nav).putExtra("introMsg", false);
        UserLogin login = Robolectric.buildActivity(UserLogin.class, start).setup().get();
        assertTrue(go(login, "guest://"));
        assertEquals(str(R.string.empty_role_message), ShadowToast.getTextOfLatestToast());
        Intent menu = nextStarted(login);
        assertEquals(SlidingMenu.class.getName(), menu.getComponent().getClassName());
        assertNotNull(menu.getSerializableExtra("localObj"));
        assertTrue(login.isFinishing());

        // A fresh activity from the same intent; with rememberme=false the stored password stays
        // empty.
        login = Robolectric.buildActivity(UserLogin.class, start).setup().get();
        go(login, SUCCESS + "false&roleID=2");
        assertEquals("a password not to be remembered is not kept", "", app.getUserLoginPass());
        assertEquals(SlidingMenu.class.getName(), nextStarted(login).getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void loginPageLinksLoadTheirPagesOnlineOnly() throws Exception {
        UserLogin login = guarding("aveHtmlView", 120);
        go(login, "register://");
        has(login, "/login/sign-up.html?");
        has(login, "&registerURL=" + Constants.MiraLio_UserLogin_HybridRegisterUser + "&");
        has(login, "&key=miralio-reg&");
        go(login, "resetpassword://");
        has(login, "/login/reset-password.html?");
        has(login, "&forgotPassURL=" + Constants.MiraLio_UserLogin_HybridForgotPassURL + "&");
        // Characters such as +, @, & and # are percent-encoded into the sign-in URL, so "p&ss#1"
        // becomes p%26ss%231 and cannot split the query.
        app.setUserLoginMail("a+b@miralio.com");
        app.setUserLoginPass("p&ss#1");
        go(login, "login://");
        has(login, "/login/sign-in.html?");
        has(login, "&email=a%2Bb%40miralio.com&password=p%26ss%231&");
        // Robolectric now fails startActivity when nothing resolves the intent, so a true result
        // here shows an unknown scheme is taken without starting anything.
        shadowOf(app).checkActivities(true);
        assertTrue("a link no app takes does nothing", go(login, "nosuchapp:1"));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        go(login, "register://");
        has(login, "sign-in.html");
        assertEquals(str(R.string.please_check_your_internet_connection), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void screenTypesWithoutAFragmentOpenTheirActivity() throws Exception {
        UserLogin login = guarding("aveCallNowView", 119);
        // A call screen opens the dialer as soon as the guard is built, before any sign-in, with
        // the number from screen 119's data.
        Intent dial = nextStarted(login);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15555550100", dial.getDataString());

        login = guarding("aveNoteView", 117);
        // A note screen has no fragment, so after sign-in it is started as its own activity with
        // the model and id 117.
        go(login, SUCCESS + "true&roleID=2");
        Intent note = nextStarted(login);
        assertEquals(aveNoteView.class.getName(), note.getComponent().getClassName());
        assertTrue(note.getSerializableExtra("screenModel") instanceof ScreenModel);
        assertEquals(117, note.getIntExtra("screenId", 0));
    }

    /** Fills and sends the registration form; returns what its dialog says. */
    private String register(String name, String email, String pass, String again) throws Exception {
        // Each call builds a new form; ids and values are paired by index.
        form = Robolectric.buildActivity(UserCreateAccount.class).setup().get();
        int[] ids = {R.id.user_create_name_surname, R.id.user_create_email, R.id.user_create_password, R.id.user_create_password_validation};
        String[] values = {name, email, pass, again};
        for (int i = 0; i < ids.length; i++) {
            ((EditText) form.findViewById(ids[i])).setText(values[i]);
        }
        // Clearing the last dialog makes until wait for this click's answer, not one left from an
        // earlier call.
        ShadowAlertDialog.reset();
        form.findViewById(R.id.user_account_create_button).performClick();
        until("the form answers", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void registrationAnswersNewKnownAndFailed() throws Exception {
        // Registration is switched on before the create-account button is clicked.
        app.setUserLoginRegistrationActive(app, true);
        UserLogin login = guarding("aveHtmlView", 120);
        login.findViewById(R.id.user_login_create_account).performClick();
        assertEquals(UserCreateAccount.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        // nanoTime keeps the address unused on the server, so the first attempt is a new
        // registration.
        String email = "new" + System.nanoTime() + "@miralio.com";
        assertEquals(str(R.string.user_register_successful), register("New User", email, "secret1", "secret1"));
        assertTrue(TestServer.records().contains("\"username\":\"" + email + "\""));
        // Closing the success dialog with its neutral button finishes the form.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(form.isFinishing());

        assertEquals(str(R.string.duplicate_registration), register("New User", email, "secret1", "secret1"));
        // Under another user name the same form gets the failed answer.
        MiraLioApplication.setUsername("nobody@miralio.com");
        assertEquals(str(R.string.user_register_failed), register("A", "a@miralio.com", "secret1", "secret1"));
        // With no server answering at this address the form shows the common error.
        Constants.setServer("http://127.0.0.1:9/");
        assertEquals(str(R.string.common_error), register("A", "a@miralio.com", "secret1", "secret1"));
    }

    @Test
    public void registrationChecksTheFieldsBeforeSending() throws Exception {
        // split length is one more than the count of "api/register" in the records; comparing
        // before and after shows that none of the invalid forms sends a request.
        int sent = TestServer.records().split("\"api/register\"").length;
        assertEquals(str(R.string.please_fill_all_fields), register("", "a@miralio.com", "secret1", "secret1"));
        assertEquals(str(R.string.invalid_email), register("A", "a@miralio", "secret1", "secret1"));
        // "short" has five characters and is refused, while the seven-character "secret1"
        // elsewhere is accepted.
        assertEquals(str(R.string.invalid_password), register("A", "a@miralio.com", "short", "short"));
        assertEquals(str(R.string.passwords_not_match), register("A", "a@miralio.com", "secret1", "secret2"));
        assertEquals("nothing is sent", sent, TestServer.records().split("\"api/register\"").length);
    }

    /**
     * The reload target: StageSplashActivity with the live, intro and navigation objects it starts
     * from.
     */
    private static void assertReload(Intent i) {
        assertEquals(StageSplashActivity.class.getName(), i.getComponent().getClassName());
        assertNotNull(i.getSerializableExtra("liveObj"));
        assertNotNull(i.getSerializableExtra("introObj"));
        assertNotNull(i.getSerializableExtra("navObj"));
    }

    @Test
    public void stageStartReachesTheMenu() throws Exception {
        Constants.MiraLio_Stage = true;
        // A leftover screen file that SplashActivity must delete when stage mode is on.
        File stale = new File(app.getFilesDir(), "101.json");
        assertTrue(stale.createNewFile());
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(aveStageView.class.getName(), nextStarted(splash).getComponent().getClassName());
        assertFalse("stage mode starts from no local files", stale.exists());

        aveStageView stage = Robolectric.buildActivity(aveStageView.class).setup().get();
        EditText email = (EditText) stage.findViewById(R.id.stage_account_email);
        email.setText("not an e-mail");
        // An invalid address only shows a toast; a valid account then starts the stage splash.
        stage.findViewById(R.id.stage_open_button).performClick();
        assertEquals(str(R.string.invalid_email), ShadowToast.getTextOfLatestToast());
        email.setText(Constants.MiraLio_Account);
        stage.findViewById(R.id.stage_open_button).performClick();
        Intent next = nextStarted(stage);
        assertReload(next); // as the refresh button does

        Activity stageSplash = Robolectric.buildActivity(StageSplashActivity.class, next).setup().get();
        Intent menu = nextStarted(stageSplash);
        assertEquals(SlidingMenu.class.getName(), menu.getComponent().getClassName());
        assertNotNull(menu.getSerializableExtra("localObj"));
        // The stage splash logged in through the preview endpoint on the test server.
        assertTrue(TestServer.records().contains("\"path\":\"api/previewlogin\""));
        ImageModel gone = new Gson().fromJson("{\"imageURL\":\"" + base + "files/gone.png\",\"name\":\"gone\"}", ImageModel.class);
        // A download the server cannot answer returns false and leaves no file behind.
        assertFalse("an image that cannot be had", ImageManager.downloadImage(gone, app));
        assertFalse(new File(Constants.Miralio_Preferences_FilePath, "gone.png").exists());
        // The tab menu an account of navigation type 0 gets, in the preview's colours.
        MenusTest.assertTabsReadable(Robolectric.buildActivity(MainActivity.class, new Intent(menu).setClass(app, MainActivity.class)).setup().get());
    }

    /**
     * Depth-first search of the view tree for the Button drawn from the refreshbutton drawable;
     * returns the first found or null, and the loop ends at once for views that are not groups.
     */
    private static Button refreshButton(View v) {
        if (v instanceof Button && shadowOf(v.getBackground()).getCreatedFromResId() == R.drawable.refreshbutton) {
            return (Button) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            Button b = refreshButton(((ViewGroup) v).getChildAt(i));
            if (b != null) {
                return b;
            }
        }
        return null;
    }

    private static void touch(View v, int action, float x, float y) {
        // Down time and event time are the same instant and meta state is 0; the event is
        // dispatched straight to the view.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    @Test
    public void refreshButtonReloads() throws Exception {
        // Only stage mode adds the refresh button to screens.
        Constants.MiraLio_Stage = true;
        Intent i = new Intent(app, aveCustomScreenView.class).putExtra("screenId", 105)
                .putExtra("screenModel", new ApiRequestManager().getScreenJSON("105", app));
        Activity screen = Robolectric.buildActivity(aveCustomScreenView.class, i).setup().get();
        Button refresh = refreshButton(screen.getWindow().getDecorView());
        assertNotNull("stage screens show the refresh button", refresh);
        touch(refresh, MotionEvent.ACTION_DOWN, 10, 10);
        touch(refresh, MotionEvent.ACTION_MOVE, 40, 60);
        // Down at y=10 and move to y=60 drag the button by 60 - 10 = 50, which the app stores for
        // the next screen.
        assertEquals("dragged, it keeps its place for the next screen", 50, app.getMotionHeight());
        touch(refresh, MotionEvent.ACTION_UP, 40, 60);
        // Releasing after the drag still reloads: the same screen 105 is started again with its
        // model, and this one finishes.
        Intent again = nextStarted(screen);
        assertEquals(aveCustomScreenView.class.getName(), again.getComponent().getClassName());
        assertEquals(105, again.getIntExtra("screenId", 0));
        assertTrue(again.getSerializableExtra("screenModel") instanceof ScreenModel);
        assertTrue(screen.isFinishing());

        // With the tab menu on, refresh goes to StageSplashActivity instead of restarting just the
        // one screen.
        app.setIsTabMenu(app, true);
        screen = Robolectric.buildActivity(aveCustomScreenView.class, i).setup().get();
        refreshButton(screen.getWindow().getDecorView()).performClick();
        assertReload(nextStarted(screen)); // inside the tab menu the whole app reloads
    }
}
