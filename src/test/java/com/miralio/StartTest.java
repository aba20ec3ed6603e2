package com.miralio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.miralio.activities.ListMenu;
import com.miralio.activities.MainActivity;
import com.miralio.activities.SlidingMenu;
import com.miralio.activities.SplashActivity;
import com.miralio.activities.UserLogin;
import com.miralio.activities.aveNavigationActivity;
import com.miralio.models.NavigationModel;
import com.miralio.preview.R;
import com.miralio.util.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The splash screen reaches the menu on a first run, on later runs and offline. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private String base;
    private Path navigation;
    private byte[] sample;

    @Before
    public void setUp() throws Exception {
        base = TestServer.start();
        navigation = TestServer.account().resolve("navigation.json");
        sample = Files.readAllBytes(navigation);
    }

    @After
    public void tearDown() throws Exception {
        Files.write(navigation, sample);
        Constants.setServer(base);
    }

    private void navigation(int type, boolean appStartLogin) throws Exception {
        // Only the first match of each field is changed. For example, type 2 with login false
        // turns `"type" : 3` into `"type": 2` and sets `"appStartLogin": false`.
        String json = new String(sample, StandardCharsets.UTF_8)
                .replaceFirst("\"type\"\\s*:\\s*\\d+", "\"type\": " + type)
                .replaceFirst("\"appStartLogin\"\\s*:\\s*(true|false)", "\"appStartLogin\": " + appStartLogin);
        Files.write(navigation, json.getBytes(StandardCharsets.UTF_8));
    }

    /** Runs the splash screen as the launcher does and returns the intent it starts, or null once it has finished. */
    private Intent launch() throws Exception {
        // Waits up to 300 rounds of 50 ms, about 15 seconds.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            // Checked after the start, so a splash that both starts a menu and finishes returns
            // the intent, not null.
            if (splash.isFinishing()) {
                return null;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the splash screen neither started a menu nor finished");
    }

    private void assertFirstRunOpens(int type, boolean appStartLogin, Class<?> menu) throws Exception {
        navigation(type, appStartLogin);
        Intent next = launch();
        assertEquals(menu.getName(), next.getComponent().getClassName());
        // The navigation passed on must carry the rewritten type and a non-empty item list.
        NavigationModel nav = (NavigationModel) next.getSerializableExtra("localObj");
        assertEquals(type, nav.getType());
        assertFalse(nav.getNavigationItems().isEmpty());
        assertTrue("a new intro message is shown", next.getBooleanExtra("introMsg", false));
    }

    @Test
    public void firstRunOpensTheTabMenu() throws Exception {
        // Type 0 opens MainActivity.
        assertFirstRunOpens(0, false, MainActivity.class);
    }

    @Test
    public void firstRunOpensTheGrid() throws Exception {
        // Type 1 opens aveNavigationActivity.
        assertFirstRunOpens(1, false, aveNavigationActivity.class);
    }

    @Test
    public void firstRunOpensTheDrawer() throws Exception {
        // Type 2 opens SlidingMenu.
        assertFirstRunOpens(2, false, SlidingMenu.class);
    }

    @Test
    public void firstRunOpensTheListMenu() throws Exception {
        // Type 3 opens ListMenu.
        assertFirstRunOpens(3, false, ListMenu.class);
    }

    @Test
    public void appStartLoginOpensTheLoginFirst() throws Exception {
        // With appStartLogin set, the login screen opens ahead of the type's menu.
        assertFirstRunOpens(1, true, UserLogin.class);
    }

    @Test
    public void laterRunOfflineStartsFromTheCache() throws Exception {
        // A first launch online, so the second launch runs as a later run on what the first
        // stored.
        assertNotNull(launch());
        // Both the server and the network are taken away, so only the cache can serve the start.
        Constants.setServer("http://127.0.0.1:9/");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        Intent next = launch();
        // SlidingMenu comes from the sample document's own type, which this test does not rewrite.
        assertEquals(SlidingMenu.class.getName(), next.getComponent().getClassName());
        assertFalse("the intro already shown is not shown again", next.getBooleanExtra("introMsg", true));
    }

    @Test
    public void noCacheAndNoServerEndsInTheRetryToast() throws Exception {
        ((MiraLioApplication) RuntimeEnvironment.getApplication()).setFirstTime(false);
        // A later run with the server unreachable and nothing cached: the splash finishes without
        // starting anything.
        Constants.setServer("http://127.0.0.1:9/");
        assertNull(launch());
        // One more idle, so the toast posted as the splash finishes is shown.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.there_is_problem_try_again),
                ShadowToast.getTextOfLatestToast());
    }
}
