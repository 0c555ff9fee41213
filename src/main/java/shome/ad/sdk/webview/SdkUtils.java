/*
 * Gathers static helpers for the ad web view: converting dp to pixels, reducing the network
 * operator name to a numeric code string, packing a string of '1' characters into hex digits,
 * opening a URL in a chosen browser, and running work on a shared thread pool. Apart from the
 * executor and its poolSize, the methods share no state.
 */
package shome.ad.sdk.webview;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class SdkUtils {

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel; for example, 10 dp at density 2.75
     * gives 27.5 + 0.5, which truncates to 28.
     */
    public static int dpToPx(float dp) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return (int)(dp * displayMetrics.density + 0.5f);
    }

    /**
     * Returns "0" when context is null or the lookup throws. Otherwise the lowercased name has its
     * spaces removed and is tested in order, so the first match wins. A name containing both "sk"
     * and "kt" gives "1", and a name matching none of the tests gives "4".
     */
    public static String getCarrierCode(Context context) {
        int type = 0;
        if(context != null) {
            try {
                String carrierName = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
                        .getNetworkOperatorName().toLowerCase(Locale.getDefault());
                carrierName = carrierName.replaceAll(" ", "");
                if (carrierName.indexOf("sk") > -1) {
                    type = 1;
                } else if (carrierName.indexOf("olleh") > -1 || carrierName.indexOf("kt") > -1) {
                    type = 2;
                } else if (carrierName.indexOf("lg") > -1) {
                    type = 3;
                } else {
                    type = 4;
                }
            } catch (Exception e) {
            }
        }

        return String.valueOf(type);
    }

    /**
     * Reads the characters in groups of four, first character as the high bit, and treats any
     * character other than '1' as 0; for example, "11110001" gives "f1". An empty input returns
     * "0".
     */
    public static String bitStringToHex(String in) {
        int len = in.length();
        if(len == 0) return String.valueOf(0);
        String bwRet = "";
        int nibble = 0;
        int state = 0;
        char c;
        for (int i = 0; i < len; i++) {
            c = in.charAt(i);
            if(c == '1') {
                switch(state) {
                    case 0:
                        nibble += 8;
                        break;
                    case 1:
                        nibble += 4;
                        break;
                    case 2:
                        nibble += 2;
                        break;
                    case 3:
                        nibble += 1;
                        break;
                }
            }

            // state is the position within the current group of four.
            state++;
            if(state >= 4) {
                bwRet += Integer.toHexString(nibble);
                nibble = 0;
                state = 0;
            }
        }

        // A trailing partial group is kept in its high bits rather than shifted down, so "101"
        // gives 8 + 2 = 10, which is "a".
        if(state != 0) {
            bwRet += Integer.toHexString(nibble);
        }

        return bwRet;
    }

    /**
     * Tries each installed package in a fixed order, moving to the next when startActivity throws.
     * FLAG_ACTIVITY_NEW_TASK is needed when the context is not an Activity.
     */
    public static void openUrlInBrowser(Context ctx, String url, boolean fromWidget) {
        boolean bInIntent = false;

        // Naver search app
        if( isPackageInstalled(ctx, "com.nhn.android.search") ) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setPackage("com.nhn.android.search");
                if(fromWidget) intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(intent);
                bInIntent = true;
            } catch (Exception e) {
                bInIntent = false;
            }
        }

        // Android Browser
        if(!bInIntent) {
            if(isPackageInstalled(ctx, "com.android.browser")) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setPackage("com.android.browser");
                    if(fromWidget) intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(intent);
                    bInIntent = true;
                } catch (Exception e) {
                    bInIntent = false;
                }
            }
        }

        // Samsung Browser
        if(!bInIntent) {
            if(isPackageInstalled(ctx, "com.sec.android.app.sbrowser")) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setPackage("com.sec.android.app.sbrowser");
                    if(fromWidget) intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(intent);
                    bInIntent = true;
                } catch (Exception e) {
                    bInIntent = false;
                }
            }
        }

        // Google Chrome
        if(!bInIntent) {
            if(isPackageInstalled(ctx, "com.android.chrome")) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setPackage("com.android.chrome");
                    if(fromWidget) intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(intent);
                    bInIntent = true;
                } catch (Exception e) {
                    bInIntent = false;
                }
            }
        }

        // Default handler
        if(!bInIntent) {
            // This last attempt has no package or category, so the system picks the handler, and
            // it is not wrapped in a try, so a failure here reaches the caller.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if(fromWidget) intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        }
    }

    private static ScheduledExecutorService executor;
    public static int poolSize = Runtime.getRuntime().availableProcessors() * 2;
    public static void runOnBackgroundThread(Runnable what) {
        // The pool is created on the first call, using the poolSize value at that moment; later
        // changes to poolSize have no effect.
        if(executor == null) executor = Executors.newScheduledThreadPool(poolSize);
        executor.execute(what);
    }

    public static boolean isPackageInstalled(Context context, String packagename) {
        // An installed package is one for which getPackageInfo returns instead of throwing
        // NameNotFoundException.
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }
}
