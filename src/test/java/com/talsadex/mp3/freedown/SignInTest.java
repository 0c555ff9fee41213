/*
 * Robolectric tests of sign-in: a successful sign-in leaves an access token and a secret in the
 * default shared preferences, and a sign-in through a port where nothing listens ends with the
 * oauth-failed toast.
 */
package com.talsadex.mp3.freedown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @Test
    public void signInStoresAccessTokenAndSecret() throws Exception {
        MainActivity activity = AppHost.startSignedIn();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        // The "at" and "as" prefixes come from the sign-in AppHost performs. The same token later
        // appears in play URLs.
        assertTrue(settings.getString("oauth_token", "").startsWith("at"));
        assertTrue(settings.getString("oauth_token_secret", "").startsWith("as"));
    }

    @Test
    public void failedRequestTokenShowsOauthFailed() throws Exception {
        int closedPort;
        // The socket binds a free port and try-with-resources closes it, so the port number is
        // known but nothing listens on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        AppHost.useProxy(closedPort);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The request fails asynchronously, so the test polls until any toast appears before
        // checking its text.
        AppHost.idleUntil("the failure toast", () -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.alert_oauth_failed), ShadowToast.getTextOfLatestToast());
    }
}
