package shome.ad.sdk.webview;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The SDK's entry point: the ad panel attached along the bottom of an activity.
 */
public class Shome {
    private final AdSlideLayout layout;

    private Shome(AdSlideLayout layout) {
        this.layout = layout;
    }

    /**
     * Returns null when the activity has no content view yet.
     */
    public static Shome attach(Activity activity) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        if (content == null || content.getChildCount() == 0) {
            return null;
        }
        AdSlideLayout layout = new AdSlideLayout(activity);
        content.addView(layout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        return new Shome(layout);
    }

    public void setAppId(String appId) {
        layout.setAppId(appId);
    }

    public void setShomeListener(ShomeListener listener) {
        layout.setShomeListener(listener);
    }

    public void load() {
        layout.loadAd();
    }
}
