/*
 * Robolectric tests that drive the MP3, radio, TV and video screens with clicks, seek-bar touches,
 * key events and lifecycle steps, then check which URL each screen's static MediaPlayer is playing
 * and which toasts, views and started activities result. setUp starts TestServer, gives the two
 * screen classes fresh static players, and registers the radio stream's media info with
 * ShadowMediaPlayer so preparing that URL succeeds; tests register further URLs through media().
 * setUp also saves the radio screen's document and tearDown writes it back, because setRadioLink
 * rewrites it on disk. waitFor and idle run the main looper so posted work and callbacks complete
 * before assertions.
 */
package com.miralio;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.miralio.activities.SlidingMenu;
import com.miralio.activities.VideoActivity;
import com.miralio.activities.aveFullScreenVideo;
import com.miralio.activities.aveMP3View;
import com.miralio.activities.aveRadioBroadcastView;
import com.miralio.activities.aveTvBroadcastView;
import com.miralio.activities.aveYoutubeView;
import com.miralio.fragments.aveMP3ViewFragment;
import com.miralio.fragments.aveYoutubeViewFragment;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The MP3, radio, TV and video screens, with media served by the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MediaScreensTest {

    /**
     * Turns a ScreenModel into a JsonObject and back, so a test can change one field of a loaded
     * document and open the screen with that copy.
     */
    private final Gson gson = new Gson();
    private Context ctx;
    /**
     * TestServer's URL prefix; media URLs are built by appending paths such as "files/radio.mp3".
     */
    private String base;
    private String stream;
    /**
     * Radio screen document on disk, rewritten by setRadioLink and restored from radioOriginal
     * after each test.
     */
    private Path radioDoc;
    private byte[] radioOriginal;

    @Before
    public void setUp() throws Exception {
        base = TestServer.start();
        ctx = RuntimeEnvironment.getApplication();
        // The players are static fields, so each test replaces them and does not inherit one left
        // playing or released by an earlier test.
        aveMP3View.mPlayer = new MediaPlayer();
        aveRadioBroadcastView.mPlayer = new MediaPlayer();
        stream = base + "files/radio.mp3";
        // 600000 ms of duration and no preparation delay, so the radio stream prepares at once; a
        // test can register it again with a delay.
        media(stream, 600000, 0);
        radioDoc = TestServer.account().resolve("screens/113.json");
        // Read before any test edits the file, so tearDown always restores the unedited document.
        radioOriginal = Files.readAllBytes(radioDoc);
    }

    @After
    public void tearDown() throws Exception {
        Files.write(radioDoc, radioOriginal);
    }

    @Test
    public void mp3ListPlaysPausesSeeksAndWrapsAround() throws Exception {
        ScreenModel m = screen(112);
        String t1 = m.getTableItems().get(0).getFileURL(), t2 = m.getTableItems().get(1).getFileURL();
        // Durations in milliseconds: 65000 shows as "01:05" and is checked below as the total
        // time.
        media(t1, 65000, 0);
        media(t2, 30000, 0);
        aveMP3View a = open(aveMP3View.class, m, 112);
        RecyclerView list = (RecyclerView) a.findViewById(R.id.mp3_list);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(m.getTableItems().get(1).getTitle(), text(list.getChildAt(1), R.id.content_list_title));

        click(a, R.id.button_play);
        waitFor(() -> plays(aveMP3View.mPlayer, t1));
        assertTrue(text(a, R.id.mp3_play_text).endsWith(m.getTableItems().get(0).getTitle()));
        // Advancing the looper clock 2 s advances the shadow player's position, so the timer reads
        // "00:02".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> "01:05".equals(text(a, R.id.mp3_total_time_text)) && "00:02".equals(text(a, R.id.mp3_timer_text)));
        SeekBar bar = (SeekBar) a.findViewById(R.id.seek_bar);
        // Setting progress alone is not enough; the touch-up that follows is what makes the screen
        // seek, after which the timer reads 40000 ms as "00:40".
        bar.setProgress(40000);
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        waitFor(() -> "00:40".equals(text(a, R.id.mp3_timer_text)));
        // The same play button pauses and resumes, checked in both directions.
        click(a, R.id.button_play);
        assertFalse(aveMP3View.mPlayer.isPlaying());
        click(a, R.id.button_play);
        assertTrue(aveMP3View.mPlayer.isPlaying());

        // Kept to check that skipping to the next track releases the old player (state END) rather
        // than reusing it.
        MediaPlayer first = aveMP3View.mPlayer;
        click(a, R.id.button_forward);
        waitFor(() -> plays(aveMP3View.mPlayer, t2));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertTrue(text(a, R.id.mp3_play_text).endsWith(m.getTableItems().get(1).getTitle()));
        // Forward from the last of the two tracks wraps to the first, and previous from the first
        // wraps to the last.
        click(a, R.id.button_forward);
        waitFor(() -> plays(aveMP3View.mPlayer, t1));
        click(a, R.id.button_previous);
        waitFor(() -> plays(aveMP3View.mPlayer, t2));
        // Two rows tapped at once: the second one plays.
        list.getChildAt(0).performClick();
        list.getChildAt(1).performClick();
        waitFor(() -> plays(aveMP3View.mPlayer, t2));
        // The wait, idle and second check make sure a delayed start of the first row does not
        // replace the second track afterwards.
        Thread.sleep(300);
        idle();
        assertTrue(plays(aveMP3View.mPlayer, t2));
        // Closed, the screen stops polling the player.
        Handler monitor = ReflectionHelpers.getField(Robolectric.buildActivity(aveMP3View.class, a.getIntent()).setup().destroy().get(), "monitorHandler");
        Thread.sleep(1200);
        assertFalse(monitor.hasMessages(0));

        // Reopened offline while the track plays: only the toast, through the player's next ticks.
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        open(aveMP3View.class, m, 112);
        // The real sleep plus idle lets the player's periodic ticks run; the track keeps playing
        // and the latest toast is still the connection warning.
        Thread.sleep(1200);
        idle();
        assertTrue(aveMP3View.mPlayer.isPlaying());
        assertEquals(ctx.getString(R.string.please_check_your_internet_connection), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mp3ButtonsOnAnEmptyListOnlyToast() throws Exception {
        // A copy of screen 112 with an empty tableItems array, built through Gson so the other
        // fields stay as loaded.
        JsonObject doc = gson.toJsonTree(screen(112)).getAsJsonObject();
        doc.add("tableItems", gson.toJsonTree(new Object[0]));
        aveMP3View a = open(aveMP3View.class, gson.fromJson(doc, ScreenModel.class), 112);
        for (int button : new int[] {R.id.button_play, R.id.button_forward, R.id.button_previous}) {
            // Reset before each button so the assertion sees the toast from that button and not
            // one left from the previous.
            ShadowToast.reset();
            click(a, button);
            assertEquals(ctx.getString(R.string.empty_mp3_list), ShadowToast.getTextOfLatestToast());
        }
        assertFalse(aveMP3View.mPlayer.isPlaying());
    }

    @Test
    public void drawerMp3FragmentPlaysTheTappedRow() throws Exception {
        NavigationModel nav = new ApiRequestManager().getNavigationJSON(MiraLioApplication.getUsername(), ctx);
        ScreenModel m = screen(112);
        String t1 = m.getTableItems().get(0).getFileURL(), t2 = m.getTableItems().get(1).getFileURL();
        media(t1, 65000, 0);
        media(t2, 30000, 0);
        int row = 0;
        // Finds the drawer row whose item is screen 112; if none matches, get throws and the test
        // fails.
        while (!"112".equals(nav.getNavigationItems().get(row).getAccountScreenID())) {
            row++;
        }
        ActivityController<SlidingMenu> shown = Robolectric.buildActivity(SlidingMenu.class,
                new Intent(ctx, SlidingMenu.class).putExtra("localObj", nav)).setup();
        Activity menu = shown.get();
        idle();
        RecyclerView drawer = (RecyclerView) menu.findViewById(R.id.list_slidermenu);
        // Scrolling first makes the RecyclerView bind a holder for that row, so
        // findViewHolderForAdapterPosition does not return null.
        drawer.scrollToPosition(row);
        idle();
        drawer.findViewHolderForAdapterPosition(row).itemView.performClick();
        // Each try advances the looper 100 ms so the fragment swap after the tap can complete.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return menu.getFragmentManager().findFragmentById(R.id.frame_container) instanceof aveMP3ViewFragment;
        });
        View view = menu.getFragmentManager().findFragmentById(R.id.frame_container).getView();
        idle();
        ((RecyclerView) view.findViewById(R.id.mp3_list)).getChildAt(1).performClick();
        waitFor(() -> plays(aveMP3ViewFragment.mPlayer, t2));
        assertTrue(text(view, R.id.mp3_play_text).endsWith(m.getTableItems().get(1).getTitle()));
        MediaPlayer second = aveMP3ViewFragment.mPlayer;
        ((RecyclerView) view.findViewById(R.id.mp3_list)).getChildAt(0).performClick();
        waitFor(() -> plays(aveMP3ViewFragment.mPlayer, t1));
        // Changing rows ends the previous track's player instead of leaving it running.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
        // Back from the background, play still pauses the track.
        shown.pause().stop().restart().start().resume();
        view.findViewById(R.id.button_play).performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(aveMP3ViewFragment.mPlayer).getState());
        // A track that cannot load says so, and play starts over.
        ShadowMediaPlayer.addException(DataSource.toDataSource(t2), new IOException("no stream"));
        ((RecyclerView) view.findViewById(R.id.mp3_list)).getChildAt(1).performClick();
        waitFor(() -> ctx.getString(R.string.please_check_your_stream_link).equals(ShadowToast.getTextOfLatestToast()));
        // After the failed load, play starts from the first track, t1.
        view.findViewById(R.id.button_play).performClick();
        waitFor(() -> plays(aveMP3ViewFragment.mPlayer, t1));
        // The view made again lists each track once.
        View remade = WebScreensTest.remade(menu, menu.getFragmentManager().findFragmentById(R.id.frame_container));
        // Two rows match the document's two tracks, so building the view again must not append
        // rows to those already listed.
        assertEquals(2, ((RecyclerView) remade.findViewById(R.id.mp3_list)).getAdapter().getItemCount());
    }

    @Test
    public void youtubeFragmentsEachShowTheirOwnVideos() throws Exception {
        NavigationModel nav = new ApiRequestManager().getNavigationJSON(MiraLioApplication.getUsername(), ctx);
        // Only screen 115 is kept, so the drawer's first screen is the YouTube fragment.
        nav.getNavigationItems().removeIf(item -> !"115".equals(item.getAccountScreenID()));
        ActivityController<SlidingMenu> shown = Robolectric.buildActivity(SlidingMenu.class,
                new Intent(ctx, SlidingMenu.class).putExtra("localObj", nav)).setup();
        waitFor(() -> shown.get().getFragmentManager().findFragmentById(R.id.frame_container) instanceof aveYoutubeViewFragment);
        View first = shown.get().getFragmentManager().findFragmentById(R.id.frame_container).getView();
        JsonObject doc = gson.toJsonTree(screen(115)).getAsJsonObject();
        // The second fragment gets a copy whose second video has a different title; if fragments
        // shared their list, the first would show it.
        doc.getAsJsonArray("tableItems").get(1).getAsJsonObject().addProperty("title", "Another video");
        Bundle other = new Bundle();
        other.putSerializable("screenModel", gson.fromJson(doc, ScreenModel.class));
        Fragment second = new aveYoutubeViewFragment();
        second.setArguments(other);
        // Added with a tag and no container, so it runs its lifecycle without replacing the first
        // fragment's view.
        shown.get().getFragmentManager().beginTransaction().add(second, "second").commit();
        idle();
        // Pause and resume call onResume on both fragments; the first must still show its own
        // second title afterwards.
        shown.pause().resume();
        waitFor(() -> "How it works".equals(text(((RecyclerView) first.findViewById(R.id.video_list)).getChildAt(1), R.id.youtube_list_title)));
    }

    @Test
    public void radioPlaysThePlaylistsFirstStreamWithPlayPauseAndVolume() throws Exception {
        aveRadioBroadcastView a = radio();
        // Opened with the default document, whose link is a .pls playlist, the player plays
        // radio.mp3, the playlist's first stream.
        assertTrue(plays(aveRadioBroadcastView.mPlayer, stream));
        TextView title = a.findViewById(R.id.radio_broadcast_title);
        assertEquals("MiraLio Radio", title.getText().toString());
        // The text area inside the paddings must be at least one line high, so the title is not
        // clipped.
        assertTrue("the title has room", title.getHeight() - title.getTotalPaddingTop() - title.getTotalPaddingBottom() >= title.getLineHeight());
        click(a, R.id.radio_play);
        assertFalse(aveRadioBroadcastView.mPlayer.isPlaying());
        click(a, R.id.radio_play);
        assertTrue(aveRadioBroadcastView.mPlayer.isPlaying());

        AudioManager audio = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        // One tap of volume up brings the music stream to its maximum.
        click(a, R.id.volume_up);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        click(a, R.id.volume_mute);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // From 0 after mute: up, up, down leaves the music stream at 1.
        for (int key : new int[] {KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN}) {
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        }
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Offline the screen takes the volume keys too.
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // A true return means the screen handled the key even with no active network.
        assertTrue(radio().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
    }

    @Test
    public void radioDirectLinkPlaysAndABadLinkToasts() throws Exception {
        // Replaces the playlist link with a direct MP3 link, which plays and leaves the play
        // button clickable.
        setRadioLink("{server}files/radio.mp3");
        assertTrue(radio().findViewById(R.id.radio_play).isClickable());
        assertTrue(plays(aveRadioBroadcastView.mPlayer, stream));

        aveRadioBroadcastView.mPlayer.stop();
        // A missing file whose data source throws IOException, so the screen disables play and
        // shows the stream-link toast.
        ShadowMediaPlayer.addException(DataSource.toDataSource(base + "files/missing.mp3"), new IOException("no such stream"));
        setRadioLink("{server}files/missing.mp3");
        assertFalse(radio().findViewById(R.id.radio_play).isClickable());
        assertEquals(ctx.getString(R.string.please_check_your_stream_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void radioPlayTappedBeforeTheStreamIsReadyOnlyToasts() throws Exception {
        // With no preparation delay the stream is already playing when the screen opens, so this
        // tap pauses it.
        aveRadioBroadcastView first = radio();
        click(first, R.id.radio_play);
        assertFalse(aveRadioBroadcastView.mPlayer.isPlaying());
        first.finish();

        // The same URL registered again with a 5000 ms preparation delay, so the next screen's
        // player is still preparing when play is tapped.
        media(stream, 600000, 5000);
        click(radio(), R.id.radio_play);
        assertEquals(ctx.getString(R.string.device_not_supporting_this_format), ShadowToast.getTextOfLatestToast());
        assertFalse(aveRadioBroadcastView.mPlayer.isPlaying());
        // 6 s passes the 5 s preparation delay; the stream then starts without another tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(aveRadioBroadcastView.mPlayer.isPlaying());
    }

    @Test
    public void tvPlayButtonOpensTheFullScreenPlayerWithTheScreen() throws Exception {
        ScreenModel m = screen(114);
        ((MiraLioApplication) ctx).setIsTabMenu(ctx, true);
        aveTvBroadcastView a = open(aveTvBroadcastView.class, m, 114);
        assertTrue(a.findViewById(R.id.play_tv).isClickable());
        click(a, R.id.play_tv);
        // The click starts the full-screen activity; its intent must carry the same screen model,
        // checked by broadcast link.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(aveFullScreenVideo.class.getName(), next.getComponent().getClassName());
        assertEquals(m.getTvBroadcastLink(), ((ScreenModel) next.getSerializableExtra("screenModel")).getTvBroadcastLink());
        // Building that activity from the captured intent shows that it sets the link as its
        // VideoView's URI.
        Activity full = Robolectric.buildActivity(aveFullScreenVideo.class, next).setup().get();
        VideoView video = (VideoView) full.findViewById(R.id.video_activity_video);
        assertEquals(m.getTvBroadcastLink(), shadowOf(video).getVideoURIString());
    }

    @Test
    public void videoClickOpensVideoActivityWithItsUrl() throws Exception {
        JsonObject doc = gson.toJsonTree(screen(115)).getAsJsonObject();
        String url = base + "files/second.mp4";
        // The second video's URL points at a server MP4 file, which the click must pass on as the
        // "web_url" extra.
        doc.getAsJsonArray("tableItems").get(1).getAsJsonObject().addProperty("youtubeURL", url);
        Activity a = open(aveYoutubeView.class, gson.fromJson(doc, ScreenModel.class), 115);
        RecyclerView list = (RecyclerView) a.findViewById(R.id.video_list);
        assertEquals(2, list.getAdapter().getItemCount());
        // The row's title is unchanged by the URL edit.
        assertEquals("How it works", text(list.getChildAt(1), R.id.youtube_list_title));
        list.getChildAt(1).performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(url, next.getStringExtra("web_url"));
        Activity player = Robolectric.buildActivity(VideoActivity.class, next).setup().get();
        assertEquals(url, shadowOf((VideoView) player.findViewById(R.id.video_activity_video)).getVideoURIString());
    }

    private ScreenModel screen(int id) {
        // Loads the screen document for that id through ApiRequestManager.
        return new ApiRequestManager().getScreenJSON(String.valueOf(id), ctx);
    }

    private <T extends Activity> T open(Class<T> type, ScreenModel m, int id) {
        // Passes both the model and its id as extras; setup runs create, start and resume, and
        // idle then runs what those posted.
        T a = Robolectric.buildActivity(type, new Intent(ctx, type).putExtra("screenModel", m).putExtra("screenId", id))
                .setup().get();
        idle();
        return a;
    }

    private aveRadioBroadcastView radio() {
        return open(aveRadioBroadcastView.class, screen(113), 113);
    }

    private void setRadioLink(String link) throws Exception {
        // Always starts from radioOriginal, so successive calls replace the original playlist link
        // rather than stacking edits.
        Files.write(radioDoc, new String(radioOriginal, "UTF-8").replace("{server}files/radio.pls", link).getBytes("UTF-8"));
    }

    private static void media(String url, int duration, int delay) {
        // Registers duration and preparation delay in milliseconds; ShadowMediaPlayer needs this
        // before a player can prepare the URL.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(duration, delay));
    }

    private static boolean plays(MediaPlayer player, String url) {
        // True only when the player is playing and its data source is that URL.
        return player.isPlaying() && DataSource.toDataSource(url).equals(shadowOf(player).getDataSource());
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static String text(Object root, int id) {
        // Accepts an Activity or a View as the root, so the same helper reads texts in screens,
        // list rows and fragment views.
        View v = root instanceof Activity ? ((Activity) root).findViewById(id) : ((View) root).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 200 tries with 50 ms sleeps, about 10 s, before the test fails.
        for (int i = 0; i < 200; i++) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("condition not reached");
    }
}
