package com.talsadex.mp3.freedown;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import standin.StandInServer;

/**
 * Does the host's part for the tests: the stand-in server on loopback reached through the JVM's
 * proxy settings, the main looper run while the app works, and what a real WebView does with the
 * sign-in page.
 */
class AppHost {
    private static StandInServer server;

    static synchronized StandInServer server() throws Exception {
        if (server == null) {
            server = new StandInServer(0, "1.0");
        }
        useProxy(server.getPort());
        return server;
    }

    static void useProxy(int port) {
        for (String scheme : new String[]{"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", String.valueOf(port));
        }
    }

    /** Runs the main looper, its clock going on 20 ms a step, until done is true. */
    static void idleUntil(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** The user types the keyword and presses the search button; waits until rows or the message show. */
    static ListView search(MainActivity activity, String keyword) throws InterruptedException {
        AutoCompleteTextView field = activity.findViewById(R.id.search);
        ListView list = activity.findViewById(R.id.list_view);
        field.setText(keyword);
        activity.findViewById(R.id.search_enter).performClick();
        idleUntil("the search answer", () -> list.getCount() > 0
                || activity.findViewById(R.id.msg_view).getVisibility() == View.VISIBLE);
        return list;
    }

    /** Starts the app as the launcher does, and waits until it has signed in. */
    static MainActivity startSignedIn() throws Exception {
        server();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        signIn(activity);
        return activity;
    }

    /** The WebView's part: load the authorize page and hand its redirect to the page's client. */
    static void signIn(MainActivity activity) throws Exception {
        WebView webView = activity.findViewById(R.id.webview);
        idleUntil("the sign-in page", () -> shadowOf(webView).getLastLoadedUrl() != null);
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
        page.setInstanceFollowRedirects(false);
        String callback = page.getResponseCode() == 302 ? page.getHeaderField("Location") : null;
        page.disconnect();
        if (callback == null) {
            fail("the sign-in page did not redirect");
        }
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, callback);
        idleUntil("the stored token", () -> !PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("oauth_token", "").isEmpty());
    }
}
