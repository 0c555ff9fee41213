/*
 * Checks small app rules under Robolectric: the paging listener's request counting, Dispatch's
 * threading and failure path, DownloadItem's parcel round trip with null fields, and Util's
 * version comparison and file-name cleaning. Each test builds its own objects and shares no state
 * with the others.
 */
package com.talsadex.mp3.freedown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Parcel;

import com.talsadex.mp3.freedown.library.Dispatch;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppRulesTest {

    @Test
    public void scrollListenerAsksOncePerGrowthAndStartsOverAfterReset() {
        List<String> asked = new ArrayList<>();
        EndlessScrollListener listener = new EndlessScrollListener() {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                asked.add(page + "@" + totalItemsCount);
            }
        };
        // Trace: with 0 items nothing happens. At 10 items the page counter becomes 1, but 0 + 6 <
        // 10, so nothing is asked. Scrolling to 4 + 6 = 10 asks for page 2 at 10. The repeat is
        // ignored because loading is still true. At 20 the growth is taken and 14 + 6 reaches the
        // end, so page 3 is asked in the same call.
        listener.onScroll(null, 0, 0, 0);
        listener.onScroll(null, 0, 6, 10);
        listener.onScroll(null, 4, 6, 10);
        listener.onScroll(null, 4, 6, 10);
        listener.onScroll(null, 14, 6, 20);
        assertEquals(List.of("2@10", "3@20"), asked);

        // After reset the counters are zero again, so the same 10-item list yields page 2 once
        // more.
        listener.reset();
        listener.onScroll(null, 0, 6, 10);
        listener.onScroll(null, 4, 6, 10);
        assertEquals(List.of("2@10", "3@20", "2@10"), asked);
    }

    @Test
    public void dispatchWorksOffTheMainThreadCompletesOnItAndBlockWaits() throws Exception {
        Thread main = Thread.currentThread();
        List<String> seen = new ArrayList<>();
        Dispatch<String> dispatch = new Dispatch<String>() {
            @Override
            public String onWork() {
                assertNotEquals(main, Thread.currentThread());
                return "done";
            }

            @Override
            public void onComplete(String result) {
                seen.add(result + (Thread.currentThread() == main ? " on main" : " elsewhere"));
            }
        };
        // block runs on its own thread because onComplete needs the main looper, which this test
        // thread drives through idleUntil.
        Thread waiter = new Thread(dispatch::block);
        waiter.start();
        AppHost.idleUntil("onComplete", () -> !seen.isEmpty());
        waiter.join(5000);
        assertEquals(List.of("done on main"), seen);
        // A terminated waiter shows that block returned once onComplete had counted the latch
        // down.
        assertEquals(Thread.State.TERMINATED, waiter.getState());

        Dispatch<String> failing = new Dispatch<String>() {
            @Override
            public String onWork() throws IOException {
                throw new IOException("offline");
            }

            @Override
            public void onComplete(String result) {
                seen.add("failed work completed");
            }
        };
        // A failed onWork counts the latch down on the worker thread, so block returns here
        // without the main looper being idled.
        failing.block();
        // Idling now would run any onComplete that had been posted; the list staying unchanged
        // shows none was.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("done on main"), seen);
    }

    @Test
    public void downloadItemSurvivesTheParcelWithNulls() {
        // The two null arguments come back as a null title and a null image URL, checked below.
        DownloadItem item = new DownloadItem(1, "c1d2e3", null, "http://u", "Rain Dance", null,
                "DJ Sora", "Club Hits", "Dance", 3, 2020, 2, 5);
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinding to 0 lets CREATOR read from where writeToParcel began.
        parcel.setDataPosition(0);
        DownloadItem copy = DownloadItem.CREATOR.createFromParcel(parcel);
        assertEquals(List.of(1, "c1d2e3", "http://u", "Rain Dance", "DJ Sora", "Club Hits", "Dance", 3, 2020, 2, 5),
                List.of(copy.getStatus(), copy.getId(), copy.getDownloadUrl(), copy.getFilename(), copy.getArtist(),
                        copy.getAlbum(), copy.getGenre(), copy.getTrack(), copy.getYear(),
                        copy.getCurrentFileSize(), copy.getTotalFileSize()));
        assertNull(copy.getTitle());
        assertNull(copy.getImageUrl());
    }

    @Test
    public void versionsCompareByNumberThenLength() {
        // Parts compare as numbers, so 10 beats 9, although as text "1.10" would sort before
        // "1.9".
        assertEquals(1, Util.versionCompare("1.10", "1.9"));
        // When the shared parts match, the version with more parts is greater: 1.2.1 is above 1.2
        // and, on the next line, 1.0 is above 1 even though the extra part is zero.
        assertEquals(-1, Util.versionCompare("1.2", "1.2.1"));
        assertEquals(1, Util.versionCompare("1.0", "1"));
        assertEquals(0, Util.versionCompare("2.3", "2.3"));
    }

    @Test
    public void fileNamesLoseReservedCharactersAndEveryMp3() {
        // Each of / : * ? | < > and backslash becomes an underscore, and the .mp3 suffix is
        // dropped.
        assertEquals("a_b_c_d_e_f_g_h_i", Util.sanitizeFilename("a/b:c*d?e|f<g>h\\i.mp3"));
        // Every .mp3 is removed, not only the final one, which leaves the space before remix.
        assertEquals("x remix", Util.sanitizeFilename("x.mp3 remix.mp3"));
        // Non-Latin letters and spaces pass through unchanged.
        assertEquals("봄날의 노래", Util.sanitizeFilename("봄날의 노래.mp3"));
    }
}
