package com.miralio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.miralio.activities.SlidingMenu;
import com.miralio.activities.aveCallNowView;
import com.miralio.activities.aveCustomScreenView;
import com.miralio.activities.aveFormView;
import com.miralio.activities.aveHtmlView;
import com.miralio.activities.aveMapView;
import com.miralio.activities.aveWebView;
import com.miralio.fragments.aveHtmlViewFragment;
import com.miralio.fragments.aveMapViewFragment;
import com.miralio.models.NavigationModel;
import com.miralio.models.ScreenModel;
import com.miralio.preview.R;
import com.miralio.util.ApiRequestManager;
import com.miralio.util.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Web screens: html (plain, catalog, weather, emergency calls), custom, web, form, map, call now. */
@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {
    /** A placeholder left unfilled, e.g. {titleList}. */
    private static final String HOLE = "(?s).*\\{[A-Za-z_]+\\}.*";
    private String base;
    private Application ctx;
    private Path map;
    private byte[] mapSample;

    @Before
    public void setUp() throws Exception {
        base = TestServer.start();
        ctx = RuntimeEnvironment.getApplication();
        map = TestServer.account().resolve("screens/108.json");
        mapSample = Files.readAllBytes(map);
    }

    @After
    public void tearDown() throws Exception {
        Files.write(map, mapSample);
        Constants.setServer(base);
    }

    private Intent intent(Class<?> c, int id) {
        // The model is fetched when the intent is made, so an intent built before the network or
        // the screen goes away still carries its data.
        return new Intent(ctx, c).putExtra("screenId", id)
                .putExtra("screenModel", new ApiRequestManager().getScreenJSON(String.valueOf(id), ctx));
    }

    @SuppressWarnings("unchecked")
    private <T extends Activity> T open(Intent i) throws Exception {
        // The class comes from the intent's component name, so one helper opens any screen type.
        T a = (T) Robolectric.buildActivity((Class<T>) Class.forName(i.getComponent().getClassName()), i).setup().get();
        // Idles so the page load posted during setup has happened.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private <T extends Activity> T open(Class<T> c, int id) throws Exception {
        return open(intent(c, id));
    }

    private static String url(WebView v) {
        return shadowOf(v).getLastLoadedUrl();
    }

    private static String data(WebView v) {
        // The HTML from the last loadDataWithBaseURL call.
        return shadowOf(v).getLastLoadDataWithBaseURL().data;
    }

    /** What the page's alert() hands the app. */
    private static boolean alert(WebView v, String message) {
        // Calls the page's chrome client with an empty URL and a JsResult that does nothing; true
        // means the app took the alert.
        return shadowOf(v).getWebChromeClient().onJsAlert(v, "", message, new JsResult(r -> { }));
    }

    private static String pageQuery(int id) {
        // For screen 101 this gives `?filePath=../..` + the files path + `/&jsonData=101&lang=` +
        // the device language.
        return "?filePath=../.." + Constants.Miralio_Preferences_FilePath + "/&jsonData=" + id + "&lang=" + MiraLioApplication.getDeviceLang();
    }

    private static void until(String what, java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out: " + what);
    }

    /** The drawer, started with the given items of the sample navigation, showing item 0. */
    private SlidingMenu drawer(String... ids) throws Exception {
        NavigationModel nav = new ApiRequestManager().getNavigationJSON(MiraLioApplication.getUsername(), ctx);
        // Keeps only the listed screen ids, in the document's order, so a drawer position indexes
        // that order.
        nav.getNavigationItems().removeIf(item -> !Arrays.asList(ids).contains(item.getAccountScreenID()));
        SlidingMenu m = Robolectric.buildActivity(SlidingMenu.class, new Intent(ctx, SlidingMenu.class).putExtra("localObj", nav)).setup().get();
        // Waits until the drawer has put its first fragment in the frame.
        until("first screen", () -> m.getFragmentManager().findFragmentById(R.id.frame_container) != null);
        return m;
    }

    private static Fragment show(SlidingMenu m, int position) throws Exception {
        Fragment before = m.getFragmentManager().findFragmentById(R.id.frame_container);
        // displayView is private, so it is called through reflection with the int position.
        ReflectionHelpers.callInstanceMethod(m, "displayView", ReflectionHelpers.ClassParameter.from(int.class, position));
        // Waits for a different fragment instance than before, so an unchanged frame is not
        // mistaken for the new screen.
        until("screen " + position, () -> m.getFragmentManager().findFragmentById(R.id.frame_container) != before);
        return m.getFragmentManager().findFragmentById(R.id.frame_container);
    }

    private static void assertCatalogSteps(WebView v, Runnable back) {
        String catalog = data(v);
        // The asset base URL lets the generated page's relative references resolve.
        assertEquals("file:///android_asset/html/catalog/", shadowOf(v).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(catalog, catalog.contains("var titles = [\"Coffee\",\"Tea\"];"));
        assertTrue(catalog.contains("files/cat2_thumb.png\"];"));
        // HOLE matches any `{name}` left in the page; `(?s)` lets `.*` cross line breaks.
        assertFalse("every placeholder filled", catalog.matches(HOLE));
        // An alert of "category=1" steps into a category, and "product=1" then into a product.
        assertTrue(alert(v, "category=1"));
        String category = data(v);
        assertTrue(category, category.contains("var titles = [\"Black tea\",\"Green tea\"];"));
        assertFalse(category.matches(HOLE));
        assertTrue(alert(v, "product=1"));
        String product = data(v);
        assertTrue(product.contains("<title>Green tea</title>"));
        assertTrue(product.contains("files/product4.png"));
        // The `&lt;` shows that product text is HTML-escaped.
        assertTrue(product.contains("Light green tea, steep &lt; 3 minutes."));
        assertFalse(product.matches(HOLE));
        // Two backs go product to category to catalog, and each must restore the exact earlier
        // HTML.
        back.run();
        assertEquals(category, data(v));
        back.run();
        assertEquals(catalog, data(v));
    }

    @Test
    public void htmlScreensLoadTheirPageOverTheCachedDocument() throws Exception {
        // Each case is id, page address and extra query; only weather adds a city.
        String[][] cases = {{"101", Constants.Miralio_Preferences_HtmlFilePath, ""},
                {"104", "file:///android_asset/html/EmergencyCalls.html", ""},
                {"103", "file:///android_asset/html/weather/weather.html", "&city=Istanbul"}};
        for (String[] c : cases) {
            int id = Integer.parseInt(c[0]);
            aveHtmlView a = open(aveHtmlView.class, id);
            assertEquals(c[1] + pageQuery(id) + c[2], url(a.findViewById(R.id.web_view)));
            // The page reads this cached document, `<id>.json` in the app's files path.
            String cached = new String(Files.readAllBytes(new File(Constants.Miralio_Preferences_FilePath, id + ".json").toPath()), StandardCharsets.UTF_8);
            assertTrue("the page reads its document", cached.contains(a.load().getScreenType()));
        }
        // The emergency page is opened again for the link checks.
        assertDials(open(aveHtmlView.class, 104).findViewById(R.id.web_view));
    }

    /** A tap on a number of the emergency page calls it; a web or local link stays in the screen, one no app takes does nothing. */
    private void assertDials(WebView v) {
        // Web and asset links return false, so the WebView loads them itself.
        assertFalse(shadowOf(v).getWebViewClient().shouldOverrideUrlLoading(v, base + "files/page.html"));
        assertFalse(shadowOf(v).getWebViewClient().shouldOverrideUrlLoading(v, "file:///android_asset/html/EmergencyCalls.html"));
        // A tel: link is taken by the app and started as an ACTION_VIEW.
        assertTrue(shadowOf(v).getWebViewClient().shouldOverrideUrlLoading(v, "tel:155"));
        Intent call = shadowOf(ctx).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, call.getAction());
        assertEquals("tel:155", call.getDataString());
        // From here startActivity throws when no app resolves the intent; the unknown scheme must
        // still return true without the exception escaping.
        shadowOf(ctx).checkActivities(true);
        assertTrue(shadowOf(v).getWebViewClient().shouldOverrideUrlLoading(v, "nosuchapp:1"));
    }

    @Test
    public void catalogStepsThroughCategoryAndProductAndBack() throws Exception {
        aveHtmlView a = open(aveHtmlView.class, 102);
        WebView v = a.findViewById(R.id.web_view);
        // The back action is the activity's onBackPressed; one more back after the catalog
        // finishes the screen.
        assertCatalogSteps(v, a::onBackPressed);
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void customScreenShowsItsHtml() throws Exception {
        aveCustomScreenView a = open(aveCustomScreenView.class, 105);
        String html = ((ScreenModel) a.getIntent().getSerializableExtra("screenModel")).getContentHtml();
        assertTrue(html.contains("<h2>Custom page</h2><p>HTML written in the panel.</p><img src=\"" + base + "files/photo1.png\"/>"));
        assertEquals(html, data((WebView) a.findViewById(R.id.custom_screen_view)));
    }

    @Test
    public void webScreenLoadsItsUrl() throws Exception {
        aveWebView a = open(aveWebView.class, 106);
        assertEquals(base + "files/page.html", url(a.findViewById(R.id.screen_web_view)));
        // Its screen gone from the server and never cached: the message, and the screen closes.
        Intent gone = intent(aveWebView.class, 106);
        TestServer.drop(ctx, 106);
        try {
            assertTrue(open(gone).isFinishing());
        } finally {
            TestServer.restoreScreens();
        }
        assertEquals(ctx.getString(R.string.please_check_your_internet_connection), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void offlineTheLocalPagesShowAndTheOnlineScreensCloseWithAMessage() throws Exception {
        // Intents are built while online, since intent() fetches each model.
        Intent plain = intent(aveHtmlView.class, 101);
        Intent[] online = {intent(aveHtmlView.class, 102), intent(aveHtmlView.class, 103), intent(aveWebView.class, 106), intent(aveMapView.class, 108)};
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Activity a = open(plain);
        assertFalse(a.isFinishing());
        assertEquals(Constants.Miralio_Preferences_HtmlFilePath + pageQuery(101), url(a.findViewById(R.id.web_view)));
        for (Intent i : online) {
            ShadowToast.reset();
            a = open(i);
            // The class name is the failure message, so it shows which screen stayed open.
            assertTrue(i.getComponent().getShortClassName(), a.isFinishing());
            assertEquals(ctx.getString(R.string.please_check_your_internet_connection), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void formSendsAFieldPerItemAndTellsTheAnswer() throws Exception {
        aveFormView a = open(aveFormView.class, 107);
        // The first child of the form widget holds the three fields and the send view: 4 children.
        LinearLayout form = (LinearLayout) ((LinearLayout) a.findViewById(R.id.form_widget)).getChildAt(0);
        assertEquals(4, form.getChildCount());
        // nanoTime makes the name unique, so this run's record is found among earlier ones.
        String who = "Ada" + System.nanoTime();
        String[] hints = {"Name", "E-mail", "Message"}, values = {who, "ada@example.com", "Hello there"};
        for (int i = 0; i < 3; i++) {
            assertEquals(hints[i], ((EditText) form.getChildAt(i)).getHint().toString());
            ((EditText) form.getChildAt(i)).setText(values[i]);
        }
        // The e-mail field's input type includes the e-mail variation bit.
        assertTrue((((EditText) form.getChildAt(1)).getInputType() & InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS) != 0);
        View send = form.getChildAt(3);
        send.performClick();
        until("the answer", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(ctx.getString(R.string.form_sent), ShadowToast.getTextOfLatestToast());
        // The first recorded line that holds this run's name, or an empty string, which then fails
        // the checks below.
        String sent = Arrays.stream(TestServer.records().split("\n")).filter(l -> l.contains(who)).findFirst().orElse("");
        for (String kv : new String[] {"\"path\":\"api/form\"", "\"Name\":\"" + who, "\"E-mail\":\"ada@example.com\"",
                "\"Message\":\"Hello there\"", "\"accountScreenId\":\"107\"", "\"accountName\":\"demo@miralio.com\""}) {
            assertTrue(sent, sent.contains(kv));
        }

        ShadowToast.reset();
        // With the server pointed away, the same send shows the failure toast.
        Constants.setServer("http://127.0.0.1:9/");
        send.performClick();
        until("the failure", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(ctx.getString(R.string.form_send_failed), ShadowToast.getTextOfLatestToast());
    }

    private static void assertNavigates(WebView v, Activity a) {
        // A coordinates alert opens a confirm dialog; its positive button starts ACTION_VIEW on
        // `google.navigation:q=` plus the coordinates.
        assertTrue(alert(v, "41.0256,28.9741"));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.navigate_msg), shadowOf(d).getMessage().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent go = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, go.getAction());
        assertEquals("google.navigation:q=41.0256,28.9741", go.getDataString());
        // With no app to navigate, the tap does nothing.
        shadowOf(a.getApplication()).checkActivities(true);
        // With no app resolving, confirming again must not throw out of the test.
        assertTrue(alert(v, "41.0256,28.9741"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mapBuildsAMarkerPerFlagAndNavigatesToIt() throws Exception {
        // The languages as the splash sets them from the account.
        ((MiraLioApplication) ctx).setLocaleCodes(ctx, new ApiRequestManager().getMainJSON(MiraLioApplication.getUsername(), ctx).getLocaleCodes());
        // The title gets an apostrophe and angle brackets and the body a literal backslash-n, to
        // check that the title comes out as `&#39;`, `&lt;` and `&gt;` and that `\n` is kept as
        // written.
        String json = new String(mapSample, StandardCharsets.UTF_8).replace("<EN>Galata Tower<EN>", "<EN>Galata's <Tower><EN>")
                .replace("Medieval stone tower<EN>", "Medieval\\nstone tower<EN>");
        Files.write(map, json.getBytes(StandardCharsets.UTF_8));
        aveMapView a = open(aveMapView.class, 108);
        WebView v = a.findViewById(R.id.map_webview);
        String page = data(v);
        assertTrue(page.contains("<title>Map</title>"));
        // The map centre, then the marker list, where each entry is lat, lng and 4.
        assertTrue(page.contains("var center = [41.0082, 28.9784];"));
        assertTrue(page, page.contains("Galata&#39;s &lt;Tower&gt;</h1><div id=\"bodyContent\"><p>Medieval\\nstone tower</p><a href=\"#\" onclick=\"getCoords(41.0256,28.9741);\">"));
        assertTrue(page.contains("',41.0256,28.9741, 4],['"));
        assertTrue(page.contains("getCoords(41.0086,28.9802);"));
        assertTrue(page.contains("',41.0211,29.0041, 4]];"));
        assertNavigates(v, a);
    }

    @Test
    public void callNowDialsThePhoneNumber() throws Exception {
        aveCallNowView a = open(aveCallNowView.class, 119);
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15555550100", dial.getDataString());
        assertTrue(a.isFinishing());
    }

    @Test
    public void drawerShowsTheHtmlFragmentStepsItsCatalogAndDials() throws Exception {
        // Drawer with three screens: position 0 is html 101, 1 the catalog, 2 the emergency page.
        SlidingMenu m = drawer("101", "102", "104");
        Fragment f = m.getFragmentManager().findFragmentById(R.id.frame_container);
        assertTrue(f instanceof aveHtmlViewFragment);
        assertEquals(Constants.Miralio_Preferences_HtmlFilePath + pageQuery(101),
                url(f.getView().findViewById(R.id.web_view)));
        // The catalog's view is remade once to check that the page is not added twice, so there is
        // one `<title>`.
        WebView v = remade(m, show(m, 1)).findViewById(R.id.web_view);
        assertEquals("the page once", data(v).indexOf("<title>"), data(v).lastIndexOf("<title>"));
        // The key listener is read by reflection from the view's internal listener info; back is
        // sent as a KEYCODE_BACK ACTION_UP.
        View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(v, "mListenerInfo"), "mOnKeyListener");
        assertCatalogSteps(v, () -> keys.onKey(v, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertDials(show(m, 2).getView().findViewById(R.id.web_view));
    }

    @Test
    public void drawerShowsTheMapFragment() throws Exception {
        // An ampersand in the title checks that it reaches the heading as `&amp;`.
        Files.write(map, new String(mapSample, StandardCharsets.UTF_8).replace("<EN>Map<EN>", "<EN>Map & sights<EN>").getBytes(StandardCharsets.UTF_8));
        SlidingMenu m = drawer("108");
        Fragment f = m.getFragmentManager().findFragmentById(R.id.frame_container);
        assertTrue(f instanceof aveMapViewFragment);
        WebView v = remade(m, f).findViewById(R.id.map_webview);
        assertTrue(data(v).contains("onclick=\"getCoords(41.0256,28.9741);\"><img"));
        // After the remade view, each marker's onclick appears only once.
        assertEquals("each marker once", data(v).indexOf("getCoords(41.0256"), data(v).lastIndexOf("getCoords(41.0256"));
        assertTrue(data(v).contains("<h3>Map &amp; sights</h3>"));
        assertNavigates(v, m);
    }

    /** The fragment's view made again, as on a return from the back stack. */
    static View remade(Activity a, Fragment f) {
        // Detach and attach are each executed at once, so the view is destroyed and created again
        // before getView is read.
        a.getFragmentManager().beginTransaction().detach(f).commit();
        a.getFragmentManager().executePendingTransactions();
        a.getFragmentManager().beginTransaction().attach(f).commit();
        a.getFragmentManager().executePendingTransactions();
        return f.getView();
    }
}
