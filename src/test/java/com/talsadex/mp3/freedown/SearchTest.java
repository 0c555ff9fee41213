/*
 * Robolectric tests of search: the order and text of result rows, the toasts for an empty field,
 * no match, a missing token and a malformed answer, a refused answer, suggestions, paging on
 * scroll, pull-to-refresh and how often the interstitial appears. Most tests start from
 * AppHost.startSignedIn and search through AppHost.search, which returns the filled ListView.
 * SearchModule.performApiCall is also called directly to check the raw answer body, or null.
 * Failures are forced by rewriting the stored oauth_token or by passing a local HttpServer's port
 * to AppHost.useProxy.
 */
package com.talsadex.mp3.freedown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.talsadex.mp3.freedown.model.Item;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * Reads every adapter item by position up to getCount, so rows that are off screen are
     * included too.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            names.add(((Item) list.getItemAtPosition(i)).getName());
        }
        return names;
    }

    @Test
    public void searchListsRowsWithDurationAndSizeAndDropsFilesWithoutId3() throws Exception {
        MainActivity activity = AppHost.startSignedIn();
        ListView list = AppHost.search(activity, "rain");

        // most downloaded first; "Rain Sounds for Sleep" has no id3 and is dropped
        assertEquals(List.of("Spring Rain.mp3", "Señorita Rain.mp3", "Rain Dance: Club/Mix.mp3",
                "Rainbow Road.mp3", "Rainy Day Piano.mp3"), names(list));
        // getView with a null convertView builds a fresh row for position 1, regardless of how the
        // list is laid out.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Señorita Rain.mp3", ((TextView) row.findViewById(R.id.listItemId)).getText().toString());
        assertEquals("3:30", ((TextView) row.findViewById(R.id.duration)).getText().toString());
        assertEquals("3.2MB", ((TextView) row.findViewById(R.id.size)).getText().toString());
    }

    @Test
    public void emptyFieldNothingFoundAndNoTokenEachSayWhy() throws Exception {
        MainActivity activity = AppHost.startSignedIn();
        // Submitting an empty field only shows the alert_search hint.
        activity.findViewById(R.id.search_enter).performClick();
        assertEquals(activity.getString(R.string.alert_search), ShadowToast.getTextOfLatestToast());

        // A query with no matches puts no_results into msg_view.
        AppHost.search(activity, "no such song");
        TextView message = activity.findViewById(R.id.msg_view);
        assertEquals(activity.getString(R.string.no_results), message.getText().toString());

        // An empty stored token makes the search fail. commit writes synchronously, so the next
        // search sees it. The toast arrives asynchronously, and the list stays empty.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("oauth_token", "").commit();
        AppHost.search(activity, "rain");
        AppHost.idleUntil("the failure toast", () ->
                activity.getString(R.string.alert_cant_search).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, ((ListView) activity.findViewById(R.id.list_view)).getCount());
    }

    @Test
    public void answerWithoutFilesShowsCantSearch() throws Exception {
        MainActivity activity = AppHost.startSignedIn();
        // Binding port 0 on loopback picks a free port, and a backlog of 0 leaves the queue length
        // to the system. The handler answers every path with 200 and the body "{}".
        HttpServer broken = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        broken.createContext("/", exchange -> {
            byte[] body = "{}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        broken.start();
        try {
            AppHost.useProxy(broken.getAddress().getPort());
            // performApiCall returns the body "{}" unchanged. This shows that the request itself
            // succeeds and that the toast comes from an answer without files.
            assertEquals("{}", SearchModule.performApiCall(activity, Util.generate4sharedQueryUrl(activity, "rain", 0)));
            AppHost.search(activity, "rain");
            // the sign-in it retries fails on this server too, and its toast may come first or last
            assertTrue(ShadowToast.showedToast(activity.getString(R.string.alert_cant_search)));
        } finally {
            // stop(0) shuts the server down without waiting. It sits in finally so the port is
            // freed even when an assertion fails.
            broken.stop(0);
        }
    }

    @Test
    public void nonSuccessAnswerGivesNoResult() throws Exception {
        MainActivity activity = AppHost.startSignedIn();
        String url = Util.generate4sharedQueryUrl(activity, "rain", 0);
        // With the token from sign-in, the raw answer contains a known file name.
        assertTrue(SearchModule.performApiCall(activity, url).contains("Spring Rain"));
        // a token the file service never issued is refused with 401
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("oauth_token", "forged").commit();
        // performApiCall gives null for the refused answer instead of its body.
        assertNull(SearchModule.performApiCall(activity, url));
    }

    @Test
    public void typingFillsSuggestionsAndChoosingOneSearchesIt() throws Exception {
        MainActivity activity = AppHost.startSignedIn();
        AutoCompleteTextView field = activity.findViewById(R.id.search);
        // setText starts filtering, and the suggestions fill asynchronously.
        field.setText("rainb");
        ListAdapter suggestions = field.getAdapter();
        AppHost.idleUntil("suggestions", () -> suggestions.getCount() > 0);
        assertEquals("Rainbow Road", suggestions.getItem(0));

        // what the drop-down does when a row is chosen
        ListView dropDown = new ListView(activity);
        // The adapter is attached so the listener receives a parent that holds the suggestions, as
        // the real drop-down would give it.
        dropDown.setAdapter(suggestions);
        field.getOnItemClickListener().onItemClick(dropDown, null, 0, 0);
        // Choosing a suggestion puts its text into the field and searches it, so the list holds
        // only the exact match.
        assertEquals("Rainbow Road", field.getText().toString());
        ListView list = activity.findViewById(R.id.list_view);
        AppHost.idleUntil("the search answer", () -> list.getCount() > 0);
        assertEquals(List.of("Rainbow Road.mp3"), names(list));
    }

    @Test
    public void scrollingToTheEndAppendsTheNextPage() throws Exception {
        MainActivity activity = AppHost.startSignedIn();
        ListView list = AppHost.search(activity, "a");
        List<String> firstPage = names(list);
        int first = list.getCount();
        // Selecting the last row scrolls the list to its end, which requests the next page. The
        // test waits until the count grows.
        list.setSelection(first - 1);
        AppHost.idleUntil("the next page", () -> list.getCount() > first);
        // The first page stays in place, and the first appended name is new, so the next page is
        // not a repeat of the first.
        assertEquals(firstPage, names(list).subList(0, first));
        assertFalse(firstPage.contains(names(list).get(first)));
    }

    /**
     * The finger goes down at y 50, moves through 80, 110 and so on up to 440 (13 moves), and
     * lifts at 450. That is a 400-pixel drag, which must put the layout into its refreshing state.
     */
    private static void pullDown(SwipeRefreshLayout swipe) throws ReflectiveOperationException {
        long now = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 50, 0));
        for (int y = 80; y <= 450; y += 30) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 450, 0));
        assertTrue(swipe.isRefreshing());
        // Robolectric does not draw, so the spinner's animation, at whose end the library calls
        // the refresh listener, is finished here.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    @Test
    public void pullToRefreshSearchesTheKeywordAgainOrAsksForOne() throws Exception {
        MainActivity activity = AppHost.startSignedIn();
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeLayout);
        // With no keyword yet, a refresh shows the hint and stops the spinner.
        pullDown(swipe);
        AppHost.idleUntil("the hint", () ->
                activity.getString(R.string.alert_search).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(swipe.isRefreshing());

        ListView list = AppHost.search(activity, "rain");
        list.setAdapter(list.getAdapter()); // back to the top
        // The count before the refresh is kept so the wait can confirm that the list was replaced,
        // not appended to.
        int shown = list.getCount();
        ShadowToast.reset();
        pullDown(swipe);
        AppHost.idleUntil("the refreshed list", () -> !swipe.isRefreshing() && list.getCount() == shown);
        assertEquals("Spring Rain.mp3", names(list).get(0));
        // A successful refresh shows no toast, and the first row is unchanged.
        assertNull(ShadowToast.getLatestToast());
    }

    /**
     * Only dialogs whose class is exactly Dialog are counted, so AlertDialog and other subclasses
     * are skipped.
     */
    private static int interstitialsShown() {
        int shown = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            shown += dialog.getClass() == Dialog.class ? 1 : 0;
        }
        return shown;
    }

    @Test
    public void everyThirdSearchShowsTheInterstitialAndAClosedOneLoadsTheNext() throws Exception {
        MainActivity activity = AppHost.startSignedIn();
        AppHost.search(activity, "rain");
        AppHost.search(activity, "love");
        // Two searches show no interstitial and the third shows one. After it is dismissed, three
        // more searches show a second one. getShownDialogs keeps every dialog shown in the test,
        // so the count goes from 1 to 2.
        assertEquals(0, interstitialsShown());
        AppHost.search(activity, "pop");
        assertEquals(1, interstitialsShown());
        ShadowDialog.getLatestDialog().dismiss();
        AppHost.search(activity, "rain");
        AppHost.search(activity, "love");
        AppHost.search(activity, "pop");
        assertEquals(2, interstitialsShown());
    }
}
