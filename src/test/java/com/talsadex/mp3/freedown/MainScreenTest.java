/*
 * Robolectric tests of the main screen that MainActivity builds: the search field and its icons,
 * the empty result list, the bottom ad panel and its handle, the sign-in page load, the timeout
 * broadcast, the clear icon and the double back press that exits. Each test builds a fresh
 * activity through start. Touches are sent as down and up pairs through release.
 */
package com.talsadex.mp3.freedown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ListView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import shome.ad.sdk.webview.AdSlideLayout;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * AppHost.server runs before buildActivity(...).setup(), which takes the activity through
     * create, start and resume. So whatever the activity does at startup happens after AppHost has
     * been set up.
     */
    private static MainActivity start() throws Exception {
        AppHost.server();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startShowsSearchBarEmptyListAndAdHandleAndSignsIn() throws Exception {
        MainActivity activity = start();
        AutoCompleteTextView search = activity.findViewById(R.id.search);
        assertTrue(search.isShown());
        // getCompoundDrawables returns left, top, right and bottom in that order, so index 0 is
        // the left icon.
        assertNotNull("search icon on the left", search.getCompoundDrawables()[0]);
        assertTrue(activity.findViewById(R.id.search_enter).isShown());
        assertEquals(0, ((ListView) activity.findViewById(R.id.list_view)).getCount());

        ViewGroup content = activity.findViewById(android.R.id.content);
        // The panel is taken as the last child of the content frame, which puts it above the rest
        // of the layout.
        AdSlideLayout panel = (AdSlideLayout) content.getChildAt(content.getChildCount() - 1);
        assertEquals(Gravity.BOTTOM, ((FrameLayout.LayoutParams) panel.getLayoutParams()).gravity);
        // A bottom edge equal to the content height means the panel sits flush with the bottom of
        // the screen.
        assertEquals(content.getHeight(), panel.getBottom());
        View handle = panel.getChildAt(0);
        assertTrue(handle.isShown());
        assertNotNull(handle.getBackground());

        WebView signIn = activity.findViewById(R.id.webview);
        // The sign-in page loads asynchronously, so the test polls until the WebView reports a URL
        // before it checks the prefix.
        AppHost.idleUntil("the sign-in page", () -> shadowOf(signIn).getLastLoadedUrl() != null);
        assertTrue(shadowOf(signIn).getLastLoadedUrl().startsWith(activity.getString(R.string.api_authorize_request_url)));

        // The intent action and the extra key are the same constant, with REQUEST_TIMEOUT as the
        // value. Idling the main looper delivers the broadcast so its toast can be read.
        activity.sendBroadcast(new Intent(Constants.QUERY_RESULT).putExtra(Constants.QUERY_RESULT, Constants.REQUEST_TIMEOUT));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.alert_time_out), ShadowToast.getTextOfLatestToast());
    }

    /**
     * A down and an up with the same timestamp at x and y 10 form a tap released at x.
     */
    private static void release(View view, float x) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 10, 0));
    }

    @Test
    public void clearIconShowsWithTextAndReleasingOnItEmptiesTheField() throws Exception {
        MainActivity activity = start();
        AutoCompleteTextView search = activity.findViewById(R.id.search);
        search.setText("rain");
        assertNotNull(search.getCompoundDrawables()[2]);

        // At x 10 the tap lands on the left side, away from the clear icon, so the text is kept.
        release(search, 10);
        assertEquals("rain", search.getText().toString());

        // Width minus right padding minus 2 lands two pixels inside the right padding edge, where
        // the clear icon is. For a 300-wide field with 20 right padding that is x 278.
        release(search, search.getWidth() - search.getPaddingRight() - 2);
        assertEquals("", search.getText().toString());
        // Emptying the field removes the right icon but keeps the left search icon.
        assertNull(search.getCompoundDrawables()[2]);
        assertNotNull(search.getCompoundDrawables()[0]);
    }

    @Test
    public void backTwiceWithinTwoSecondsCloses() throws Exception {
        MainActivity activity = start();
        // The first back press only shows the exit hint and does not finish the activity.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.exit_msg), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // Sleeping 2.1 seconds lets the two-second window lapse, so the next press counts as a
        // first press again. ShadowToast.reset clears the earlier toast so the assertion sees the
        // new one.
        Thread.sleep(2100);
        ShadowToast.reset();
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.exit_msg), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // A second press within two seconds of the one before finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
