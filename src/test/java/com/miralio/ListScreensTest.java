/*
 * Robolectric tests that start the cover flow, main list, photo gallery, notes and RSS screens
 * with the same screenId and screenModel extras the menus use, then drive them with real touch
 * events. A local test server supplies the documents; tests that rewrite the feed file or drop
 * screens rely on tearDown to restore both. The main looper is paused, so helpers advance it with
 * later and poll with waitFor until background work and posted callbacks have finished.
 */
package com.miralio;

import android.app.*;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.*;
import android.widget.*;

import com.afollestad.materialdialogs.*;
import com.jude.easyrecyclerview.EasyRecyclerView;
import com.miralio.activities.*;
import com.miralio.adapters.RssAdapter;
import com.miralio.helpers.JSONParser;
import com.miralio.layouts.CoverFlow;
import com.miralio.models.*;
import com.miralio.preview.R;
import com.miralio.util.NoteUtil;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Cover flow, main list, photo gallery, notes and RSS screens, started as the menus start them. */
@RunWith(RobolectricTestRunner.class)
public class ListScreensTest {

    private Application app;
    /**
     * The feed file that the RSS screen reads; two tests rewrite it to add entries.
     */
    private Path feed;
    private String feedText;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        app = RuntimeEnvironment.getApplication();
        feed = TestServer.account().getParent().getParent().resolve("files/feed.xml");
        // The original text is kept so tearDown can write it back after a test has changed the
        // file.
        feedText = new String(Files.readAllBytes(feed), StandardCharsets.UTF_8);
    }

    @After
    public void tearDown() throws Exception {
        Files.write(feed, feedText.getBytes(StandardCharsets.UTF_8));
        // Brings back screens that a test removed with TestServer.drop, so later tests see the
        // full account.
        TestServer.restoreScreens();
    }

    @Test
    public void coverFlowShowsScaledCoversFlingsAndOpensTheClickedScreen() throws Exception {
        aveCoverView covers = start(aveCoverView.class, 109).get();
        CoverFlow flow = covers.findViewById(R.id.coverflow);
        aveCoverView.ImageAdapter adapter = (aveCoverView.ImageAdapter) flow.getAdapter();
        // Side by side from the centre, the first (selected) on top, each shown and scaled by the adapter.
        for (int i = 0; i < 3; i++) {
            // The covers are laid out so that the selected one is the last child, drawn on top: i
            // = 0 is child 2, and i = 1 and i = 2 are the children below it.
            View cover = flow.getChildAt(2 - i);
            assertNotNull(((ImageView) cover).getDrawable());
            // Each cover's scale must equal what the adapter computes for its offset from the
            // selection, within 0.001.
            assertEquals(adapter.getScale(i == 0, i), cover.getScaleX(), 0.001f);
            // The selected cover is centred within 1 px; every other cover lies to the right of
            // the cover one step nearer the centre.
            if (i == 0) assertEquals(flow.getWidth() / 2f, (cover.getLeft() + cover.getRight()) / 2f, 1);
            else assertTrue(cover.getLeft() > flow.getChildAt(3 - i).getLeft());
        }
        // A fast fling to the left moves on to the last cover; a tap on it opens News (116).
        float x = flow.getWidth() / 2f, y = flow.getHeight() / 2f;
        // A quick drag of 120 px to the left, spread over two moves about 10 ms apart, is fast
        // enough to count as a fling.
        drag(flow, 0, y, x, x - 40, x - 120);
        assertEquals(2, flow.getSelectedItemPosition());
        tap(flow, x, y);
        assertOpens(aveRSSView.class, 116);
        // Its screen gone: the connection error, and the cover flow stays.
        TestServer.drop(app, 116);
        tap(flow, x, y);
        assertConnectionError();
        assertFalse(covers.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
        // A cover whose type names no screen of this app: the same error.
        ScreenModel model = (ScreenModel) covers.getIntent().getSerializableExtra("screenModel");
        // Changes the first item's screenType in the shared model, which the getter hands out
        // directly, before the model is put into a new intent.
        ReflectionHelpers.setField(model.getTableItems().get(0), "screenType", "aveLaterView");
        // Clears earlier dialogs, so that the next check cannot pass on the error from the
        // previous tap.
        ShadowAlertDialog.reset();
        tap(Robolectric.buildActivity(aveCoverView.class, covers.getIntent().putExtra("screenModel", model)).setup().get().findViewById(R.id.coverflow), x, y);
        assertConnectionError();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void mainListOpensTheClickedScreenOrShowsTheConnectionError() throws Exception {
        RecyclerView list = start(aveMainListView.class, 110).get().findViewById(R.id.main_list_view);
        // Screen 110 has three rows; the row at index 1 links to screen 105.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Custom Page", text(row(list, 1), R.id.main_list_item_title));
        row(list, 1).performClick();
        assertOpens(aveCustomScreenView.class, 105);
        // A screen the server no longer has, and never cached: the connection error, no screen.
        TestServer.drop(app, 105);
        row(list, 1).performClick();
        assertConnectionError();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void photoGalleryShowsTheTappedImageLarge() throws Exception {
        GridView grid = start(avePhotoGalleryView.class, 111).get().findViewById(R.id.photo_gallery_grid);
        assertEquals(4, grid.getAdapter().getCount());
        // The child view, the position and the id are all 2, so the third image is opened.
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ImageView large = (ImageView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        // Picasso hands a finished image over after 200 ms of the (paused) clock.
        waitFor(() -> {
            // Each poll moves the paused clock on by 50 ms, so the delayed hand-over can happen.
            later(50);
            return large.getDrawable();
        });
        large.performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void notesAreAddedAndEditedPerScreen() throws Exception {
        ActivityController<aveNoteView> notes = start(aveNoteView.class, 117);
        addNote(notes, "Milk");
        addNote(notes, "Call");
        RecyclerView list = notes.get().findViewById(R.id.note_list_view);
        assertEquals(View.GONE, notes.get().findViewById(R.id.empty_view).getVisibility());
        // A tap on the second row opens it in the editor; the change replaces that note.
        tap(list, 20, row(list, 1).getTop() + 5);
        // With a null title only the text changes, and the editor showed the stored title "Call".
        assertEquals("Call", edit(notes, null, "the bank"));
        assertEquals("the bank", text(row(list, 1), R.id.note_row_text));
        // Still two notes stored: the edit replaced the note instead of adding a new one.
        assertEquals(2, NoteUtil.getDb(app, 117).size());
        // Another note screen keeps its own notes.
        Intent other = new Intent(notes.get().getIntent()).putExtra("screenId", 999);
        // Screen 999 has no stored notes, so its empty view shows, while screen 117 keeps its
        // notes.
        assertEquals(View.VISIBLE, Robolectric.buildActivity(aveNoteView.class, other).setup().get().findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void notesAreSwipedAwayAndBulkDeletedOnceConfirmed() throws Exception {
        ActivityController<aveNoteView> notes = start(aveNoteView.class, 117);
        for (String title : new String[]{"One", "Two", "Three", "Four", "Five"}) addNote(notes, title);
        RecyclerView list = notes.get().findViewById(R.id.note_list_view);
        // Back out of a selection: a swipe on a row reveals the delete option, which asks first.
        longPress(list, 0);
        notes.get().onBackPressed();
        // Swipes "One" away, which leaves Two, Three, Four and Five.
        swipeAndConfirm(list, 0);
        assertEquals(app.getString(R.string.note_removed), ShadowToast.getTextOfLatestToast());
        // A long press selects the first row, a tap the third; the toolbar's delete removes both.
        longPress(list, 0);
        // Row 2 is now "Four"; together with the long-pressed "Two", deleting the selection leaves
        // Three and Five.
        tap(list, 20, row(list, 2).getTop() + 5);
        assertTrue(((Toolbar) notes.get().findViewById(R.id.toolbar_top)).getMenu().performIdentifierAction(R.id.delete_all_selected, 0));
        confirm();
        assertEquals(app.getString(R.string.notes_removed), ShadowToast.getTextOfLatestToast());
        assertEquals("Three", text(row(list, 0), R.id.note_row_title));
        // Out of selection mode a swipe deletes again.
        swipeAndConfirm(list, 1);
        assertEquals(1, NoteUtil.getDb(app, 117).size());
        assertEquals("Three", NoteUtil.getDb(app, 117).get(0).getTitle());
        // Back out of another selection: the toolbar arrow closes the screen at once.
        longPress(list, 0);
        notes.get().onBackPressed();
        Toolbar toolbar = notes.get().findViewById(R.id.toolbar_top);
        // The toolbar's navigation arrow is its ImageButton child.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        assertTrue(notes.get().isFinishing());
    }

    @Test
    public void refreshPutsOnlyNewEntriesOnTop() throws Exception {
        aveRSSView activity = start(aveRSSView.class, 116).get();
        // Five rows must be loaded before the feed changes, so there is a baseline to compare
        // against.
        List<String> before = waitForRows(activity, 5);
        // Puts a new titled entry in front of the first item of the feed.
        Files.write(feed, feedText.replaceFirst("<item>", "<item><title>Harbour festival tonight</title></item><item>").getBytes(StandardCharsets.UTF_8));
        // The refresh listener is read by reflection from the first child of the list view, then
        // called directly instead of by pulling.
        SwipeRefreshLayout.OnRefreshListener refresh = ReflectionHelpers.getField(((ViewGroup) activity.findViewById(R.id.postListView)).getChildAt(0), "mListener");
        refresh.onRefresh();
        // The slider shows the five newest; the old fifth item moved down into the rows.
        waitFor(() -> "Harbour festival tonight".equals(text(slide(activity, 0), R.id.rss_slider_title)) ? true : null);
        List<String> after = waitForRows(activity, before.size() + 1);
        assertEquals("Ferry timetable changes", after.get(0));
        // The earlier rows follow the new top row unchanged and in the same order.
        assertEquals(before, after.subList(1, before.size() + 1));
        assertEquals(after.size(), new HashSet<>(after).size());
        // An entry without a title comes in once, and the refresh after it still runs.
        Files.write(feed, feedText.replaceFirst("<item>", "<item><link>https://miralio.com/0</link></item><item>").getBytes(StandardCharsets.UTF_8));
        refresh.onRefresh();
        assertEquals(after.size() + 1, waitForRows(activity, after.size() + 1).size());
        RecyclerView list = ((EasyRecyclerView) activity.findViewById(R.id.postListView)).getRecyclerView();
        RecyclerView.Adapter<?> shown = list.getAdapter();
        // A third refresh of the same feed: the row count must not change, so the entries already
        // shown are not added again.
        refresh.onRefresh();
        // Waits until the adapter has been replaced, which shows that the third refresh has
        // finished.
        waitFor(() -> list.getAdapter() != shown ? true : null);
        assertEquals(after.size() + 1, waitForRows(activity, after.size() + 1).size());
    }

    @Test
    public void rssListLoadsPageTwoAndOpensTheDetailPagerAtTheClickedItem() throws Exception {
        aveRSSView activity = start(aveRSSView.class, 116).get();
        // Page 1 in the slider, page 2 appended below it as rows.
        List<String> rows = waitForRows(activity, 5);
        assertEquals("Museum extends its hours", text(slide(activity, 3), R.id.rss_slider_title));
        assertEquals("Food festival this weekend", rows.get(0));
        assertEquals("School garden project grows", rows.get(4));
        assertEquals(rows.size(), new HashSet<>(rows).size());
        RecyclerView list = ((EasyRecyclerView) activity.findViewById(R.id.postListView)).getRecyclerView();
        // Scrolls so that row 3 is bound; the 100 ms idle lets the layout finish before the click.
        list.scrollToPosition(3);
        later(100);
        row(list, 3).performClick();
        assertPagerShows("Bridge repairs finished early");
        list.scrollToPosition(0);
        later(100);
        // Taps the middle of the slide at index 1 to open its entry.
        View slider = (View) slide(activity, 1).getParent();
        tap(slider, slider.getWidth() / 2f, slider.getHeight() / 2f);
        later(500);
        assertPagerShows("New park opens downtown");
    }

    private void assertPagerShows(String title) throws Exception {
        Intent intent = nextStarted();
        assertEquals(title, intent.getStringExtra("title"));
        ViewPager viewPager = Robolectric.buildActivity(aveRssContentViewPager.class, intent).setup().get().findViewById(R.id.rss_content_pager);
        // The pager must open at the position passed in the intent.
        assertEquals(intent.getIntExtra("position", -1), viewPager.getCurrentItem());
        boolean shown = false;
        // The page whose left edge equals the pager's scroll offset is the page on screen, and it
        // must show the title.
        for (int i = 0; i < viewPager.getChildCount(); i++)
            shown |= viewPager.getChildAt(i).getLeft() == viewPager.getScrollX() && title.equals(text(viewPager.getChildAt(i), R.id.rss_content_title));
        assertTrue(shown);
    }

    private List<String> waitForRows(aveRSSView activity, int count) throws Exception {
        RecyclerView list = ((EasyRecyclerView) activity.findViewById(R.id.postListView)).getRecyclerView();
        waitFor(() -> list.getAdapter() instanceof RssAdapter && ((RssAdapter) list.getAdapter()).getCount() >= count ? true : null);
        // The real sleep lets background threads finish, then idling the clock runs the results
        // they posted.
        Thread.sleep(300);
        later(300);
        // Titles are read from the adapter's data rather than from views, so rows off screen count
        // too.
        return ((RssAdapter) list.getAdapter()).getAllData().stream().map(RssModel::getTitle).collect(Collectors.toList());
    }

    private View slide(aveRSSView activity, int index) {
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(index, false);
        later(0);
        // Slides are found by the tag "viewpager" plus their index; the view returned is the
        // tagged view's parent.
        return (View) activity.findViewById(R.id.viewPager).findViewWithTag("viewpager" + index).getParent();
    }

    private void addNote(ActivityController<aveNoteView> notes, String title) throws Exception {
        notes.get().findViewById(R.id.fab_add).performClick();
        // The note text is the lower-case title, for example "milk" for "Milk".
        edit(notes, title, title.toLowerCase());
    }

    /** Saves the editor just started; returns the title it showed. */
    private String edit(ActivityController<aveNoteView> notes, String title, String text) throws Exception {
        // Pauses the notes screen as leaving it for the editor would, so that resuming it
        // afterwards reloads the list.
        notes.pause();
        Activity editor = Robolectric.buildActivity(AveAddNoteActivity.class, nextStarted()).setup().get();
        String before = text(editor.getWindow().getDecorView(), R.id.add_note_title);
        if (title != null) ((EditText) editor.findViewById(R.id.add_note_title)).setText(title);
        ((EditText) editor.findViewById(R.id.add_note_text)).setText(text);
        editor.findViewById(R.id.add_note_save).performClick();
        assertTrue(editor.isFinishing());
        // Allows up to 2 s of clock time for the save and the editor to finish.
        later(2000);
        notes.resume();
        later(0);
        return before;
    }

    private <T extends Activity> ActivityController<T> start(Class<T> type, int screenId) {
        // The screen model comes from JSONParser's local copy of the screen, as the menus pass it.
        Intent intent = new Intent(app, type).putExtra("screenId", screenId)
                .putExtra("screenModel", new JSONParser().getScreenJSONFromLocalByID(app, String.valueOf(screenId), true, true, false));
        return Robolectric.buildActivity(type, intent).setup();
    }

    private void assertConnectionError() throws Exception {
        // Skips a progress dialog that is still on top and waits for the dialog that replaces it.
        AlertDialog error = waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog ? null : ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(error.isShowing());
        assertEquals(app.getString(R.string.connection_error), shadowOf(error).getTitle().toString());
    }

    private void assertOpens(Class<?> type, int screenId) throws Exception {
        Intent next = nextStarted();
        assertEquals(type.getName(), next.getComponent().getClassName());
        assertEquals(screenId, next.getIntExtra("screenId", 0));
        // The model's screenType must equal the activity's simple name.
        assertEquals(type.getSimpleName(), ((ScreenModel) next.getSerializableExtra("screenModel")).getScreenType());
    }

    private static void swipeAndConfirm(RecyclerView list, int position) {
        float y = row(list, position).getTop() + 5, w = list.getWidth();
        // Drags along row 5 px below its top, from near the right edge to 10 px from the left, in
        // quarter-width steps.
        drag(list, 0, y, w - 10, w * 3 / 4, w / 2, w / 4, 10);
        later(500);
        // After the swipe animation, the tap on the middle of the row hits the revealed delete
        // option, which asks for confirmation.
        tap(list, w / 2, y);
        confirm();
    }

    private static void confirm() {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Presses the dialog's positive button, then lets its effects run for 500 ms.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        later(500);
    }

    private static View row(RecyclerView list, int position) {
        later(20);
        // The 20 ms idle lets pending layout finish; a position that is not bound has no holder,
        // and the test then fails with a NullPointerException.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void tap(View view, float x, float y) {
        // A down event and an up event at the same point, with no hold in between.
        drag(view, 0, y, x, x);
    }

    private static void longPress(RecyclerView list, int position) {
        // A 1000 ms hold, longer than the platform's long-press timeout.
        drag(list, 1000, row(list, position).getTop() + 5, 20, 20);
    }

    /** Touches xs[0] for hold ms, then moves through the other xs. */
    private static void drag(View view, long hold, float y, float... xs) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xs[0], y, 0));
        later(hold);
        for (int i = 1; i < xs.length; i++) {
            int action = i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Every event keeps the down time t and is stamped 10 ms further on from the current
            // clock, so the speed of the gesture follows from the spacing of the xs.
            view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis() + 10 * i, action, xs[i], y, 0));
        }
        later(0);
    }

    private Intent nextStarted() throws Exception {
        return waitFor(() -> shadowOf(app).getNextStartedActivity());
    }

    private static void later(long millis) {
        // Advances the paused main looper's clock and runs whatever falls due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static <T> T waitFor(Callable<T> condition) throws Exception {
        // Up to 200 tries with 50 ms of real sleep each, so about 10 s, before failing; the first
        // non-null value is returned.
        for (int i = 0; i < 200; i++) {
            later(0);
            T value = condition.call();
            if (value != null) return value;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }
}
