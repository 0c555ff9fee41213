/*
 * Robolectric tests of the update check at startup. A StandInServer is built with a version
 * string, and its port is handed to AppHost.useProxy. updateDialog then looks among the shown
 * dialogs for the AlertDialog whose message starts with a fixed update text. With version 1.10 the
 * dialog appears, and its buttons open the store page or finish the activity. With the
 * AppHost.server setup, or with a non-numeric version, no dialog appears.
 */
package com.talsadex.mp3.freedown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    /**
     * Scans every dialog shown so far in the test and returns the first AlertDialog whose message
     * starts with the update text, or null. Other dialogs, such as interstitials, are skipped.
     */
    private static AlertDialog updateDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && ((TextView) dialog.findViewById(android.R.id.message))
                    .getText().toString().startsWith("새로운 업데이트가 있습니다.")) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    @Test
    public void newerStoreVersionOffersTheUpdateAndCancelCloses() throws Exception {
        StandInServer newer = new StandInServer(0, "1.10");
        AppHost.useProxy(newer.getPort());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.idleUntil("the update dialog", () -> updateDialog() != null);

        AlertDialog dialog = updateDialog();
        // Idling the main looper lets the click's handler run before the started intent is read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.talsadex.mp3.freedown", market.getDataString());

        // The dialog is shown again so the negative button can be clicked on a visible dialog.
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sameStoreVersionShowsNothing() throws Exception {
        AppHost.server();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.signIn(activity);
        // The half-second sleep and the idle pass give the version answer time to arrive before
        // the test checks that no dialog was shown.
        Thread.sleep(500);
        AppHost.idleUntil("the answers", () -> true);
        assertNull(updateDialog());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void nonNumericStoreVersionShowsNothing() throws Exception {
        // "Varies with device" is not a number, so no update dialog is expected.
        AppHost.useProxy(new StandInServer(0, "Varies with device").getPort());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.signIn(activity);
        Thread.sleep(500);
        AppHost.idleUntil("the answers", () -> true);
        assertNull(updateDialog());
    }
}
