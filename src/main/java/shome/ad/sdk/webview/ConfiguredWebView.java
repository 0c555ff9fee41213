/*
 * Settings change once, in the constructor, before any page loads. The nested chrome and view
 * clients take a Context but override nothing, so they behave as the stock WebChromeClient and
 * WebViewClient.
 */
package shome.ad.sdk.webview;

import android.content.Context;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The ad page's web view, with JavaScript and DOM storage on.
 */
public class ConfiguredWebView extends WebView {

    public ConfiguredWebView(Context context) {
        super(context);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
    }

    public static class PromptChromeClient extends WebChromeClient {
        public PromptChromeClient(Context context) {
        }
    }

    public static class DialogWebViewClient extends WebViewClient {
        public DialogWebViewClient(Context context) {
        }
    }
}
