package shome.ad.sdk.webview;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app list sent with each ad request: one bit per browser app that SdkUtils opens links in,
 * set where that app is installed. It is kept in SharedPreferences and taken again once a day, or
 * when the ad server names another app-list version.
 */
public class AdTracker {
    private static final String PREFS = "shome_ad_tracker";
    private static final String KEY_VERSION = "app_version";
    private static final String KEY_REFRESHED_VERSION = "refreshed_version";
    private static final String KEY_REFRESHED_AT = "refreshed_at";
    private static final String KEY_APPS = "apps";
    private static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;
    private static final String[] PACKAGES = {
            "com.nhn.android.search",
            "com.android.browser",
            "com.sec.android.app.sbrowser",
            "com.android.chrome"
    };

    private static AdTracker instance;
    private final Context context;
    private final SharedPreferences preferences;

    private AdTracker(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized AdTracker getInstance(Context context) {
        if (instance == null) {
            instance = new AdTracker(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Keeps the server's app-list version; null leaves the kept one.
     */
    public void update(String appVersion) {
        if (appVersion != null) {
            preferences.edit().putString(KEY_VERSION, appVersion).apply();
        }
    }

    public boolean isExpired() {
        long refreshedAt = preferences.getLong(KEY_REFRESHED_AT, 0);
        return refreshedAt == 0
                || System.currentTimeMillis() - refreshedAt > DAY_MILLIS
                || !getAppVersion().equals(preferences.getString(KEY_REFRESHED_VERSION, ""));
    }

    public void refresh() {
        StringBuilder bits = new StringBuilder();
        for (String packageName : PACKAGES) {
            bits.append(SdkUtils.isPackageInstalled(context, packageName) ? '1' : '0');
        }
        preferences.edit()
                .putString(KEY_APPS, SdkUtils.bitStringToHex(bits.toString()))
                .putString(KEY_REFRESHED_VERSION, getAppVersion())
                .putLong(KEY_REFRESHED_AT, System.currentTimeMillis())
                .apply();
    }

    public String getAppVersion() {
        return preferences.getString(KEY_VERSION, "0");
    }

    public String getApps() {
        return preferences.getString(KEY_APPS, "0");
    }
}
