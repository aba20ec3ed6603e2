/*
 * Robolectric tests that start each menu activity with the intent the splash screen sends
 * (navigation filtered by MenuHelper.checkNavItems, the intro flag and optional push extras) and
 * then check the rows or tabs shown, which fragment or activity each item opens, the dialogs that
 * appear and the requests TestServer records. setUp saves navigation.json and tearDown writes it
 * back, because roles() and the empty-menu test rewrite it. A test that deletes a screen document
 * restores it in its own finally block. until advances the looper and sleeps in turn until a
 * condition holds or 200 tries pass.
 */
package com.miralio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miralio.activities.AveMenuActivity;
import com.miralio.activities.ListMenu;
import com.miralio.activities.MainActivity;
import com.miralio.activities.SlidingMenu;
import com.miralio.activities.UserLogin;
import com.miralio.activities.aveCustomScreenView;
import com.miralio.activities.aveHtmlView;
import com.miralio.activities.aveNavigationActivity;
import com.miralio.fragments.UserLoginFragment;
import com.miralio.fragments.aveHtmlViewFragment;
import com.miralio.fragments.aveWebViewFragment;
import com.miralio.helpers.MenuHelper;
import com.miralio.models.NavigationModel;
import com.miralio.models.ScreenModel;
import com.miralio.preview.R;
import com.miralio.util.ApiRequestManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The four menus list the items the user may see and open their screens; login, intro, push, stats, rate, exit. */
@RunWith(RobolectricTestRunner.class)
public class MenusTest {
    private Application ctx;
    private MiraLioApplication app;
    /**
     * navigation.json in the account folder; sample holds its bytes as read before any test
     * changed them.
     */
    private Path navigation;
    private byte[] sample;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        ctx = RuntimeEnvironment.getApplication();
        app = (MiraLioApplication) ctx;
        navigation = TestServer.account().resolve("navigation.json");
        sample = Files.readAllBytes(navigation);
    }

    @After
    public void tearDown() throws Exception {
        Files.write(navigation, sample);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void until(String what, Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200; i++) {
            // Advances the looper clock 50 ms and then sleeps 50 ms of real time, so both delayed
            // posts and work from other threads can arrive; after 200 tries it fails with the
            // given description.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.call()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out: " + what);
    }

    /** Starts a menu as the splash screen does. */
    private <T extends AveMenuActivity> T menu(Class<T> type, boolean intro, String... push) {
        // push, when given, must hold three values: screen id, screen type and message, in that
        // order.
        NavigationModel nav = MenuHelper.checkNavItems(new ApiRequestManager().getNavigationJSON("demo@miralio.com", ctx), ctx);
        Intent i = new Intent(ctx, type).putExtra("localObj", nav).putExtra("introMsg", intro);
        if (push.length > 0) {
            i.putExtra("pushNotified", true).putExtra("pushScreenID", push[0]).putExtra("pushScreenType", push[1]).putExtra("pushMessage", push[2]);
        }
        T a = Robolectric.buildActivity(type, i).setup().get();
        idle();
        return a;
    }

    private static int position(AveMenuActivity a, String screenId) {
        // Index of the item with that account screen id in the activity's filtered list, which
        // matches its row or tab position.
        for (int i = 0; i < a.navigationItemModels.size(); i++) {
            if (a.navigationItemModels.get(i).getAccountScreenID().equals(screenId)) {
                return i;
            }
        }
        throw new AssertionError("no item " + screenId);
    }

    private static Fragment shown(Activity a) {
        return a.getFragmentManager().findFragmentById(R.id.frame_container);
    }

    private static View row(Activity a, int list, int position) {
        RecyclerView r = (RecyclerView) a.findViewById(list);
        // Lays the list out 480 by 8000 pixels so that rows of a short menu all get bound holders
        // without scrolling.
        r.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(8000, MeasureSpec.EXACTLY));
        r.layout(0, 0, 480, 8000);
        return r.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The activity a started next, checked to be that screen's with its document. */
    private static Intent opens(Activity a, Class<?> screen, int screenId) throws Exception {
        // One-element array because the lambda cannot assign a local variable; it keeps the intent
        // found by the polling.
        Intent[] next = new Intent[1];
        until("an activity is started", () -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        assertEquals(screen.getName(), next[0].getComponent().getClassName());
        // A missing screenId extra reads as 0, which fails the comparison.
        assertEquals(screenId, next[0].getIntExtra("screenId", 0));
        assertTrue(next[0].getSerializableExtra("screenModel") instanceof ScreenModel);
        return next[0];
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String message() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no alert dialog has been shown since the last reset.
        return d == null ? null : String.valueOf(shadowOf(d).getMessage());
    }

    @Test
    public void tabsShowTheFirstScreenAndOpenEachTab() throws Exception {
        MainActivity a = menu(MainActivity.class, false);
        LinearLayout bar = (LinearLayout) a.findViewById(R.id.tab_bar);
        // One tab per visible navigation item, with the first item's screen (101) shown as a
        // fragment and its title in the action bar.
        assertEquals(a.navigationItemModels.size(), bar.getChildCount());
        assertEquals("About", text(bar.getChildAt(0), R.id.tab_title));
        assertTrue(shown(a) instanceof aveHtmlViewFragment);
        assertEquals(101, shown(a).getArguments().getInt("screenId"));
        assertEquals("About", a.getSupportActionBar().getTitle());
        assertTabsReadable(a);

        // Item 105 opens as an activity rather than a fragment in the tab container.
        bar.getChildAt(position(a, "105")).performClick();
        opens(a, aveCustomScreenView.class, 105);
    }

    /** Each tab title stands out from the tab bar, and the selected tab from the others. */
    static void assertTabsReadable(MainActivity a) {
        LinearLayout bar = (LinearLayout) a.findViewById(R.id.tab_bar);
        // The scroll container's background must be a ColorDrawable for its color to be read.
        int background = ((ColorDrawable) a.findViewById(R.id.tab_scroll).getBackground()).getColor();
        for (int i = 0; i < bar.getChildCount(); i++) {
            // Each tab title's text color against the bar must reach a contrast ratio of 4.5 to 1.
            assertTrue(ColorUtils.calculateContrast(((TextView) bar.getChildAt(i).findViewById(R.id.tab_title)).getCurrentTextColor(), background) >= 4.5);
        }
        // The first tab is the selected one; its alpha must differ from the second tab's by more
        // than 0.1.
        assertNotEquals(bar.getChildAt(0).getAlpha(), bar.getChildAt(1).getAlpha(), 0.1f);
    }

    @Test
    public void titlesShowTheDeviceLanguageEvenWhenItComesLast() throws Exception {
        // The qualifiers set the device locale to Turkish and setDeviceLang picks it up before the
        // menu loads, so the first tab shows its Turkish title.
        RuntimeEnvironment.setQualifiers("tr");
        app.setDeviceLang(app);
        MainActivity a = menu(MainActivity.class, false);
        LinearLayout bar = (LinearLayout) a.findViewById(R.id.tab_bar);
        assertEquals("Hakk\u0131m\u0131zda", text(bar.getChildAt(0), R.id.tab_title));
    }

    @Test
    public void drawerShowsTheFirstScreenAndSwapsToAChosenOne() throws Exception {
        SlidingMenu a = menu(SlidingMenu.class, false);
        until("the first screen shows", () -> shown(a) instanceof aveHtmlViewFragment);
        assertEquals(a.navigationItemModels.size(), ((RecyclerView) a.findViewById(R.id.list_slidermenu)).getAdapter().getItemCount());
        // Laying out and reading the row for item 106 checks its title before tapping it.
        View web = row(a, R.id.list_slidermenu, position(a, "106"));
        assertEquals("Website", text(web, R.id.nav_drawer_title));
        web.performClick();
        until("the chosen screen shows", () -> shown(a) instanceof aveWebViewFragment);
        assertEquals(106, shown(a).getArguments().getInt("screenId"));
        assertEquals("Website", a.getSupportActionBar().getTitle());
    }

    @Test
    public void gridOpensTheItemsScreenActivity() throws Exception {
        aveNavigationActivity a = menu(aveNavigationActivity.class, false);
        assertNull("the grid's sizes assume no action bar", a.getSupportActionBar());
        GridView grid = (GridView) a.findViewById(R.id.menu_grid);
        assertEquals(a.navigationItemModels.size(), grid.getAdapter().getCount());
        // Position 0 is the first item, screen 101, which opens an HTML screen activity.
        grid.performItemClick(null, 0, 0);
        opens(a, aveHtmlView.class, 101);
    }

    @Test
    public void listOpensTheItemsScreenActivity() throws Exception {
        ListMenu a = menu(ListMenu.class, false);
        // Row 1 is the Catalog item, screen 102.
        View catalog = row(a, R.id.menu_list, 1);
        assertEquals("Catalog", text(catalog, R.id.nav_drawer_title));
        catalog.performClick();
        opens(a, aveHtmlView.class, 102);
    }

    @Test
    public void loginOnlyItemShowsTheLoginUntilTheUserHasLoggedIn() throws Exception {
        MainActivity tabs = menu(MainActivity.class, false);
        LinearLayout bar = (LinearLayout) tabs.findViewById(R.id.tab_bar);
        // Item 120 is shown behind a login; before login the tab shows the login fragment, which
        // carries the target screen's type, id and model.
        bar.getChildAt(position(tabs, "120")).performClick();
        idle();
        assertTrue(shown(tabs) instanceof UserLoginFragment);
        Bundle args = shown(tabs).getArguments();
        assertEquals("aveHtmlView", args.getString("screenType"));
        assertEquals(120, args.getInt("screenId"));
        assertTrue(args.getSerializable("screenModel") instanceof ScreenModel);

        // The list menu opens the login as an activity instead, with the same target screen type
        // in its intent.
        ListMenu list = menu(ListMenu.class, false);
        row(list, R.id.menu_list, position(list, "120")).performClick();
        assertEquals("aveHtmlView", opens(list, UserLogin.class, 120).getStringExtra("screenType"));

        // Once logged in, the same tab opens the HTML screen directly.
        app.setUserLoginStatus(ctx, true);
        bar.getChildAt(position(tabs, "120")).performClick();
        idle();
        assertTrue(shown(tabs) instanceof aveHtmlViewFragment);
    }

    private void roles(String first, String others) throws Exception {
        // Sets every empty roleIDs value to others, then the first such value to first; for
        // roles("2, 3", "") only the first item gets roles 2 and 3.
        String json = new String(sample, StandardCharsets.UTF_8).replaceAll("\"roleIDs\"\\s*:\\s*\"\"", "\"roleIDs\": \"" + others + "\"")
                .replaceFirst("\"roleIDs\": \"" + others + "\"", "\"roleIDs\": \"" + first + "\"");
        Files.write(navigation, json.getBytes(StandardCharsets.UTF_8));
    }

    /** The drawer (its own code) and the other menus (loadMenuItems) show nothing and say why. */
    private void emptyMenusSay(int why) {
        // Each menu is started with a fresh dialog record, and must end with no items and an alert
        // whose message is the given string.
        for (Class<? extends AveMenuActivity> type : Arrays.asList(SlidingMenu.class, MainActivity.class)) {
            ShadowAlertDialog.reset();
            assertTrue(menu(type, false).navigationItemModels.isEmpty());
            assertEquals(ctx.getString(why), message());
        }
    }

    @Test
    public void rolesHideItemsAndAnEmptyMenuSaysWhy() throws Exception {
        // Item count with the document as loaded, before any roles are set.
        int all = menu(ListMenu.class, false).navigationItemModels.size();
        roles("2, 3", "");
        ListMenu list = menu(ListMenu.class, false);
        // A user with no role loses the first item only, so the list starts at screen 102.
        assertEquals(all - 1, list.navigationItemModels.size());
        assertEquals("102", list.navigationItemModels.get(0).getAccountScreenID());
        // With role 3 the user sees every item again.
        app.setUserRole("3");
        assertEquals(all, menu(ListMenu.class, false).navigationItemModels.size());

        app.setUserRole("");
        // Every item then needs role 7, which the empty user role lacks, so the menu is empty for
        // role reasons.
        roles("7", "7");
        emptyMenusSay(R.string.empty_role_message);
        Files.write(navigation, new String(sample, StandardCharsets.UTF_8)
                .replaceFirst("\"navigationItems\"\\s*:\\s*\\[[\\s\\S]*\\]", "\"navigationItems\": []").getBytes(StandardCharsets.UTF_8));
        emptyMenusSay(R.string.empty_content_warning);
    }

    @Test
    public void introShowsOnlyWhenNewAndAPushShowsItsPopupInstead() throws Exception {
        // Loads the intro message from the server so menus started with the intro flag have one to
        // show.
        app.setIntroMessage(new ApiRequestManager().getIntroJSON("demo@miralio.com", ctx));
        menu(ListMenu.class, false);
        assertNull(message());
        menu(aveNavigationActivity.class, true);
        assertEquals("Welcome to the MiraLio demo app!", message());

        ShadowAlertDialog.reset();
        // Push extras name screen 105, its type and the message shown in the notification dialog.
        menu(ListMenu.class, true, "105", "aveCustomScreenView", "New page");
        assertNull("a push takes the intro's place", message());
        // The push popup is a plain dialog, not an alert, so it is read through ShadowDialog.
        assertEquals("New page", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.notification_message)).getText().toString());
    }

    @Test
    public void sessionAndShownScreenReachTheServer() throws Exception {
        // Only records appended after this point are inspected, so requests from earlier menus do
        // not count.
        int before = TestServer.records().length();
        menu(SlidingMenu.class, false);
        until("session and screen display are posted", () -> {
            String sent = TestServer.records().substring(before);
            return sent.contains("\"path\":\"api/session\"") && sent.contains("\"path\":\"api/screendisplay\"");
        });
        String sent = TestServer.records().substring(before);
        assertTrue(sent, sent.contains("\"accountName\":\"demo@miralio.com\""));
        String display = sent.substring(sent.indexOf("api/screendisplay"));
        // The screen display record must be on one line that names screen 101, the first screen
        // shown.
        assertTrue(display, display.substring(0, display.indexOf('\n')).contains("\"accountScreenId\":\"101\""));
    }

    @Test
    public void rateAsksAtTheFifthLaunchAndExitAsksThenClosesTheSession() throws Exception {
        app.setRateApp(true);
        // Six launches; only the fifth shows the rate dialog, checked by its title.
        for (int launch = 1; launch <= 6; launch++) {
            ShadowAlertDialog.reset();
            menu(ListMenu.class, false);
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("launch " + launch, launch == 5, d != null && ctx.getString(R.string.menus_rate_title).equals(shadowOf(d).getTitle().toString()));
        }

        ListMenu a = menu(ListMenu.class, false);
        app.setAskBeforeExit(true);
        a.onBackPressed();
        assertEquals(ctx.getString(R.string.menus_exit_message), message());
        // The negative button dismisses the exit question and leaves the activity open.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(a.isFinishing());
        // Records are counted again so the session close is looked for only after the positive
        // exit.
        int before = TestServer.records().length();
        a.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(a.isFinishing());
        until("the session close is posted", () -> TestServer.records().substring(before).contains("\"path\":\"api/sessionclose\""));
    }

    @Test
    public void aScreenThatCannotBeHadShowsTheConnectionError() throws Exception {
        Path screen = TestServer.account().resolve("screens/101.json");
        byte[] doc = Files.readAllBytes(screen);
        // Deleting screen 101's document makes loading the first screen fail; the finally block
        // puts it back even when an assertion fails.
        Files.delete(screen);
        try {
            MainActivity tabs = menu(MainActivity.class, false);
            // The tab menu shows no fragment and an alert telling the user to try again later.
            assertNull(shown(tabs));
            assertEquals(ctx.getString(R.string.please_try_again_later), message());
            ShadowAlertDialog.reset();
            aveNavigationActivity grid = menu(aveNavigationActivity.class, false);
            ((GridView) grid.findViewById(R.id.menu_grid)).performItemClick(null, 0, 0);
            until("the error shows", () -> ctx.getString(R.string.please_try_again_later).equals(message()));
            // After the error from a grid tap, no screen activity is started.
            assertNull(shadowOf(grid).getNextStartedActivity());
        } finally {
            Files.write(screen, doc);
        }
    }
}
