package shome.ad.sdk.webview;

/**
 * How far the ad panel is open. The page sees the ordinal, so the order is fixed.
 */
public enum ShomeShowStatus {
    NONE,
    MIN,
    MID,
    MAX
}
