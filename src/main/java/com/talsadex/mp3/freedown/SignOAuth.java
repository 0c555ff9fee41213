/*
 * Handles the OAuth 1.0a steps for the app's API. getConsumer rebuilds a signing consumer from the
 * app key resources and the access token saved in default shared preferences, and getMediaPath
 * uses it to sign a URL. getGoogleOAuth runs the login flow that saves that token: it fetches a
 * request token in the background, loads the authorization page in a WebView, catches the
 * x-oauthflow callback, and trades its verifier for an access token. The token is stored under the
 * oauth_token and oauth_token_secret keys that getConsumer reads.
 */
package com.talsadex.mp3.freedown;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talsadex.mp3.freedown.library.Dispatch;
import com.talsadex.mp3.freedown.library.L;

import java.io.IOException;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.basic.DefaultOAuthProvider;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

public class SignOAuth {
    /**
     * Builds a new consumer on every call. Keys missing from preferences become empty strings, so
     * signing still proceeds before any login has stored a token.
     */
    public static OAuthConsumer getConsumer(Context context) {

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        String User_Tocken = settings.getString("oauth_token", "");
        String User_Secret = settings.getString("oauth_token_secret", "");

        OAuthConsumer consumer = new DefaultOAuthConsumer(context.getString(R.string.api_consumer_key),
                context.getString(R.string.api_consumer_secret_key));
        consumer.setTokenWithSecret(User_Tocken, User_Secret);
        return consumer;
    }

    /**
     * The same consumer and provider instances are shared by both stages. signpost keeps the
     * request token and its secret on the consumer between retrieveRequestToken and
     * retrieveAccessToken, so the exchange needs the instance that fetched the request token.
     */
    @JavascriptInterface
    public static void getGoogleOAuth(final Context context, final WebView view) {
        try {

            System.setProperty("debug", "true");
            final DefaultOAuthConsumer consumer = new DefaultOAuthConsumer(context.getString(R.string.api_consumer_key),
                    context.getString(R.string.api_consumer_secret_key));

            final DefaultOAuthProvider provider = new DefaultOAuthProvider(context.getString(R.string.api_initiate_request_url),
                    context.getString(R.string.api_access_request_url),
                    context.getString(R.string.api_authorize_request_url));

            final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

            new Dispatch<String>() {

                @Override
                public void onComplete(String url) throws IOException {

                    // A null URL means the request-token step failed, and that step has already
                    // broadcast OAUTH_ERROR.
                    if (url != null) {
                        view.getSettings().setJavaScriptEnabled(true);
                        if (Build.VERSION.SDK_INT >= 19) {
                            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                        }
                        view.setWebViewClient(new WebViewClient() {
                            @Override
                            public void onPageFinished(WebView view, String listenerUrl) {
                                super.onPageFinished(view, listenerUrl);
                                view.getSettings().setJavaScriptEnabled(true);
                                CookieManager.getInstance().getCookie("http://4shared.com/");
                            }

                            @Override
                            public boolean shouldOverrideUrlLoading(WebView view, final String overrideUrl) {
                                final Uri uri = Uri.parse(overrideUrl);
                                // only the OAuth callback is handled here, other pages load normally
                                if (!uri.getScheme().equals("x-oauthflow")) {
                                    return false;
                                }
                                // The token exchange is a network call, so it runs in its own
                                // Dispatch instead of inside the WebView callback. Returning true
                                // stops the WebView from trying to load the custom scheme.
                                new Dispatch<Void>() {

                                    @Override
                                    public void onComplete(Void v) throws IOException {

                                    }

                                    @Override
                                    public Void onWork() throws IOException {
                                        try {
                                            String verifier = uri.getQueryParameter(oauth.signpost.OAuth.OAUTH_VERIFIER);
                                            // Sends the request token held on consumer, together
                                            // with the verifier, and receives the access token and
                                            // secret. These replace the request values on the
                                            // consumer.
                                            provider.retrieveAccessToken(consumer, verifier);

                                            SharedPreferences.Editor editor = settings.edit();
                                            editor.putString(oauth.signpost.OAuth.OAUTH_TOKEN, consumer.getToken());
                                            editor.putString(oauth.signpost.OAuth.OAUTH_TOKEN_SECRET, consumer.getTokenSecret());
                                            // apply updates the in-memory preferences at once and
                                            // writes to disk later, so the reads just below
                                            // already see the new values.
                                            editor.apply();
                                            final String token = settings.getString(oauth.signpost.OAuth.OAUTH_TOKEN, "");
                                            final String tokenSecret = settings.getString(oauth.signpost.OAuth.OAUTH_TOKEN_SECRET, "");
                                            L.i("token and secret stored");
                                            consumer.setTokenWithSecret(token, tokenSecret);
                                        } catch (OAuthExpectationFailedException oef) {
                                            oef.printStackTrace();
                                            // Each failure here broadcasts OAUTH_ERROR on
                                            // Constants.QUERY_RESULT. The other error broadcasts
                                            // in this file and in ServiceControl use the literal
                                            // action query_result.
                                            context.sendBroadcast(new Intent(Constants.QUERY_RESULT).putExtra("query_result", "OAUTH_ERROR"));
                                        } catch (OAuthMessageSignerException msign) {
                                            msign.printStackTrace();
                                            context.sendBroadcast(new Intent(Constants.QUERY_RESULT).putExtra("query_result", "OAUTH_ERROR"));
                                        } catch (OAuthNotAuthorizedException na) {
                                            na.printStackTrace();
                                            context.sendBroadcast(new Intent(Constants.QUERY_RESULT).putExtra("query_result", "OAUTH_ERROR"));
                                        } catch (OAuthCommunicationException oce) {
                                            oce.printStackTrace();
                                            context.sendBroadcast(new Intent(Constants.QUERY_RESULT).putExtra("query_result", "OAUTH_ERROR"));
                                        }

                                        return null;
                                    }
                                };

                                return true;
                            }
                        });
                        String name = context.getString(R.string.query_name);
                        String secret = context.getString(R.string.query_secret);
                        byte[] decodedName = Base64.decode(name, 0);
                        byte[] decodedSecret = Base64.decode(secret, 0);
                        // The login and password are Base64-decoded from string resources and
                        // decoded into text with the platform default charset. They are appended
                        // as extra query parameters to the authorization URL.
                        view.loadUrl(url + "&login=" + (new String(decodedName)) + "&password=" + (new String(decodedSecret)));
                    } else L.i("URL is not provided");
                }

                @Override
                public String onWork() throws IOException {
                    String retVal = null;
                    try {
                        retVal = provider.retrieveRequestToken(consumer, "x-oauthflow://callback");
                    }catch (Exception e){
                        Intent intent = new Intent();
                        intent.setAction("query_result");
                        intent.putExtra("query_result", "OAUTH_ERROR");
                        context.sendBroadcast(intent);
                    }
                    return retVal;
                }
            };
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Signs the URL in query-string form with the stored access token, and returns null if signing
     * throws.
     */
    public static String getMediaPath(String URL, Context context) {
        String mediaPath = null;
        try {
            mediaPath = SignOAuth.getConsumer(context).sign(URL);
        } catch (OAuthMessageSignerException msign) {
            msign.printStackTrace();

        } catch (OAuthExpectationFailedException oef) {
            oef.printStackTrace();

        } catch (OAuthCommunicationException oce) {
            oce.printStackTrace();

        }
        return mediaPath;
    }
}
