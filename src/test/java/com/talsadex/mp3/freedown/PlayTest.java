/*
 * Robolectric tests of playback from search rows. Each test installs a ShadowMediaPlayer info
 * provider that records every data source URL the app opens and answers with whatever stream holds
 * at that moment. The test then signs in and searches "rain" through AppHost. It inspects the
 * row's play button, the row's Item and the activity's private mMediaPlayer, read by reflection,
 * to check the button text, the spinner animation and the player state. Reassigning stream between
 * steps changes only the players opened after that point.
 */
package com.talsadex.mp3.freedown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.widget.Button;
import android.widget.ListView;

import com.talsadex.mp3.freedown.model.Item;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayTest {
    /** What the device's decoder makes of each stream the app opens. */
    private MediaInfo stream = new MediaInfo(600000, 300);
    /**
     * The URLs are kept in the order players open them. The list is per test instance, so a test's
     * first play is at index 0.
     */
    private final List<String> opened = new ArrayList<>();

    private ActivityController<MainActivity> startAndSearch() throws Exception {
        // DataSource keeps its path in a private field named dataSource, which is read
        // reflectively so the provider can record the URL.
        Field path = DataSource.class.getDeclaredField("dataSource");
        path.setAccessible(true);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            try {
                opened.add((String) path.get(source));
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
            return stream;
        });
        AppHost.server();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.signIn(controller.get());
        ListView list = AppHost.search(controller.get(), "rain");
        // Waiting for more than one child view ensures that rows 0 and 1 both have views that
        // play(...) can reach.
        AppHost.idleUntil("rows on screen", () -> list.getChildCount() > 1);
        return controller;
    }

    private static Button play(MainActivity activity, int row) {
        // getChildAt indexes the views on screen, not adapter positions, and the two agree only
        // while the list is scrolled to the top.
        return ((ListView) activity.findViewById(R.id.list_view)).getChildAt(row).findViewById(R.id.play);
    }

    private static Item item(MainActivity activity, int row) {
        return (Item) ((ListView) activity.findViewById(R.id.list_view)).getItemAtPosition(row);
    }

    /**
     * mMediaPlayer is private. Reading it reflectively shows whether the activity holds a player
     * at all, since it becomes null after release.
     */
    private static MediaPlayer player(MainActivity activity) throws ReflectiveOperationException {
        Field field = MainActivity.class.getDeclaredField("mMediaPlayer");
        field.setAccessible(true);
        return (MediaPlayer) field.get(activity);
    }

    @Test
    public void playSpinsUntilPreparedThenPausesResumesAndStopsThePreviousRow() throws Exception {
        ActivityController<MainActivity> controller = startAndSearch();
        MainActivity activity = controller.get();
        String pause = activity.getString(R.string.pause);
        String play = activity.getString(R.string.play);

        play(activity, 0).performClick();
        // While the player prepares (300 ms in the default stream), the button carries a spinning
        // animation.
        assertNotNull("spinning", play(activity, 0).getAnimation());
        // The opened URL is the download URL for the row's id, followed by a query with an OAuth
        // signature and the token beginning with "at" that sign-in stored.
        assertTrue(opened.get(0), opened.get(0).startsWith(Util.generate4sharedDlUrl(activity, "a1b2c3") + "?"));
        assertTrue(opened.get(0), opened.get(0).contains("oauth_signature="));
        assertTrue(opened.get(0), opened.get(0).contains("oauth_token=at"));
        // Once prepared, the button text flips to pause and the animation is cleared.
        AppHost.idleUntil("playing", () -> pause.contentEquals(play(activity, 0).getText()));
        assertNull(play(activity, 0).getAnimation());
        ShadowMediaPlayer player = shadowOf(player(activity));
        assertEquals(State.STARTED, player.getState());

        // Clicking while playing pauses the player, and clicking again resumes it.
        play(activity, 0).performClick();
        assertEquals(State.PAUSED, player.getState());
        AppHost.idleUntil("paused", () -> play.contentEquals(play(activity, 0).getText()));
        play(activity, 0).performClick();
        assertEquals(State.STARTED, player.getState());

        ((ListView) activity.findViewById(R.id.list_view)).performItemClick(null, 1, 0);
        AppHost.idleUntil("the second row playing", () -> item(activity, 1).getIsPlaying() == 1);
        assertEquals(0, item(activity, 0).getIsPlaying());
        AppHost.idleUntil("the first row stopped", () -> play.contentEquals(play(activity, 0).getText()));

        // Pausing the activity pauses the player. Stopping and destroying it releases the player,
        // which leaves it in END.
        controller.pause();
        assertEquals(State.PAUSED, player.getState());
        controller.stop().destroy();
        assertEquals(State.END, player.getState());
    }

    @Test
    public void playerErrorShowsRetriedAndCompletionReleasesThePlayerThenATapPlaysAgain() throws Exception {
        // The error is scheduled 100 ms into playback with MEDIA_ERROR_UNKNOWN and extra 0. stream
        // is changed before startAndSearch, so the first open already gets it.
        stream.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ActivityController<MainActivity> controller = startAndSearch();
        MainActivity activity = controller.get();
        play(activity, 0).performClick();
        AppHost.idleUntil("the error toast", () ->
                activity.getString(R.string.alert_retried).equals(ShadowToast.getTextOfLatestToast()));
        // After the error the activity still holds the player, which has been reset to IDLE.
        assertEquals(State.IDLE, shadowOf(player(activity)).getState());

        // A 500 ms stream with no preparation delay reaches its end quickly. On completion the
        // activity drops its player, and the test polls for the null field.
        stream = new MediaInfo(500, 0);
        play(activity, 1).performClick();
        AppHost.idleUntil("the end of the stream", () -> {
            try {
                return player(activity) == null;
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });

        // Tapping the finished row again opens a new player with a long stream, and the button
        // shows pause once more.
        stream = new MediaInfo(600000, 0);
        play(activity, 1).performClick();
        AppHost.idleUntil("the finished row playing again",
                () -> activity.getString(R.string.pause).contentEquals(play(activity, 1).getText()));
        assertEquals(State.STARTED, shadowOf(player(activity)).getState());
    }
}
