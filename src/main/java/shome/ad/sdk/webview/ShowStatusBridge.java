/*
 * Gives a web page a JavaScript bridge to the ad layout: the page can read the current show status
 * as a number and request a new status, which is animated on the handler's thread.
 */
package shome.ad.sdk.webview;

import android.os.Handler;
import android.webkit.JavascriptInterface;

public class ShowStatusBridge {
    private AdSlideLayout adController;
    private Handler handler;

    public ShowStatusBridge(AdSlideLayout adController) {
        // The Handler binds to the Looper of the constructing thread, so the bridge must be
        // created on a thread that has one.
        this.handler = new Handler();
        this.adController = adController;
    }

    @JavascriptInterface
    public int show() {
        // The number returned is the enum ordinal, so it follows the declaration order of
        // ShomeShowStatus.
        return adController.getShowStatus().ordinal();
    }

    @JavascriptInterface
    public void show(int to) {
        show(to, true);
    }

    @JavascriptInterface
    public void show(int to, boolean manual) {
        // Values outside 0 to 3 fall back to MIN.
        ShomeShowStatus showStatus = ShomeShowStatus.MIN;
        switch(to) {
            case 0:
                showStatus = ShomeShowStatus.NONE;
                break;
            case 1:
                showStatus = ShomeShowStatus.MIN;
                break;
            case 2:
                showStatus = ShomeShowStatus.MID;
                break;
            case 3:
                showStatus = ShomeShowStatus.MAX;
                break;
        }

        final ShomeShowStatus finalStatus = showStatus;
        // WebView calls JavaScript interface methods on a background thread, so the animation is
        // posted to the handler's thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                adController.animateToStatus(finalStatus, manual);
            }
        });
    }
}
