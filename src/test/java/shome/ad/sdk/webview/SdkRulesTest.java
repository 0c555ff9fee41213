/*
 * Robolectric checks of SDK helpers against fixed inputs, each test building its own input: bit
 * strings, carrier names, a hand-marked PNG, installed packages and saved preferences. The tests
 * share one application context, and install() adds packages to its shadow PackageManager, which
 * the tracker and Play services helpers then read. The tracker test resets the AdTracker singleton
 * first and calls refresh() before each "not expired" check, because the tracker depends on that
 * order.
 */
package shome.ad.sdk.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.google.android.gms.common.util.zzc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SdkRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Flags and meta-data go on applicationInfo, where the Play services helpers look for them.
     */
    private void install(String packageName, int flags, Bundle metaData) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.flags = flags;
        info.applicationInfo.metaData = metaData;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void bitStringsPackFourToAHexDigitLeftAligned() {
        // Bits are read four at a time from the left, and a short last group is padded with zeros
        // on the right: "11011" splits into 1101 (d) and 1000 (8), giving "d8".
        assertEquals("d8", SdkUtils.bitStringToHex("11011"));
        assertEquals("f0", SdkUtils.bitStringToHex("11110000"));
        assertEquals("1", SdkUtils.bitStringToHex("0001"));
        assertEquals("0", SdkUtils.bitStringToHex(""));
    }

    @Test
    public void carrierNamesMapToCodes() {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        String[][] cases = {{"SK Telecom", "1"}, {"olleh", "2"}, {"K T", "2"}, {"LG U+", "3"}, {"T-Mobile", "4"}};
        for (String[] c : cases) {
            shadowOf(telephony).setNetworkOperatorName(c[0]);
            // The carrier name doubles as the assertion message, so a failure names the case.
            assertEquals(c[0], c[1], SdkUtils.getCarrierCode(app));
        }
        assertEquals("0", SdkUtils.getCarrierCode(null));
    }

    @Test
    public void ninePatchIsBuiltFromTheMarkerBorderAndTheBorderCroppedOff() throws Exception {
        // The picture is a 12x8 bitmap with a one-pixel transparent border around 10x6 grey
        // content. The black border pixels mark the stretch and padding ranges.
        Bitmap marked = Bitmap.createBitmap(12, 8, Bitmap.Config.ARGB_8888);
        marked.eraseColor(Color.TRANSPARENT);
        for (int x = 1; x < 11; x++) {
            for (int y = 1; y < 7; y++) {
                marked.setPixel(x, y, Color.GRAY);
            }
        }
        for (int x = 3; x <= 6; x++) {
            marked.setPixel(x, 0, Color.BLACK);   // stretch, x
        }
        for (int y = 2; y <= 4; y++) {
            marked.setPixel(0, y, Color.BLACK);   // stretch, y
        }
        for (int x = 2; x <= 8; x++) {
            marked.setPixel(x, 7, Color.BLACK);   // padding, x
        }
        for (int y = 2; y <= 6; y++) {
            marked.setPixel(11, y, Color.BLACK);  // padding, y, to the last content row
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        marked.compress(Bitmap.CompressFormat.PNG, 100, png);

        Bitmap patch = NinePatchUtils.loadNinePatch(new ByteArrayInputStream(png.toByteArray()));
        // The border is cropped off. Divs are shifted by one into content coordinates: x 3..6
        // becomes 2 to 6, and y 2..4 becomes 1 to 4. Chunk bytes 1 and 2 hold the x and y div
        // counts.
        assertEquals(10, patch.getWidth());
        assertEquals(6, patch.getHeight());
        byte[] chunk = patch.getNinePatchChunk();
        assertNotNull(chunk);
        assertEquals(2, chunk[1]);   // x divs: 2 and 6
        assertEquals(2, chunk[2]);   // y divs: 1 and 4
        Rect padding = new Rect();
        NinePatchUtils.readPadding(chunk, padding);
        // Padding is measured from each edge: left is 2-1=1, top is 2-1=1, right is 10-8=2 (marks
        // end at column 8), and bottom is 6-6=0 (marks reach the last content row).
        assertEquals(new Rect(1, 1, 2, 0), padding);
    }

    @Test
    public void trackerExpiresWhenNeverRefreshedAfterADayOrOnANewVersion() throws Exception {
        // Clearing the static instance by reflection makes getInstance build a new tracker instead
        // of reusing one from an earlier test.
        Field instance = AdTracker.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        AdTracker tracker = AdTracker.getInstance(app);
        assertTrue(tracker.isExpired());

        install("com.android.chrome", 0, null);
        install("com.nhn.android.search", 0, null);
        tracker.refresh();
        assertFalse(tracker.isExpired());
        assertEquals("9", tracker.getApps());

        // A null version leaves the tracker fresh, while a new version "7" expires it until the
        // next refresh records that version.
        tracker.update(null);
        assertFalse(tracker.isExpired());
        tracker.update("7");
        assertTrue(tracker.isExpired());
        tracker.refresh();
        assertFalse(tracker.isExpired());
        assertEquals("7", tracker.getAppVersion());

        // Backdating refreshed_at by 25 hours, more than a day, expires the tracker again, so
        // isExpired reads the saved time on each call. commit() writes synchronously, before the
        // assertion runs.
        app.getSharedPreferences("shome_ad_tracker", Context.MODE_PRIVATE).edit()
                .putLong("refreshed_at", System.currentTimeMillis() - 25 * 60 * 60 * 1000L).commit();
        assertTrue(tracker.isExpired());
    }

    @Test
    public void playServicesHelpersReadVersionMetadataAndFlagBit21() {
        Bundle metaData = new Bundle();
        metaData.putInt("com.google.android.gms.version", 12451000);
        install("com.example.withgms", 1 << 21, metaData);
        install("com.example.plain", 1, null);

        // zzz returns the int meta-data value, or -1 when the key or the whole package is missing.
        // zzab is true only when flag bit 21 (1 << 21) is set; flags 1 sets bit 0 alone.
        assertEquals(12451000, zzc.zzz(app, "com.example.withgms"));
        assertEquals(-1, zzc.zzz(app, "com.example.plain"));
        assertEquals(-1, zzc.zzz(app, "com.example.missing"));
        assertTrue(zzc.zzab(app, "com.example.withgms"));
        assertFalse(zzc.zzab(app, "com.example.plain"));
        assertFalse(zzc.zzab(app, "com.example.missing"));
    }
}
