/*
 * Adapts an Easing to Android's TimeInterpolator, passing the animator's fraction straight through
 * ease; with CUBIC_OUT, 0.5 becomes 0.875.
 */
package shome.ad.sdk.webview;

import android.animation.TimeInterpolator;

public class EasingInterpolator implements TimeInterpolator {
    private final Easing easing;

    public EasingInterpolator(Easing easing) {
        this.easing = easing;
    }

    @Override
    public float getInterpolation(float input) {
        return easing.ease(input);
    }
}
