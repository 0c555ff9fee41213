/*
 * Callbacks from the ad panel about its open state and page loading.
 */
package shome.ad.sdk.webview;

public interface ShomeListener {
    void onShowStatusChanged(ShomeShowStatus status);

    void onLoadStarted();

    void onLoadFinished();

    void onLoadError(int error, String msg);
}
