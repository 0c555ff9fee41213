/*
 * Robolectric tests of AdSlideLayout, the bottom ad panel that MainActivity adds as the last
 * content child. startPanel attaches a ShomeListener that records each callback as a string in
 * heard, so tests can assert the order of status changes and load events. Touches on the handles,
 * ShowStatusBridge calls and animateToStatus move the panel among the ShomeShowStatus states.
 * settle advances the main looper by one second so animations finish. Child 0 of the panel is the
 * bottom handle, and child 1 is a group that holds the WebView at 0 and the top handle at 1.
 */
package shome.ad.sdk.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.talsadex.mp3.freedown.MainActivity;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdPanelTest {
    /**
     * Callbacks are stored in call order. The list is per instance, so each test starts empty.
     */
    private final List<String> heard = new ArrayList<>();

    private AdSlideLayout startPanel() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        AdSlideLayout panel = (AdSlideLayout) content.getChildAt(content.getChildCount() - 1);
        panel.setShomeListener(new ShomeListener() {
            @Override
            public void onShowStatusChanged(ShomeShowStatus status) {
                heard.add(status.name());
            }

            @Override
            public void onLoadStarted() {
                heard.add("started");
            }

            @Override
            public void onLoadFinished() {
                heard.add("finished");
            }

            @Override
            public void onLoadError(int error, String msg) {
                heard.add("error " + error);
            }
        });
        return panel;
    }

    private static WebView webView(AdSlideLayout panel) {
        return (WebView) ((ViewGroup) panel.getChildAt(1)).getChildAt(0);
    }

    private static void settle() {
        // idleFor advances the looper clock by one second and runs delayed tasks and animations
        // that fall within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Touches down at the first y, moves through the next ones and lifts at the last. */
    private static void touch(View handle, int... ys) {
        // For example, touch(h, 5, 5) gives a down and an up at 5, which is a tap, and touch(h,
        // 300, 200, 200) gives a down at 300, a move to 200 and an up at 200. All events use x 10
        // and the same timestamp.
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i < ys.length; i++) {
            // With a single y only the down is sent, and nothing is lifted.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i < ys.length - 1 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
            handle.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, ys[i], 0));
        }
        settle();
    }

    @Test
    public void panelLoadsTheAdRequestOpensClosesAndFollowsThePage() throws Exception {
        AdSlideLayout panel = startPanel();
        WebView web = webView(panel);
        // The ad request is built in the background, so the loop idles and sleeps 20 ms until a
        // URL appears, giving up after 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (shadowOf(web).getLastLoadedUrl() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://ads.example/adsF.php?app=YOUR_SHOME_APP_ID&adid="));
        // The URL carries the app id and the device fields os, carrier, vapp and apps.
        assertTrue(url, url.contains("&os=Android&carrier=") && url.contains("&vapp=0&apps="));

        // what the WebView does as the page loads; its cookies name the server's app version
        CookieManager.getInstance().setCookie(url, "sid=1");
        CookieManager.getInstance().setCookie(url, "server-app-version=42");
        // Robolectric loads no pages, so the client callbacks are called directly. The listener
        // hears "started" and then "finished".
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        assertEquals(List.of("started", "finished"), heard);
        new AdSlideLayout(web.getContext());   // the next panel hands it to the tracker
        // The version read by the tracker is the value of the server-app-version cookie.
        assertEquals("42", AdTracker.getInstance(web.getContext()).getAppVersion());

        View bottomHandle = panel.getChildAt(0);
        // Tapping the bottom handle opens the panel fully and hides that handle.
        touch(bottomHandle, 5, 5);
        assertEquals(ShomeShowStatus.MAX, panel.getShowStatus());
        assertEquals(View.GONE, bottomHandle.getVisibility());
        View topHandle = ((ViewGroup) panel.getChildAt(1)).getChildAt(1);
        touch(topHandle, 300, 200, 200);   // dragged further up, it stays open
        assertEquals(ShomeShowStatus.MAX, panel.getShowStatus());
        // Tapping the top handle closes the panel to MIN and sets the content height to 0.
        touch(topHandle, 5, 5);
        assertEquals(ShomeShowStatus.MIN, panel.getShowStatus());
        assertEquals(0, panel.getChildAt(1).getLayoutParams().height);

        ((ShowStatusBridge) shadowOf(web).getJavascriptInterface("shome")).show(2);
        settle();
        assertEquals(ShomeShowStatus.MID, panel.getShowStatus());
        assertEquals(panel.getMiddleHeight(), panel.getChildAt(1).getLayoutParams().height);
        // a failed image leaves the page as it is
        WebResourceRequest image = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> false);
        shadowOf(web).getWebViewClient().onReceivedError(web, image, new WebResourceError() {
            public int getErrorCode() { return -1; }
            public CharSequence getDescription() { return "image"; }
        });
        assertEquals("javascript:onShomeShow(2)", shadowOf(web).getLastLoadedUrl());

        // The older overload reports a main-page failure as "error -2". With the load events
        // removed, the statuses read MAX from the bottom tap, MAX again from the upward drag, then
        // MIN and MID.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "host lookup", "https://ads.example/");
        heard.removeAll(List.of("started", "finished"));
        assertEquals(List.of("MAX", "MAX", "MIN", "MID", "error -2"), heard);
    }

    @Test
    public void noneIsReachedOnlyFromMinAndLeftOnlyToMin() {
        AdSlideLayout panel = startPanel();
        // MAX to NONE is refused. NONE is reached only from MIN, and from NONE only MIN is
        // accepted.
        panel.animateToStatus(ShomeShowStatus.MAX, false);
        panel.animateToStatus(ShomeShowStatus.NONE, false);
        assertEquals(ShomeShowStatus.MAX, panel.getShowStatus());

        panel.animateToStatus(ShomeShowStatus.MIN, false);
        panel.animateToStatus(ShomeShowStatus.NONE, false);
        assertEquals(ShomeShowStatus.NONE, panel.getShowStatus());
        panel.animateToStatus(ShomeShowStatus.MAX, false);
        assertEquals(ShomeShowStatus.NONE, panel.getShowStatus());
        panel.animateToStatus(ShomeShowStatus.MIN, false);
        assertEquals(ShomeShowStatus.MIN, panel.getShowStatus());
    }

    @Test
    public void bridgeMapsPageCodesAndUnknownOnesToMin() {
        AdSlideLayout panel = startPanel();
        ShowStatusBridge bridge = new ShowStatusBridge(panel);
        ShomeShowStatus[] expected = {ShomeShowStatus.MAX, ShomeShowStatus.MID, ShomeShowStatus.MIN,
                ShomeShowStatus.MAX, ShomeShowStatus.MIN, ShomeShowStatus.NONE};
        // Code 3 gives MAX, 2 gives MID, 1 gives MIN, and the unknown 7 gives MIN. Code 0 comes
        // after 7, so the panel is at MIN and NONE is allowed. The no-argument show returns the
        // current status's ordinal.
        int[] codes = {3, 2, 1, 3, 7, 0};
        for (int i = 0; i < codes.length; i++) {
            bridge.show(codes[i], false);
            settle();
            assertEquals("code " + codes[i], expected[i], panel.getShowStatus());
            assertEquals(expected[i].ordinal(), bridge.show());
        }
    }
}
