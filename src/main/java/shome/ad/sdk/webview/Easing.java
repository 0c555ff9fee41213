/*
 * Cubic ease-out: with f = t − 1, 0 maps to 0, 0.5 to 0.875 and 1 to 1.
 */
package shome.ad.sdk.webview;

public enum Easing {
    CUBIC_OUT {
        @Override
        float ease(float t) {
            float f = t - 1;
            return f * f * f + 1;
        }
    };

    /**
     * Maps elapsed time 0..1 to progress 0..1.
     */
    abstract float ease(float t);
}
