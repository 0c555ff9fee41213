package com.talsadex.mp3.freedown;

public class Constants {
    public static final String DOWNLOAD_ITEM = "downloadItem";

    public static final String REQUEST_URL_ALIAS = "REQUEST_URL";
    public static final String QUERY_RESULT = "query_result";

    public static final String REQUEST_TIMEOUT = "time_out";

    /**
     * A fixed id makes each new notification posted with it replace the previous one.
     */
    public static final int NOTIFICATION_ID = 6948;

    public final static String OAUTH_CALLBACK_SCHEME = "x-oauthflow";
    public final static String OAUTH_CALLBACK_HOST = "callback";
    public final static String OAUTH_CALLBACK_URL = OAUTH_CALLBACK_SCHEME + "://" + OAUTH_CALLBACK_HOST;
    public final static String OAUTH_ERROR = "OAUTH_ERROR";
}
